/*
 * Fills the two hooks MySqlStorageTest leaves open, for a proxy run folder built from the jars
 * named by the plugin.jar and spigot.jar properties.
 */
package me.drarilor.rextokenx.velocity;

import java.nio.file.Path;

import me.drarilor.rextokenx.MySqlStorageTest;
import me.drarilor.rextokenx.StandInConsole;

/**
 * The Velocity plugin with MySQL storage, the Spigot plugin behind it.
 */
class VelocityMySqlTest extends MySqlStorageTest {

    @Override
    protected Path prepare() throws Exception {
        StandInConsole.proxyRunFolder(folder, System.getProperty("plugin.jar"), System.getProperty("spigot.jar"));
        // Velocity names the data directory after the plugin id, rextokenx, hence the lower case.
        return folder.resolve("plugins/rextokenx");
    }

    @Override
    protected String enabledLine() {
        // The same text onProxyInitialize logs once every start-up step has passed.
        return "RexTokenX has been enabled successfully!";
    }
}
