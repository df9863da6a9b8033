package me.drarilor.rextokenx.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.drarilor.rextokenx.StandInConsole;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Spigot plugin in standalone mode, its jar in the plugins folder of a Paper stand-in.
 */
class StandaloneServerTest {

    @TempDir
    Path folder;

    private Path data;
    private StandInConsole server;

    @BeforeEach
    void start() throws Exception {
        StandInConsole.runFolder(folder, System.getProperty("plugin.jar"));
        data = folder.resolve("plugins/RexTokenX");
        server = new StandInConsole(System.getProperty("stand-in.jar"), folder);
        server.expect("Mode: STANDALONE");
        server.send("join Admin op").send("join Bob");
    }

    @AfterEach
    void kill() {
        server.close();
    }

    @Test
    void enableWritesDefaultsOpensDatabaseAndStopClosesIt() throws Exception {
        // The first start writes the defaults: config.yml in standalone mode and shop.yml with its
        // pages.
        assertTrue(Files.readString(data.resolve("config.yml")).contains("mode: standalone"));
        assertTrue(Files.readString(data.resolve("shop.yml")).contains("pages:"));
        assertTrue(Files.exists(data.resolve("database.db")));
        server.ask("Bob /rtx", "[Bob] RexTokenX » You have 0 tokens.");
        String log = server.stop();
        assertTrue(log.contains("Connected to the SQLite database"));
        assertTrue(log.contains("Database connection closed"));
    }

    @Test
    void balanceForEverySpelling() throws Exception {
        // Waiting for Bob's notice means the 42 is stored before the loop reads it.
        server.ask("Admin /rtx set Bob 42", "[Bob] RexTokenX » Your balance was set to 42 tokens.");
        // "/RTX BAL" shows that the command and subcommand match in any letter case.
        for (String command : new String[] {"/rtx", "/rtx balance", "/rtx bal", "/RTX BAL"}) {
            server.ask("Bob " + command, "[Bob] RexTokenX » You have 42 tokens.");
        }
    }

    @Test
    void adminCommandsAndTheirErrors() throws Exception {
        // 0 plus 150 is 150 and taking 50 leaves 100, so removing 101 is refused and removing 100
        // leaves 0.
        server.ask("Admin /rtx give Bob 150", "[Admin] RexTokenX » Gave 150 tokens to Bob.");
        server.expect("[Bob] RexTokenX » You received 150 tokens!");
        server.ask("Admin /rtx take Bob 50", "[Admin] RexTokenX » Took 50 tokens from Bob.");
        server.expect("[Bob] RexTokenX » 50 tokens were taken from you.");
        server.ask("Admin /rtx remove Bob 101", "[Admin] Not enough tokens.");
        server.ask("Admin /rtx remove Bob 100", "Took 100 tokens from Bob.");
        // "Bo" still names Bob, so a partial name picks the online player.
        server.ask("Admin /rtx set Bo 0", "[Admin] RexTokenX » Set Bob's tokens to 0.");
        server.expect("[Bob] RexTokenX » Your balance was set to 0 tokens.");
        server.ask("Bob /rtx", "You have 0 tokens.");
        // past tokens.max-amount (1,000,000,000) the database refuses
        server.ask("Admin /rtx give Bob 1000000001", "[Admin] RexTokenX » Failed to give tokens!");

        // Zero, a negative number and text are all refused by give and take.
        for (String amount : new String[] {"0", "-5", "ten"}) {
            server.ask("Admin /rtx give Bob " + amount, "[Admin] Please enter a valid amount.");
            server.ask("Admin /rtx take Bob " + amount, "[Admin] Please enter a valid amount.");
        }
        // set refuses -1, though it accepted 0 above.
        server.ask("Admin /rtx set Bob -1", "[Admin] Please enter a valid amount.");
        server.ask("Admin /rtx give Bob", "[Admin] RexTokenX » Usage: /rtx give <player> <amount>");
        server.ask("Admin /rtx take Bob", "Usage: /rtx take <player> <amount>");
        server.ask("Admin /rtx set", "Usage: /rtx set <player> <amount>");
        server.ask("Admin /rtx give Nobody 5", "[Admin] That player is not online.");
        for (String command : new String[] {"give Admin 5", "take Admin 5", "remove Admin 5", "set Admin 5"}) {
            server.ask("Bob /rtx " + command, "[Bob] You do not have permission to do that.");
        }
        // Still 0: none of the refused commands changed the balance.
        server.ask("Bob /rtx", "You have 0 tokens.");
    }

