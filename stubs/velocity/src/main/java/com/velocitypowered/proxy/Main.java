package com.velocitypowered.proxy;

import java.io.File;

/**
 * Starts the Velocity stand-in on a run folder ({@code java -jar velocity-stand-in.jar FOLDER})
 * and feeds it console lines from standard input until {@code stop} or the end of input.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        org.bukkit.Server.setUpConsoleLogging();
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "."));
        proxy.start();
        org.bukkit.craftbukkit.Main.readConsole(proxy::handleLine);
        proxy.stop();
        System.exit(0);
    }
}
