package me.drarilor.rextokenx.common;

/**
 * Plugin message constants for communication between the proxy and Spigot.
 */
public class Constants {

    /**
     * The plugin messaging channel identifier.
     */
    public static final String CHANNEL = "rextokenx:main";

    /**
     * Action to request a player's token balance.
     */
    public static final String ACTION_GET_TOKENS = "get_tokens";

    /**
     * Action to set a player's token balance.
     */
    public static final String ACTION_SET_TOKENS = "set_tokens";

    /**
     * Action to add tokens to a player's balance.
     */
    public static final String ACTION_ADD_TOKENS = "add_tokens";

    /**
     * Action to remove tokens from a player's balance.
     */
    public static final String ACTION_REMOVE_TOKENS = "remove_tokens";

    /**
     * Action to synchronize token balance between servers.
     */
    public static final String ACTION_SYNC = "sync";
}
