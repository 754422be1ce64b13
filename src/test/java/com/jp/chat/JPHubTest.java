/*
 * What the hub does, each through JPChat as the Paper stand-in enables it: JPChat's own classes come
 * from a class loader of their own, and the other test plug-ins are folders holding only a
 * plugin.yml whose main class is found on the tests' class path.
 */
package com.jp.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.modrinth.ModrinthStandIn;
import stubs.server.Sender;
import stubs.server.StandInServer;

/**
 * Drives JPChat's /jp hub on a test server and checks what the console and players are sent. Each
 * test calls start, which may first write plugins/JP/config.yml, and can then load more plug-ins
 * from temporary folders that hold only a plugin.yml naming a main class on the test class path.
 * Commands go through the server's command map, and sent keeps only the messages that one dispatch
 * produced. The update tests serve Modrinth answers from files under folder/modrinth over a local
 * HttpServer and point the hub at it through the jp.modrinth.api property. They then tick the
 * scheduler and collect JPChat's log to wait for the asynchronous checks.
 */
class JPHubTest {

    /** A plug-in whose onEnable fails, so that the server leaves it loaded but disabled. */
    public static class Broken extends JavaPlugin {
        @Override
        public void onEnable() {
            // Broken is the main class of Broken, JPTab and JPdown, which the list then shows as
            // disabled and which JPbridge counts as an unmet hook.
            throw new IllegalStateException("fails on purpose");
        }
    }

    /**
     * JUnit gives each test a fresh directory; tests that restart the server point this at a new
     * subfolder, so the second server does not find the first one's config.yml.
     */
    @TempDir
    Path folder;
    /**
     * Each start call replaces this, so later commands, ticks and joins go to the newest server.
     */
    StandInServer server;

