package me.drarilor.rextokenx;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a host stand-in started as its users start it ({@code java -jar STAND_IN FOLDER}),
 * fed console lines and read line by line.
 */
public class StandInConsole implements AutoCloseable {

    private final Process process;
    private final PrintWriter input;
    private final BlockingQueue<String> unread = new LinkedBlockingQueue<>();
    private final List<String> output = new CopyOnWriteArrayList<>();

    public StandInConsole(String standInJar, Path folder) throws IOException {
        process = new ProcessBuilder("java", "-jar", new File(standInJar).getAbsolutePath(), folder.toString())
                .redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    output.add(line);
                    unread.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A run folder with the plugin jar in plugins/ and bStats switched off.
     */
    public static Path runFolder(Path folder, String pluginJar) throws IOException {
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.createDirectories(plugins.resolve("bStats"));
        Files.writeString(plugins.resolve("bStats/config.yml"), "enabled: false\n");
        Files.copy(Path.of(pluginJar), plugins.resolve(Path.of(pluginJar).getFileName()));
        return folder;
    }

    /**
     * A proxy's run folder: its plugin in plugins/, and the Spigot plugin in proxy mode in the
     * backend's plugins/.
     */
    public static Path proxyRunFolder(Path folder, String proxyJar, String spigotJar) throws IOException {
        runFolder(folder, proxyJar);
        runFolder(folder.resolve("backend"), spigotJar);
        Path backendData = Files.createDirectories(folder.resolve("backend/plugins/RexTokenX"));
        Files.writeString(backendData.resolve("config.yml"), "mode: proxy\n");
        return folder;
    }

    public StandInConsole send(String line) {
        input.println(line);
        return this;
    }

    /**
     * Waits for the next line that contains the text, skipping those before it.
     */
    public String expect(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            String line = unread.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.contains(text)) {
                return line;
            }
        }
        fail("No line with \"" + text + "\" in:\n" + String.join("\n", output));
        return null;
    }

    /**
     * Sends the line, then waits for the text.
     */
    public String ask(String line, String text) throws InterruptedException {
        return send(line).expect(text);
    }

    /**
     * Stops the stand-in and answers everything it printed.
     */
    public String stop() throws InterruptedException {
        send("stop");
        process.waitFor(30, TimeUnit.SECONDS);
        return String.join("\n", output);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
