package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in: a command that takes its arguments as words.
 */
public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return CompletableFuture.completedFuture(suggest(invocation));
    }

    /**
     * Who ran the command, under which of its names, and with which words.
     */
    interface Invocation {

        CommandSource source();

        String[] arguments();

        String alias();
    }
}