    /** Starts a server with JPChat, after writing plugins/JP/config.yml when settings is given. */
    void start(String settings) throws Exception {
        // With null no file is written, so the hub must create config.yml with its defaults, as
        // installWritesTheSettingsAndRegistersOneHub checks.
        if (settings != null) {
            Files.createDirectories(folder.resolve("plugins/JP"));
            Files.writeString(folder.resolve("plugins/JP/config.yml"), settings);
        }
        server = new StandInServer(folder.toFile());
        // The code source location is the folder or jar holding JPChat.class, so JPChat is loaded
        // from its build output and enabled, which runs JPHub.install.
        server.load(new File(JPChat.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    JavaPlugin plugin(String yaml) throws Exception {
        // Each call gets a new folder, so two plug-ins never share a plugin.yml.
        Path source = Files.createTempDirectory(folder, "plugin");
        Files.writeString(source.resolve("plugin.yml"), yaml);
        return server.load(source.toFile());
    }

    /** Runs the line as the sender and gives back what it was sent. */
    List<Component> sent(Sender sender, String line) {
        // Counting first leaves out earlier messages to the same sender, such as a join notice.
        int before = sender.received().size();
        server.getCommandMap().dispatch(sender, line);
        // subList is only a view of the sender's growing list, so a copy is returned.
        return List.copyOf(sender.received().subList(before, sender.received().size()));
    }

    static List<String> plain(List<Component> messages) {
        // Drops colours and click actions, keeping only the text the assertions compare.
        return messages.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /** Runs the line as the console and gives back what it was sent, as plain text. */
    List<String> type(String line) {
        return plain(sent(server.getConsole(), line));
    }

    /**
     * JPbridge hooks into one enabled, one disabled and one missing plug-in; JPTab is disabled, and
     * JPOther is not JP's.
     */
    void addPlugins() throws Exception {
        // Every plug-in whose main class is JPChat runs JPHub.install again when enabled. Vault
        // and JPOther still stay out of the list, which the expected output shows holds only
        // plug-ins with JP among their authors.
        plugin("name: Vault\nversion: 1.7\nmain: com.jp.chat.JPChat\nauthor: Someone\n");
        plugin("name: Broken\nversion: 1.0\nmain: com.jp.chat.JPHubTest$Broken\nauthor: Someone\n");
        // Three soft dependencies give hooks 1/3: Vault is enabled, Broken is loaded but disabled,
        // and Missing is never loaded; the bridge command is what the details page lists.
        plugin("name: JPbridge\nversion: 2.0.1\nmain: com.jp.chat.JPChat\nauthors: [Someone, JP]\n"
                + "description: Bridges things.\nsoftdepend: [Vault, Broken, Missing]\n"
                + "commands:\n  bridge: {}\n");
        // Its main class throws, so the list shows it as disabled with a red bullet instead of a
        // green one.
        plugin("name: JPTab\nversion: 1.2.0\nmain: com.jp.chat.JPHubTest$Broken\nauthor: JP\n");
        plugin("name: JPOther\nversion: 1.0\nmain: com.jp.chat.JPChat\nauthor: Someone\n");
    }

    @Test
    void installWritesTheSettingsAndRegistersOneHub() throws Exception {
        start(null);
        // The whole file is compared, so any change to the default header, keys or their order
        // must be made here too.
        assertEquals("""
                # Shared settings for all JP plugins (/jp).
                # update-check: look for new versions on Modrinth every 6 hours.
                # notify-ops: tell players with jp.hub about new versions when they join.
                # language: en, es, pt, fr or de.
                # modrinth-projects: the Modrinth project (id or slug) to check for a plugin, for example JPAuth: jpauth.
                #   Only needed if a plugin's project is not named like the plugin.

                update-check: true
                notify-ops: true
                language: en
                modrinth-projects: {}
                """, Files.readString(folder.resolve("plugins/JP/config.yml")));
        assertTrue(Files.readString(folder.resolve("plugins/bStats/config.yml")).contains("enabled: true"));
        assertEquals(PermissionDefault.OP,
                server.getPluginManager().getPermission("jp.hub").getDefault());

        Command hub = server.getCommandMap().getCommand("jp");
        // The name jp, the alias jphub and the prefixed jp:jp must all resolve to the same Command
        // object.
        assertSame(hub, server.getCommandMap().getCommand("jphub"));
        assertSame(hub, server.getCommandMap().getCommand("jp:jp"));
        // get(1) skips the blank line the list opens with; the count is 1 because only JPChat is
        // loaded.
        assertEquals("JP Plugins 1 installed", type("/jphub").get(1));
        assertEquals("JP Plugins 1 installed", type("jp:jp").get(1));

        // A second JP plug-in, from another class loader, joins the hub that is there.
        plugin("name: JPAuth\nversion: 1.0.0\nmain: com.jp.chat.JPChat\nauthor: JP\n");
        // A later plug-in joins the hub, so the registered command stays the same object while its
        // count rises to 2.
        assertSame(hub, server.getCommandMap().getCommand("jp"));
        assertSame(hub, server.getCommandMap().getCommand("jp:jp"));
        assertEquals("JP Plugins 2 installed", type("jp").get(1));
    }

    @Test
    void listSortsTheJpPluginsWithTheirHooksAndStatus() throws Exception {
        start(null);
        addPlugins();
        // The expected order ignores case: JPbridge comes before JPChat because b sorts before c,
        // though a case-sensitive order would put C (67) before b (98).
        List<Component> lines = sent(server.getConsole(), "jp");
        assertEquals(List.of("", "JP Plugins 3 installed",
                " ● JPbridge 2.0.1 · hooks 1/3 · not checked",
                " ● JPChat 1.0.0 · no hooks · not checked",
                " ● JPTab 1.2.0 · no hooks · disabled",
                "Click a plugin for details · /jp check looks for updates",
                "Help, bugs and ideas: discord.example/invite",
                "Docs and guides: plugins.example"), plain(lines));
        // Index 2 is JPbridge and index 4 is JPTab; the colours are checked through the hex tags
        // that MiniMessage writes for each bullet.
        assertTrue(MiniMessage.miniMessage().serialize(lines.get(2)).contains("<#7ed957>●"));
        assertTrue(MiniMessage.miniMessage().serialize(lines.get(4)).contains("<#ff5f6d>●"));
        // Clicking a plug-in's line runs /jp with its name, which opens its details.
        assertEquals(ClickEvent.runCommand("/jp JPbridge"), lines.get(2).clickEvent());
        assertEquals(ClickEvent.runCommand("/jp JPTab"), lines.get(4).clickEvent());
    }

    @Test
    void detailsShowTheHooksCommandsAndDocs() throws Exception {
        start(null);
        addPlugins();
        List<Component> lines = sent(server.getConsole(), "jp JPbridge");
        // Each hook is followed by two spaces, which leaves two spaces after Missing.
        assertEquals(List.of("", "JPbridge 2.0.1 · not checked", " Bridges things.",
                " Optional hooks: ✔ Vault  ✘ Broken  ✘ Missing  ", " Commands: /bridge",
                " Docs: plugins.example/plugins/jpbridge", " « Back to the list"), plain(lines));
        // The docs line shows no scheme, but its click opens an https address ending in the
        // lower-cased name, jpbridge for JPbridge.
        assertEquals(ClickEvent.openUrl("https://plugins.example/plugins/jpbridge"),
                lines.get(5).clickEvent());
        assertEquals(ClickEvent.runCommand("/jp"), lines.get(6).clickEvent());
        // With no soft dependencies, the hooks line says none instead of listing hooks.
        assertEquals(" Optional hooks: none", type("jp JPChat").get(3));
    }

    @Test
    void anUnknownOrForeignNameIsNotFound() throws Exception {
        start(null);
        addPlugins();
        // The lookup covers only the listed plug-ins, so JPOther, though loaded and enabled, gets
        // the same reply as a name that was never loaded.
        assertEquals(List.of("✘ No JP plugin is called Nope."), type("jp Nope"));
        assertEquals(List.of("✘ No JP plugin is called JPOther."), type("jp JPOther"));
    }

    @Test
    void aPlayerWithoutJpHubGetsThePermissionMessageOnly() throws Exception {
        start(null);
        Sender steve = server.join("Steve");
        // The command's own permission message is the only reply, so nothing else is sent once
        // testPermission fails.
        assertEquals(List.of("You do not have permission to use this command."),
                plain(sent(steve, "jp")));
        // jp.hub defaults to OP, so being made an operator is enough to grant it.
        server.op("Steve");
        assertEquals("JP Plugins 1 installed", plain(sent(steve, "jp")).get(1));
    }

    @Test
    void tabCompletionOffersCheckAndTheJpPluginsByPrefix() throws Exception {
        start(null);
        addPlugins();
        // Matching is by prefix and ignores case: jpc finds JPChat, and C finds check.
        assertEquals(List.of("JPChat"), server.getCommandMap().complete(server.getConsole(), "jp jpc"));
        assertEquals(List.of("check"), server.getCommandMap().complete(server.getConsole(), "jp C"));
        // After a complete argument and a space, nothing more is offered.
        assertEquals(List.of(), server.getCommandMap().complete(server.getConsole(), "jp JPChat "));
        // Steve lacks jp.hub, so he gets no suggestions, even for an empty argument.
        assertEquals(List.of(), server.getCommandMap().complete(server.join("Steve"), "jp "));
    }

    @Test
    void theLanguageComesFromTheSettingsLeftAsTheyAre() throws Exception {
        // Upper-case DE still gives German, so the language code is matched without regard to
        // case.
        start("language: DE\n");
        assertEquals("JP-Plugins 1 installiert", type("jp").get(1));
        // The file keeps exactly what was written: the missing keys are not added to it.
        assertEquals("language: DE\n", Files.readString(folder.resolve("plugins/JP/config.yml")));

        // A new subfolder gives the second server its own config.yml.
        folder = Files.createTempDirectory(folder, "other");
        start("language: xx\n");
        // An unknown code falls back to English.
        assertEquals("JP Plugins 1 installed", type("jp").get(1));
    }

    // ------------------------------------------------------------------
    // Modrinth updates, through the Modrinth stand-in
    // ------------------------------------------------------------------

    static final String OURS = "[{\"user\":{\"username\":\"someone\"}},{\"user\":{\"username\":\"jpplugins\"}}]";

    /**
     * Serves the project files under folder/modrinth; it is stopped after each test so that its
     * port is freed.
     */
    HttpServer modrinth;
    /** What JPChat, the first JP plug-in, logs. */
    final List<String> logged = new CopyOnWriteArrayList<>();
    /**
     * JavaPlugin.getLogger returns Logger.getLogger of the plug-in's name, so a handler on this
     * logger sees what JPChat logs.
     */
    final Logger chatLogger = Logger.getLogger("JPChat");
    final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the message text is kept, with no level or parameters.
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @AfterEach
    void stopModrinth() {
        // java.util.logging loggers are global, so without this the handler would go on collecting
        // in later tests.
        chatLogger.removeHandler(logHandler);
        if (modrinth != null) {
            // stop(0) closes the server at once, without waiting for open exchanges; tests also
            // call this before restarting with new projects.
            modrinth.stop(0);
        }
    }

    static String version(String number, String type, String loader) {
        return "{\"version_number\":\"%s\",\"version_type\":\"%s\",\"loaders\":[\"%s\"]}"
                .formatted(number, type, loader);
    }

    void project(String slug, String members, String... versions) throws Exception {
        Path project = Files.createDirectories(folder.resolve("modrinth").resolve(slug));
        // A null members list leaves members.json out, for projects that the settings pin and so
        // are never asked about.
        if (members != null) {
            Files.writeString(project.resolve("members.json"), members);
        }
        // The versions become one JSON array, in the order given.
        Files.writeString(project.resolve("version.json"), "[" + String.join(",", versions) + "]");
    }

    /**
     * Starts JPChat with the settings beside JP plug-ins whose Modrinth projects give two updates,
     * with the hub pointed at the Modrinth stand-in.
     */
    void startWithProjects(String settings) throws Exception {
        // Only the Paper release counts: the beta and the Fabric build are newer.
        project("jpchat", OURS, version("1.2.0", "beta", "paper"), version("1.1.0", "release", "fabric"),
                version("1.0.5", "release", "paper"));
        // Pinned in the settings, so no members are asked; no version is for Paper, so all count.
        project("bridge-project", null, version("2.10", "release", "fabric"),
                version("2.9.5", "release", "fabric"));
        // Missing parts count 0, and all but digits and dots is dropped: all three are up to date.
        project("jpauth", OURS, version("3.0.0", "release", "paper"));
        // JPTab 2.1.0 against v2.1-beta: dropping all but digits and dots leaves 2.1, whose
        // missing third part counts as 0, so it is not newer. The only build is for Folia, so it
        // counts anyway.
        project("jptab", OURS, version("v2.1-beta", "release", "folia"));
        // The 9.0 alpha is no release, so only 0.9 counts, which is older than 1.0, leaving
        // JPTeleport up to date.
        project("jpteleport", OURS, version("9.0", "alpha", "paper"), version("0.9", "release", "paper"));
        // The members lack jpplugins, so this project is not taken as JPEconomy's, and its status
        // is no version on Modrinth.
        project("jpeconomy", "[{\"user\":{\"username\":\"someone\"}}]", version("9.0", "release", "paper"));
        // Its only version is a beta, so no release is left to compare, and JPVote also gets no
        // version on Modrinth.
        project("jpvote", OURS, version("9.0", "beta", "paper"));
        // Port 0 lets the system pick a free port, which the next line reads back.
        modrinth = ModrinthStandIn.start(folder.resolve("modrinth"), 0);
        // This is set before start, so the hub that start enables already sees the address.
        System.setProperty("jp.modrinth.api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2/");
        logged.clear();
        // The handler is cleared and attached before start, so it catches anything the first check
        // logs.
        chatLogger.addHandler(logHandler);

        // Pins JPbridge to bridge-project, a project whose name differs from the plug-in's; the
        // other plug-ins are looked up as their lower-cased names, such as jpauth.
        start(settings + "modrinth-projects:\n  JPbridge: bridge-project\n");
        plugin("name: JPAuth\nversion: '3.0'\nmain: com.jp.chat.JPChat\nauthor: JP\n");
        // 2.9 against 2.10 is compared part by part, and 10 is more than 9, so 2.10 is an update,
        // though as text 2.10 sorts before 2.9.
        plugin("name: JPbridge\nversion: '2.9'\nmain: com.jp.chat.JPChat\nauthor: JP\n");
        // JPdown is disabled, so it is not checked and keeps that status.
        plugin("name: JPdown\nversion: '1.0'\nmain: com.jp.chat.JPHubTest$Broken\nauthor: JP\n");
        plugin("name: JPEconomy\nversion: '1.0'\nmain: com.jp.chat.JPChat\nauthor: JP\n");
        plugin("name: JPTab\nversion: 2.1.0\nmain: com.jp.chat.JPChat\nauthor: JP\n");
        plugin("name: JPTeleport\nversion: '1.0'\nmain: com.jp.chat.JPChat\nauthor: JP\n");
        plugin("name: JPVote\nversion: '1.0'\nmain: com.jp.chat.JPChat\nauthor: JP\n");
    }

    /**
     * Ticks, as the main thread does, until an asynchronous check has done what is awaited; at most
     * 190 ticks, short of the first check that install schedules.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 190 rounds of one tick and 25 ms, about 4.75 seconds.
        for (int i = 0; i < 190 && !done.getAsBoolean(); i++) {
            // Each tick runs what the scheduler has due, so results that the check hands back
            // through the scheduler can appear.
            server.getScheduler().tick();
            Thread.sleep(25);
        }
        // Checking once more makes a timeout fail here rather than in a later, less clear
        // assertion.
        assertTrue(done.getAsBoolean());
    }

    List<String> statuses() {
        // Skips the blank line and the header and keeps the eight plug-in lines, at indices 2 to
        // 9.
        return type("jp").subList(2, 10);
    }

    /**
     * The two updates are JPbridge 2.10 and JPChat 1.0.5.
     */
    static final String LOG_LINE = "2 JP plugin update(s) on Modrinth. Type /jp to see them.";

    @Test
    void checkRepliesAndShowsEachPluginsStatus() throws Exception {
        // With update-check off, only the explicit check runs, and no scheduled check can
        // interfere.
        startWithProjects("update-check: false\n");
        // The reply comes at once, before the asynchronous check finishes.
        assertEquals(List.of("Checking Modrinth for updates..."), type("jp check"));
        await(() -> plain(server.getConsole().received()).contains("Done: 2 update(s) out."));
        assertEquals(List.of(" ● JPAuth 3.0 · no hooks · up to date",
                " ● JPbridge 2.9 · no hooks · update 2.10 out",
                " ● JPChat 1.0.0 · no hooks · update 1.0.5 out",
                " ● JPdown 1.0 · no hooks · disabled",
                " ● JPEconomy 1.0 · no hooks · no version on Modrinth",
                " ● JPTab 2.1.0 · no hooks · up to date",
                " ● JPTeleport 1.0 · no hooks · up to date",
                " ● JPVote 1.0 · no hooks · no version on Modrinth"), statuses());
        // The log line comes once for the whole check, even though the console got its own reply.
        assertEquals(List.of(LOG_LINE), logged);
    }

    @Test
    void installSchedulesTheFirstCheckOnlyWhenUpdateCheckIsOn() throws Exception {
        // Empty settings leave update-check at its default, true.
        startWithProjects("");
        // After 199 ticks and a pause there is still no result, so the first check does not run
        // before the 200th tick.
        server.getScheduler().tick(199);
        Thread.sleep(200);
        assertEquals(" ● JPChat 1.0.0 · no hooks · not checked", statuses().get(2));
        await(() -> logged.contains(LOG_LINE));
        assertEquals(" ● JPChat 1.0.0 · no hooks · update 1.0.5 out", statuses().get(2));

        // Stopped first so that the restart can start a new server with its own projects.
        stopModrinth();
        folder = Files.createTempDirectory(folder, "off");
        startWithProjects("update-check: false\n");
        // An operator joining starts nothing with update-check off, while with it on a join starts
        // a due check, as anOperatorHearsOfUpdatesWhenJoining shows.
        server.op("Steve");
        server.join("Steve");
        server.getScheduler().tick(300);
        Thread.sleep(200);
        assertEquals(" ● JPChat 1.0.0 · no hooks · not checked", statuses().get(2));
        // An empty log means that no check ran in the 300 ticks.
        assertEquals(List.of(), logged);
    }

    @Test
    void anOperatorHearsOfUpdatesWhenJoining() throws Exception {
        startWithProjects("");
        // A check is due, so the join starts one and says nothing.
        server.op("Steve");
        Sender steve = server.join("Steve");
        await(() -> logged.contains(LOG_LINE));
        server.getScheduler().tick(60);
        assertEquals(List.of(), steve.received());

        server.quit("Steve");
        steve = server.join("Steve");
        Sender alex = server.join("Alex");
        // Once results are known, the notice comes 60 ticks after the join: nothing after 59
        // ticks, and the line on the 60th.
        server.getScheduler().tick(59);
        assertEquals(List.of(), steve.received());
        server.getScheduler().tick();
        assertEquals(List.of("➜ 2 JP plugin update(s) out. Type /jp to see them."), plain(steve.received()));
        // Alex is not an operator, so he lacks jp.hub and hears nothing.
        assertEquals(List.of(), alex.received());

        // Nobody hears of them when the player has left before the notice, or with notify-ops off.
        server.op("Bob");
        Sender bob = server.join("Bob");
        server.quit("Bob");
        server.getScheduler().tick(60);
        assertEquals(List.of(), bob.received());
        stopModrinth();
        folder = Files.createTempDirectory(folder, "quiet");
        startWithProjects("notify-ops: false\n");
        type("jp check");
        await(() -> logged.contains(LOG_LINE));
        server.op("Steve");
        steve = server.join("Steve");
        // With notify-ops off the check still runs and logs, but a joining operator gets no
        // notice.
        server.getScheduler().tick(60);
        assertEquals(List.of(), steve.received());
    }
}
