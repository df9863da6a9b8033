package me.drarilor.rextokenx.bungee;

import me.drarilor.rextokenx.ProxyNetworkTest;

/**
 * The BungeeCord plugin on the BungeeCord stand-in, with the Spigot plugin behind it.
 */
class BungeeNetworkTest extends ProxyNetworkTest {

    @Override
    protected String platform() {
        return "BungeeCord";
    }

    @Override
    protected String dataFolder() {
        return "RexTokenX";
    }
}
