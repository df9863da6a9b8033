package me.drarilor.rextokenx.common;

/**
 * The database and token keys of a plugin's config.yml, as each platform's config manager reads
 * them.
 */
public interface DatabaseSettings {

    String getDatabaseType();

    String getDatabaseHost();

    int getDatabasePort();

    String getDatabaseName();

    String getDatabaseUsername();

    String getDatabasePassword();

    int getDatabasePoolSize();

    long getStartingTokens();

    long getMaxTokens();
}