    @Test
    void shopOpensOnTheFirstPageFromEveryCommand() throws Exception {
        // 70 is below the VIP cost of 100, and the shop still shows the item with its cost.
        server.ask("Admin /rtx give Bob 70", "You received 70 tokens!");
        for (String command : new String[] {"/rtx shop", "/tshop", "/tokenshop"}) {
            server.ask("Bob " + command, "[Bob] RexTokenX » Opening shop...");
            server.expect("[Bob] opened \"Token Shop - Ranks\"");
            server.expect("slot 4: NETHER_STAR \"Your Tokens\" lore: | Balance: 70 tokens");
            server.expect("slot 20: GOLD_INGOT \"VIP Rank\" lore: | Cost: 100 tokens | Click to buy");
        }
        String log = server.stop();
        // the free item loses {cost} and the lore line that holds it; there is no previous page
        assertTrue(log.contains("slot 24: BOOK \"Welcome to the shop \" lore: | Earn tokens by playing.\n"));
        assertFalse(log.contains("Previous Page"));
    }

    @Test
    void clicksPageBuyAndClose() throws Exception {
        server.ask("Admin /rtx give Bob 120", "You received 120 tokens!");
        server.ask("Bob /tshop", "opened \"Token Shop - Ranks\"");
        // slot 20 of Bob's own inventory, below the shop's 54 slots, buys nothing
        server.send("Bob put 20 DIAMOND").send("Bob click 74");
        // Slot 53 is the next-page button and opens the second page, which shows a previous-page
        // button at 45.
        server.ask("Bob click 53", "opened \"Token Shop - Items\"");
        server.expect("slot 20: DIAMOND \"5 Diamonds\"");
        server.expect("slot 45: ARROW \"Previous Page\"");
        server.ask("Bob click 45", "opened \"Token Shop - Ranks\"");
        // Slot 24 holds the free welcome item, so clicking it only logs.
        server.ask("Bob click 24", "Player Bob clicked decorative item 'welcome'");
        // The item in slot 22 costs 500 against Bob's 120, so the click is refused and the
        // inventory closes.
        server.ask("Bob click 22", "[Bob] You need 500 tokens! You have 120.");
        server.expect("[Bob] closed the inventory");

        server.ask("Bob /tshop", "opened");
        // VIP takes 100 of the 120, runs two console commands and leaves 20.
        server.ask("Bob click 20", "[Bob] closed the inventory");
        server.expect("[CONSOLE] /lp user Bob parent add vip");
        server.expect("[CONSOLE] /broadcast Bob is now VIP!");
        server.expect("[Bob] Successfully purchased VIP Rank for 100 tokens!");
        server.ask("Bob /rtx", "You have 20 tokens.");

        server.ask("Bob /tshop", "opened");
        // Slot 49 is the close button; a click after it finds no inventory open.
        server.ask("Bob click 49", "[Bob] closed the inventory");
        server.ask("Bob click 20", "[Bob] has no inventory open");
        // allowed-servers names only "survival", and this server is "Paper"
        assertFalse(server.stop().contains("Survival Kit"));
    }

