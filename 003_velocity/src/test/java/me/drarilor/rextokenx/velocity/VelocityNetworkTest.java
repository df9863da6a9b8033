package me.drarilor.rextokenx.velocity;

import me.drarilor.rextokenx.ProxyNetworkTest;

/**
 * The Velocity plugin on the Velocity stand-in, with the Spigot plugin behind it.
 */
class VelocityNetworkTest extends ProxyNetworkTest {

    @Override
    protected String platform() {
        return "Velocity";
    }

    @Override
    protected String dataFolder() {
        return "rextokenx";
    }
}
