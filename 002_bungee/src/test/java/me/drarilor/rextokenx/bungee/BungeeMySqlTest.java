/*
 * Fills the two hooks MySqlStorageTest leaves open: prepare lays out a proxy run folder from the
 * jars named by the plugin.jar and spigot.jar properties, and enabledLine gives the start-up line
 * awaited.
 */
package me.drarilor.rextokenx.bungee;

import java.nio.file.Path;

import me.drarilor.rextokenx.MySqlStorageTest;
import me.drarilor.rextokenx.StandInConsole;

/**
 * The BungeeCord plugin with MySQL storage, the Spigot plugin behind it.
 */
class BungeeMySqlTest extends MySqlStorageTest {

    @Override
    protected Path prepare() throws Exception {
        StandInConsole.proxyRunFolder(folder, System.getProperty("plugin.jar"), System.getProperty("spigot.jar"));
        return folder.resolve("plugins/RexTokenX");
    }

    @Override
    protected String enabledLine() {
        return "RexTokenX has been enabled successfully!";
    }
}
