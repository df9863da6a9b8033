package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.Consumer;

import org.bukkit.Server;

/**
 * Starts the Paper stand-in on a run folder ({@code java -jar paper-stand-in.jar FOLDER}) and
 * feeds it console lines from standard input until {@code stop} or the end of input.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Server.setUpConsoleLogging();
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        server.start();
        readConsole(server::submitLine);
        server.stop();
        System.exit(0);
    }

    /**
     * Hands each console line to the handler until {@code stop} or the end of input.
     */
    public static void readConsole(Consumer<String> handler) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                handler.accept(line);
            }
        }
    }
}
