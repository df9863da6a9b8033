package com.velocitypowered.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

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
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                proxy.handleLine(line);
            }
        }
        proxy.stop();
        System.exit(0);
    }
}
