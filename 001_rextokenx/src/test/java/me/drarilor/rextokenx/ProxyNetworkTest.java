package me.drarilor.rextokenx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A proxy plugin on its proxy stand-in, with the Spigot plugin in proxy mode on the Paper
 * backend. Each proxy's module runs these with its own jars.
 */
public abstract class ProxyNetworkTest {

    /**
     * The platform that /rtx version names.
     */
    protected abstract String platform();

    /**
     * The proxy plugin's folder under plugins/.
     */
    protected abstract String dataFolder();

    @TempDir
    Path folder;

    private Path data;
    private StandInConsole proxy;

    @BeforeEach
    public void start() throws Exception {
        StandInConsole.proxyRunFolder(folder, System.getProperty("plugin.jar"), System.getProperty("spigot.jar"));
        data = Files.createDirectories(folder.resolve("plugins").resolve(dataFolder()));
        // the proxy's own shop and a starting balance, so that the backend's copies can't pass
        String shop = new String(getClass().getResourceAsStream("/shop.yml").readAllBytes());
        Files.writeString(data.resolve("shop.yml"), shop.replace("'<gold>VIP Rank'", "'<gold>Proxy VIP'"));
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
        Files.writeString(data.resolve("config.yml"), config.replace("starting-amount: 0", "starting-amount: 250"));
        proxy = new StandInConsole(System.getProperty("stand-in.jar"), folder);
        // Joins are sent only after the proxy reports it is running.
        proxy.expect("Done: the proxy is running");
        proxy.send("join Admin op").send("join Bob");
        // Waiting for Bob's join keeps the first command of each test from racing it.
        proxy.expect("Bob joined the game");
    }

    @AfterEach
    public void kill() {
        proxy.close();
    }

    @Test
    public void enableRegistersCommandsAndStopClosesTheDatabase() throws Exception {
        proxy.ask("Bob /tokens", "[Bob] RexTokenX » You have 250 tokens.");
        proxy.ask("Bob /token bal", "[Bob] RexTokenX » You have 250 tokens.");
        proxy.ask("Bob /tokenshop", "[Bob] RexTokenX » Opening shop...");
        String log = proxy.stop();
        assertTrue(log.contains("Connected to the SQLite database"));
        assertTrue(log.contains("Database connection closed"));
        // SQLite is the default, so the file appears in the proxy's own data folder.
        assertTrue(Files.exists(data.resolve("database.db")));
    }

    @Test
    public void commandsAndTheirErrors() throws Exception {
        proxy.ask("Bob /rtx", "[Bob] RexTokenX » You have 250 tokens.");
        proxy.ask("Bob /rtx balance", "You have 250 tokens.");
        // 250 plus 50 is 300 and taking 100 leaves 200, so removing 201 is refused before set
        // makes the balance 7.
        proxy.ask("Admin /rtx give Bob 50", "[Admin] RexTokenX » Gave 50 tokens to Bob.");
        proxy.expect("[Bob] RexTokenX » You received 50 tokens!");
        proxy.ask("Admin /rtx take Bob 100", "[Admin] RexTokenX » Took 100 tokens from Bob.");
        proxy.expect("[Bob] RexTokenX » 100 tokens were taken from you.");
        proxy.ask("Admin /rtx remove Bob 201", "[Admin] Not enough tokens.");
        proxy.ask("Admin /rtx set Bob 7", "[Admin] RexTokenX » Set Bob's tokens to 7.");
        proxy.expect("[Bob] RexTokenX » Your balance was set to 7 tokens.");
        proxy.ask("Bob /rtx bal", "You have 7 tokens.");
        proxy.ask("Admin /rtx give Bob 0", "[Admin] Please enter a valid amount.");
        proxy.ask("Admin /rtx set Bob x", "[Admin] Please enter a valid amount.");
        proxy.ask("Admin /rtx take Bob", "[Admin] RexTokenX » Usage: /rtx take <player> <amount>");
        proxy.ask("Admin /rtx give Nobody 5", "[Admin] That player is not online.");
        proxy.ask("Bob /rtx give Bob 5", "[Bob] You do not have permission to do that.");
        proxy.ask("Bob /rtx version", "[Bob] Platform: " + platform());
        proxy.ask("Bob /rtx whatever", "[Bob] /rtx shop - Open the token shop");
        proxy.ask("Admin /rtx help", "[Admin] Admin Commands:");
        // Bob, not an operator, is offered four subcommands and none of the admin ones.
        assertEquals("[Bob] tab: balance, shop, help, version", proxy.ask("Bob tab /rtx ", "[Bob] tab:"));
        // After set, the names of online players are offered.
        assertEquals("[Admin] tab: Admin, Bob", proxy.ask("Admin tab /rtx set ", "[Admin] tab:"));
        proxy.ask("console /rtx", "[CONSOLE] This command can only be used by players!");
    }

