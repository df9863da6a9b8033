package com.velocitypowered.api.command;

/**
 * Stand-in: a command that the proxy runs.
 */
public interface Command {
}
