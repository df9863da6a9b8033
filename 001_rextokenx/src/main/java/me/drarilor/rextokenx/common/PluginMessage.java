package me.drarilor.rextokenx.common;

import java.util.UUID;

/**
 * Represents a message sent between the proxy and Spigot via plugin messaging channel.
 */
public class PluginMessage {

    /** The action type (e.g., get_tokens, set_tokens). */
    private String action;

    /** The player UUID this message relates to. */
    private UUID playerId;

    /** The token amount involved in the operation. */
    private long amount;

    /** Optional additional data. */
    private String data;

    /**
     * Constructor for creating a plugin message.
     *
     * @param action the action type
     * @param playerId the player's UUID
     * @param amount the token amount
     */
    public PluginMessage(String action, UUID playerId, long amount) {
        // The constructor does not take data, so it stays null until setData is called. Readers of
        // getData must handle null.
        this.action = action;
        this.playerId = playerId;
        this.amount = amount;
    }

    /**
     * Gets the action type.
     *
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Gets the player's UUID.
     *
     * @return the player ID
     */
    public UUID getPlayerId() {
        return playerId;
    }

    /**
     * Gets the token amount.
     *
     * @return the amount
     */
    public long getAmount() {
        return amount;
    }

    /**
     * Gets the optional additional data.
     *
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     * Sets the optional additional data.
     *
     * @param data the data to set
     */
    public void setData(String data) {
        // Only data has a setter, so action, player and amount are fixed once the message is
        // built.
        this.data = data;
    }
}