    @Test
    public void shopOpensOnTheBackendWithTheProxyShopAndBuying() throws Exception {
        proxy.ask("Bob /rtx shop", "[Bob] RexTokenX » Opening shop...");
        proxy.expect("[Bob] opened \"Token Shop - Ranks\"");
        // 250 is the proxy's starting amount, so the balance shown on the backend comes from the
        // proxy.
        proxy.expect("slot 4: NETHER_STAR \"Your Tokens\" lore: | Balance: 250 tokens");
        proxy.expect("slot 20: GOLD_INGOT \"Proxy VIP\"");
        // The VIP item costs 100; the approval is logged, then the item's command runs as console.
        proxy.ask("Bob click 20", "Purchase approved for Bob - Item: vip, Cost: 100");
        proxy.expect("[CONSOLE] /lp user Bob parent add vip");
        proxy.expect("[Bob] Successfully purchased Proxy VIP for 100 tokens!");
        proxy.ask("Bob /tshop", "opened \"Token Shop - Ranks\"");
        proxy.expect("Balance: 150 tokens");

        // the backend still holds 150, the proxy only 50
        proxy.ask("Admin /rtx take Bob 100", "Took 100 tokens from Bob.");
        // The proxy's 50 is short of 100, so the click closes the inventory and buys nothing.
        proxy.ask("Bob click 20", "[Bob] closed the inventory");
        proxy.expect("[Bob] Not enough tokens.");
        // Still 50: the refused purchase spent nothing.
        proxy.ask("Bob /rtx", "You have 50 tokens.");
    }

    @Test
    public void reloadSendsTheChangedShopToTheBackend() throws Exception {
        Path shop = data.resolve("shop.yml");
        // Edits the proxy's shop.yml while it runs, so only a reload can bring the change in.
        Files.writeString(shop, Files.readString(shop).replace("'<aqua>MVP Rank'", "'<aqua>Elite Rank'"));
        proxy.ask("Bob /rtx reload", "[Bob] You do not have permission to do that.");
        // Two players are online, Admin and Bob.
        proxy.ask("Admin /rtx reload", "Shop data update sent to 2 connected players");
        proxy.expect("[Admin] RexTokenX » Configuration reloaded successfully!");
        proxy.expect("Shop data updated from proxy");
        proxy.ask("Bob /tshop", "opened");
        // The renamed item shows at Bob's next open, with no restart.
        proxy.expect("slot 22: DIAMOND \"Elite Rank\"");
    }

    @Test
    public void setPushesTheBalanceToTheBackendCache() throws Exception {
        // Reads the placeholder once before the set; only the later answer is checked.
        proxy.ask("Bob papi %rextokenx_tokens%", "[Bob] papi:");
        proxy.ask("Admin /rtx set Bob 4321", "Set Bob's tokens to 4321.");
        // The new balance reaches the backend asynchronously; the pause gives it time to arrive
        // before the read.
        Thread.sleep(300);
        // 4321 shown with a thousands separator.
        assertEquals("[Bob] papi: 4,321", proxy.ask("Bob papi %rextokenx_tokens_formatted%", "[Bob] papi:"));
    }
}
