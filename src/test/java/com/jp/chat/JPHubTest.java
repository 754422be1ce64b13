/*
 * The hub's jobs, each through JPChat as the Paper stand-in enables it: JPChat's own classes come
 * from a class loader of their own, and the other test plug-ins are folders holding only a
 * plugin.yml whose main class is found on the tests' class path.
 */
package com.jp.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.Sender;
import stubs.server.StandInServer;

class JPHubTest {

    /** A plug-in whose onEnable fails, so that the server leaves it loaded but disabled. */
    public static class Broken extends JavaPlugin {
        @Override
        public void onEnable() {
            throw new IllegalStateException("fails on purpose");
        }
    }

    @TempDir
    Path folder;
    StandInServer server;

    /** Starts a server with JPChat, after writing plugins/JP/config.yml when settings is given. */
    void start(String settings) throws Exception {
        if (settings != null) {
            Files.createDirectories(folder.resolve("plugins/JP"));
            Files.writeString(folder.resolve("plugins/JP/config.yml"), settings);
        }
        server = new StandInServer(folder.toFile());
        server.load(new File(JPChat.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    JavaPlugin plugin(String yaml) throws Exception {
        Path source = Files.createTempDirectory(folder, "plugin");
        Files.writeString(source.resolve("plugin.yml"), yaml);
        return server.load(source.toFile());
    }

    /** Runs the line as the sender and gives back what it was sent. */
    List<Component> sent(Sender sender, String line) {
        int before = sender.received().size();
        server.getCommandMap().dispatch(sender, line);
        return List.copyOf(sender.received().subList(before, sender.received().size()));
    }

    static List<String> plain(List<Component> messages) {
        return messages.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /** Runs the line as the console and gives back what it was sent, as plain text. */
    List<String> type(String line) {
        return plain(sent(server.getConsole(), line));
    }

    /** A JP plug-in that hooks into one enabled, one disabled and one missing plug-in. */
    void addPlugins() throws Exception {
        plugin("name: Vault\nversion: 1.7\nmain: com.jp.chat.JPChat\nauthor: Someone\n");
        plugin("name: Broken\nversion: 1.0\nmain: com.jp.chat.JPHubTest$Broken\nauthor: Someone\n");
        plugin("name: JPbridge\nversion: 2.0.1\nmain: com.jp.chat.JPChat\nauthors: [Someone, JP]\n"
                + "description: Bridges things.\nsoftdepend: [Vault, Broken, Missing]\n"
                + "commands:\n  bridge: {}\n");
        plugin("name: JPTab\nversion: 1.2.0\nmain: com.jp.chat.JPHubTest$Broken\nauthor: JP\n");
        plugin("name: JPOther\nversion: 1.0\nmain: com.jp.chat.JPChat\nauthor: Someone\n");
    }

    @Test
    void installWritesTheSettingsAndRegistersOneHub() throws Exception {
        start(null);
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
        assertEquals(true, Files.readString(folder.resolve("plugins/bStats/config.yml"))
                .contains("enabled: true"));
        assertEquals(PermissionDefault.OP,
                server.getPluginManager().getPermission("jp.hub").getDefault());

        Command hub = server.getCommandMap().getCommand("jp");
        assertSame(hub, server.getCommandMap().getCommand("jphub"));
        assertSame(hub, server.getCommandMap().getCommand("jp:jp"));
        assertEquals("JP Plugins 1 installed", type("/jphub").get(1));
        assertEquals("JP Plugins 1 installed", type("jp:jp").get(1));

        // A second JP plug-in, from another class loader, joins the hub that is there.
        plugin("name: JPAuth\nversion: 1.0.0\nmain: com.jp.chat.JPChat\nauthor: JP\n");
        assertSame(hub, server.getCommandMap().getCommand("jp"));
        assertEquals("JP Plugins 2 installed", type("jp").get(1));
    }

    @Test
    void listSortsTheJpPluginsWithTheirHooksAndStatus() throws Exception {
        start(null);
        addPlugins();
        List<Component> lines = sent(server.getConsole(), "jp");
        assertEquals(List.of("", "JP Plugins 3 installed",
                " ● JPbridge 2.0.1 · hooks 1/3 · not checked",
                " ● JPChat 1.0.0 · no hooks · not checked",
                " ● JPTab 1.2.0 · no hooks · disabled",
                "Click a plugin for details · /jp check looks for updates",
                "Help, bugs and ideas: discord.example/invite",
                "Docs and guides: plugins.example"), plain(lines));
        assertEquals(true, MiniMessage.miniMessage().serialize(lines.get(2)).contains("<#7ed957>●"));
        assertEquals(true, MiniMessage.miniMessage().serialize(lines.get(4)).contains("<#ff5f6d>●"));
        assertEquals(ClickEvent.runCommand("/jp JPbridge"), lines.get(2).clickEvent());
        assertEquals(ClickEvent.runCommand("/jp JPTab"), lines.get(4).clickEvent());
    }

    @Test
    void detailsShowTheHooksCommandsAndDocs() throws Exception {
        start(null);
        addPlugins();
        List<Component> lines = sent(server.getConsole(), "jp JPbridge");
        assertEquals(List.of("", "JPbridge 2.0.1 · not checked", " Bridges things.",
                " Optional hooks: ✔ Vault  ✘ Broken  ✘ Missing  ", " Commands: /bridge",
                " Docs: plugins.example/plugins/jpbridge", " « Back to the list"), plain(lines));
        assertEquals(ClickEvent.openUrl("https://plugins.example/plugins/jpbridge"),
                lines.get(5).clickEvent());
        assertEquals(ClickEvent.runCommand("/jp"), lines.get(6).clickEvent());
        assertEquals(" Optional hooks: none", type("jp JPChat").get(3));
    }

    @Test
    void anUnknownOrForeignNameIsNotFound() throws Exception {
        start(null);
        addPlugins();
        assertEquals(List.of("✘ No JP plugin is called Nope."), type("jp Nope"));
        assertEquals(List.of("✘ No JP plugin is called JPOther."), type("jp JPOther"));
    }

    @Test
    void aPlayerWithoutJpHubGetsThePermissionMessageOnly() throws Exception {
        start(null);
        Sender steve = server.join("Steve");
        assertEquals(List.of("You do not have permission to use this command."),
                plain(sent(steve, "jp")));
        server.op("Steve");
        assertEquals("JP Plugins 1 installed", plain(sent(steve, "jp")).get(1));
    }

    @Test
    void tabCompletionOffersCheckAndTheJpPluginsByPrefix() throws Exception {
        start(null);
        addPlugins();
        assertEquals(List.of("JPChat"), server.getCommandMap().complete(server.getConsole(), "jp jpc"));
        assertEquals(List.of("check"), server.getCommandMap().complete(server.getConsole(), "jp C"));
        assertEquals(List.of(), server.getCommandMap().complete(server.getConsole(), "jp JPChat "));
        assertEquals(List.of(), server.getCommandMap().complete(server.join("Steve"), "jp "));
    }

    @Test
    void theLanguageComesFromTheSettingsLeftAsTheyAre() throws Exception {
        start("language: DE\n");
        assertEquals("JP-Plugins 1 installiert", type("jp").get(1));
        assertEquals("language: DE\n", Files.readString(folder.resolve("plugins/JP/config.yml")));

        folder = Files.createTempDirectory(folder, "other");
        start("language: xx\n");
        assertEquals("JP Plugins 1 installed", type("jp").get(1));
    }
}
