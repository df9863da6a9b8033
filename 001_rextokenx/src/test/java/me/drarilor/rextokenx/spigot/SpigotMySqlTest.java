/*
 * Runs the MySQL storage tests on the standalone Spigot plugin, whose full start ends with the
 * line "Shop data loaded locally".
 */
package me.drarilor.rextokenx.spigot;

import java.nio.file.Path;

import me.drarilor.rextokenx.MySqlStorageTest;
import me.drarilor.rextokenx.StandInConsole;

/**
 * The Spigot plugin in standalone mode with MySQL storage.
 */
class SpigotMySqlTest extends MySqlStorageTest {

    @Override
    protected Path prepare() throws Exception {
        StandInConsole.runFolder(folder, System.getProperty("plugin.jar"));
        // The plugin's data folder, where start() writes config.yml.
        return folder.resolve("plugins/RexTokenX");
    }

    @Override
    protected String enabledLine() {
        return "Shop data loaded locally";
    }
}