    @Test
    void reloadShowsTheChangedShopAtTheNextOpen() throws Exception {
        Path shop = data.resolve("shop.yml");
        // Edits the file while the server runs, so only the reload brings the new name in.
        Files.writeString(shop, Files.readString(shop).replace("'<gold>VIP Rank'", "'<gold>Gold Rank'"));
        // Bob is not an operator, so his reload is refused.
        server.ask("Bob /rtx reload", "[Bob] You do not have permission to do that.");
        server.ask("Admin /rtx reload", "[Admin] RexTokenX » Configuration reloaded successfully!");
        server.ask("Bob /tshop", "opened");
        server.expect("slot 20: GOLD_INGOT \"Gold Rank\"");
    }

    @Test
    void versionHelpAndTabCompletion() throws Exception {
        server.ask("Bob /rtx version", "[Bob] Version: 1.0.0");
        server.expect("[Bob] Platform: Spigot (Standalone)");
        server.ask("Bob /rtx about", "[Bob] Author: ExampleDev");
        server.ask("Bob /rtx help", "[Bob] /rtx balance - Check your token balance");
        server.ask("Bob /rtx nonsense", "[Bob] /rtx version - Plugin information");
        server.ask("Admin /rtx help", "[Admin] Admin Commands:");
        server.expect("[Admin] /rtx reload - Reload configuration");

        // Bob sees the four player subcommands; Admin sees those four plus the four admin ones.
        assertEquals("[Bob] tab: balance, shop, help, version", server.ask("Bob tab /rtx ", "[Bob] tab:"));
        assertEquals("[Admin] tab: balance, shop, help, version, give, take, set, reload",
                server.ask("Admin tab /rtx ", "[Admin] tab:"));
        // "S" matches shop and set, so the prefix match ignores letter case.
        assertEquals("[Admin] tab: shop, set", server.ask("Admin tab /rtx S", "[Admin] tab:"));
        // After take, online names are filtered by prefix, and "b" finds Bob in any case.
        assertEquals("[Admin] tab: Bob", server.ask("Admin tab /rtx take b", "[Admin] tab:"));
        // No completions follow shop's first argument.
        assertEquals("[Admin] tab: ", server.ask("Admin tab /rtx shop x", "[Admin] tab:"));
        // Bob's help never showed the admin section.
        assertFalse(server.stop().contains("[Bob] Admin Commands:"));
    }

    @Test
    void consoleIsToldTheCommandIsForPlayers() throws Exception {
        // The console is refused even with a complete give command, and Bob's balance stays 0.
        server.ask("console /rtx give Bob 5", "[CONSOLE] This command can only be used by players!");
        server.ask("Bob /rtx", "You have 0 tokens.");
    }

    @Test
    void joinLoadsTheBalanceQuitDropsItAndPlaceholdersReadIt() throws Exception {
        server.ask("Admin /rtx give Bob 1234567", "You received 1234567 tokens!");
        // Quit and rejoin, so the placeholders below are read after a fresh join and not during
        // the earlier session.
        server.send("quit Bob").send("join Bob");
        server.expect("Bob joined the game");
        // The pause gives the plugin time after the join before the placeholders are read.
        Thread.sleep(500);
        // For 1234567: plain, with separators, shortened to one decimal as 1.2M, and raw; an
        // unknown placeholder is left as written.
        assertEquals("[Bob] papi: 1234567 1,234,567 1.2M 1234567 %rextokenx_unknown%",
                server.ask("Bob papi %rextokenx_tokens% %rextokenx_tokens_formatted% %rextokenx_tokens_short% "
                        + "%rextokenx_tokens_raw% %rextokenx_unknown%", "papi:"));
        server.ask("Admin /rtx set Bob 999", "Set Bob's tokens to 999.");
        // Below 1000 the short form is the plain number.
        assertEquals("[Bob] papi: 999", server.ask("Bob papi %rextokenx_tokens_short%", "papi:"));
        server.ask("Admin /rtx set Bob 1500", "Set Bob's tokens to 1500.");
        // 1500 shortens to 1.5K.
        assertEquals("[Bob] papi: 1.5K", server.ask("Bob papi %rextokenx_tokens_short%", "papi:"));
    }
}
