/*
 * Registers one shared /jp command, with the alias jphub, for every loaded plugin whose name
 * starts with JP and whose authors include JP. It lists those plugins with their soft-dependency
 * hooks and update status, and shows details for each one. install is the only entry point: it
 * starts bStats for known names, builds the hub once, loads the shared YAML settings, registers
 * the command and join listener, and schedules the first Modrinth check. checkUpdates fills the
 * latest map on async threads, and update, updateCount and status read that map on the main thread
 * to build MiniMessage chat lines. Every player-facing string goes through text, which picks a
 * language table from the settings.
 */
package com.jp.chat.hub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bstats.bukkit.Metrics;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The shared /jp command every JP plugin adds itself to.
 *
 * It is a hub around the plugins, checked against the installed ones live:
 * it lists them, shows what each one hooks into, links each plugin's docs,
 * notices the ones that are disabled, and looks on Modrinth for updates.
 *
 * Paste the loader in each plugin's onEnable(), like this:
 *
 *   com.jp.chat.hub.JPHub.install(this);
 *
 * The first plugin to do it shares /jp and the config with the rest.
 */
public final class JPHub extends Command implements Listener {

    /**
     * Shared parser; its escapeTags is applied to plugin-supplied strings such as versions,
     * descriptions and typed names so they are not read as formatting tags.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000). It is only compared against
     * checkedAt in onJoin; no repeating timer uses it.
     */
    private static final long CHECK_EVERY_MS = 6 * 60 * 60 * 1000L;
    /**
     * Compared case-insensitively in ours against the username of each project member.
     */
    private static final String MODRINTH_ACCOUNT = "JPPlugins";
    private static final String DISCORD = "https://discord.example/invite";
    private static final String WEBSITE = "https://plugins.example";

    /** bStats plugin id for each plugin, to track how many servers run it. */
    private static final Map<String, Integer> BSTATS = Map.of(
            "JPAuth", 35333,
            "JPChat", 35334,
            "JPEconomy", 35335,
            "JPTab", 35336,
            "JPTeleport", 35337);

    /**
     * The plugin that won the install race; its scheduler and logger carry every task and log line
     * of the hub, so the join listener and tasks belong to it.
     */
    private final JavaPlugin owner;
    /**
     * Loaded once in install and never reloaded; every read passes a fallback for keys the file
     * lacks.
     */
    private final YamlConfiguration settings;
    /** Newest Modrinth version per plugin name, empty when none was found. */
    private final Map<String, String> latest = new ConcurrentHashMap<>();
    /**
     * Stays 0 until the first check finishes, so the first eligible join always finds a check due.
     * It is volatile because the async check writes it and the main thread reads it.
     */
    private volatile long checkedAt;

    /**
     * Private so that install is the only way a hub is built and registered.
     */
    private JPHub(JavaPlugin owner, YamlConfiguration settings) {
        // Name "jp", description, usage string and the single alias "jphub".
        super("jp", "Shows the installed JP plugins", "/jp [plugin|check]",
                List.of("jphub"));
        this.owner = owner;
        this.settings = settings;
        // execute relies on this through testPermission, and install registers the node with an
        // operator-only default.
        setPermission("jp.hub");
    }

    /**
     * Every JP plugin calls this. Each call starts bStats for its own plugin, but only the first
     * call builds and registers the hub.
     */
    public static void install(JavaPlugin plugin) {
        Integer id = BSTATS.get(plugin.getName());
        // Plugins whose name is not a key in BSTATS get no metrics.
        if (id != null) {
            // Throwable is caught so that a metrics failure, even a linkage error, never stops the
            // command from being registered below.
            try {
                new Metrics(plugin, id);
            } catch (Throwable error) {
                plugin.getLogger().warning("Could not start bStats: " + error);
            }
        }

        try {
            // Matching the simple class name rather than using instanceof recognises a hub from
            // any plugin's copy of this class, whatever class loader loaded it.
            Command existing = Bukkit.getCommandMap().getCommand("jp");
            if (existing != null
                    && existing.getClass().getSimpleName().equals("JPHub")) {
                // Later plugins stop here, so only the first plugin's settings, listener and
                // scheduled check exist.
                return;
            }

            // Bukkit's addPermission throws when a permission of that name already exists, so it
            // is only added when missing.
            if (Bukkit.getPluginManager().getPermission("jp.hub") == null) {
                Bukkit.getPluginManager().addPermission(new Permission("jp.hub",
                        "Use /jp", PermissionDefault.OP));
            }

            // The settings are loaded only for the plugin that builds the hub.
            JPHub hub = new JPHub(plugin, loadSettings(plugin));
            // The fallback prefix "jp" also makes the command reachable as /jp:jp.
            Bukkit.getCommandMap().register("jp", hub);
            Bukkit.getPluginManager().registerEvents(hub, plugin);
            // When update-check is false, no check starts here, and onJoin never starts one
            // either; only /jp check fills the map then.
            if (hub.updateCheck()) {
                // Runs off the main thread because checkUpdates makes blocking HTTP calls; 200
                // ticks is 10 seconds at the normal 20 ticks per second.
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, hub::checkUpdates, 200L);
            }
        } catch (Throwable error) {
            // Any failure, including from the command map lookup, is only logged, so the calling
            // plugin still finishes enabling.
            plugin.getLogger().warning("Could not set up /jp: " + error);
        }
    }

    /**
     * The shared config, which every plugin in the family reads. It is written
     * with its defaults when the file does not exist yet.
     */
    private static YamlConfiguration loadSettings(JavaPlugin plugin) {
        // The file sits in a JP folder beside the caller's own data folder, for example
        // plugins/JP/config.yml when the data folder is plugins/JPChat, so every plugin in the
        // family resolves the same path.
        File file =
                new File(plugin.getDataFolder().getParentFile(), "JP" + File.separator + "config.yml");
        // Bukkit returns an empty configuration when the file is missing, which is why the
        // existence check below still works.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Defaults are written only for a new file. An existing file with missing keys is left as
        // it is and relies on the fallbacks given to getBoolean and getString.
        if (!file.exists()) {
            config.options().setHeader(List.of(
                    "Shared settings for all JP plugins (/jp).",
                    "update-check: look for new versions on Modrinth every 6 hours.",
                    "notify-ops: tell players with jp.hub about new versions when they join.",
                    "language: en, es, pt, fr or de.",
                    "modrinth-projects: the Modrinth project (id or slug) to check for a plugin, for example JPAuth: jpauth.",
                    "  Only needed if a plugin's project is not named like the plugin."));
            config.set("update-check", true);
            config.set("notify-ops", true);
            config.set("language", "en");
            // An empty section is created so the saved file shows where per-plugin project
            // overrides go.
            config.createSection("modrinth-projects");
            try {
                // The result of mkdirs is ignored; if the folder cannot be made, save fails and is
                // logged below.
                file.getParentFile().mkdirs();
                config.save(file);
            } catch (IOException error) {
                // On a write failure the in-memory defaults are still returned, so the hub keeps
                // working for this run.
                plugin.getLogger()
                        .warning("Could not write " + file + ": " + error.getMessage());
            }
        }
        return config;
    }

    private boolean updateCheck() {
        // A missing key counts as enabled.
        return settings.getBoolean("update-check", true);
    }

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------

    /** A JP plugin declares itself as JP-made, by name and author. */
    private static boolean isJp(Plugin plugin) {
        // Both tests must pass: the name prefix and an author entry equal to "JP". Other authors
        // listed beside it do not matter.
        return plugin.getName().startsWith("JP")
                && plugin.getPluginMeta().getAuthors().contains("JP");
    }

    private static List<Plugin> jpPlugins() {
        List<Plugin> found = new ArrayList<>();
        // getPlugins includes disabled plugins, so list can show them with a red marker.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (isJp(plugin)) {
                found.add(plugin);
            }
        }
        // Sorting by lowercase name with the ROOT locale gives the same order on every server
        // locale; list and tab completion both use this order.
        found.sort(Comparator.comparing(plugin -> plugin.getName().toLowerCase(Locale.ROOT)));
        return found;
    }

    /** The plugins a plugin hooks into when it finds them. */
    private static List<String> hooks(Plugin plugin) {
        // The soft dependencies from the plugin's metadata are taken as its hooks.
        return plugin.getPluginMeta().getPluginSoftDependencies();
    }

    private static boolean hooked(String name) {
        Plugin other = Bukkit.getPluginManager().getPlugin(name);
        // A hook counts only when the plugin is both loaded and enabled.
        return other != null && other.isEnabled();
    }

    // ------------------------------------------------------------------
    // Modrinth updates
    // ------------------------------------------------------------------

    private void checkUpdates() {
        // Runs on an async thread and makes up to two blocking requests per plugin, one after
        // another, each with 5-second timeouts.
        for (Plugin plugin : jpPlugins()) {
            // A project can be pinned per plugin if it is not named like the plugin.
            String pinned = settings.getString("modrinth-projects." + plugin.getName(), "");
            // A pinned project is queried directly, without the membership check that guessed
            // slugs go through.
            if (pinned != null && !pinned.isBlank()) {
                latest.put(plugin.getName(), newestOnModrinth(pinned.trim(), plugin.getName()));
                continue;
            }
            // Without a pin the slug is the lowercased name, for example JPChat becomes jpchat.
            String slug = plugin.getName().toLowerCase(Locale.ROOT);
            boolean ours = ours(slug, plugin.getName());
            // When the account is not a member, "" is stored. update treats that as nothing found,
            // and status shows "missing" rather than "unknown".
            latest.put(plugin.getName(), ours ? newestOnModrinth(slug, plugin.getName()) : "");
        }
        // Stamped only after every plugin is done, so onJoin sees the previous time until the
        // whole loop finishes.
        checkedAt = System.currentTimeMillis();

        // Logged once per check, through the first plugin's logger.
        int updates = updateCount();
        if (updates > 0) {
            owner.getLogger().info(updates + " JP plugin update(s) on Modrinth. Type /jp to see them.");
        }
    }

    /**
     * Returns the body only for HTTP 200. Any other status or any exception, such as a timeout or
     * a malformed path, gives null. name only goes into the User-Agent.
     */
    private static String get(String path, String name) {
        HttpURLConnection connection = null;
        try {
            // URI.create throws for paths with characters such as spaces, for example a badly
            // pinned project; the catch below turns that into null.
            URI uri = URI.create(System.getProperty("jp.modrinth.api", "https://api.modrinth.com/v2/") + path);
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Identifies the request by the plugin's name.
            connection.setRequestProperty("User-Agent", "JP-plugins/" + name + " (update check)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception error) {
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether the JP account is among the members of the Modrinth project. */
    private static boolean ours(String project, String name) {
        // The members endpoint returns an array whose entries each carry a nested user object.
        String body = get("project/" + project + "/members", name);
        if (body == null) {
            return false;
        }
        try {
            // A body that is not an array, or entries without a username, throw here and are
            // treated as not ours.
            for (var element : JsonParser.parseString(body).getAsJsonArray()) {
                var user = element.getAsJsonObject().getAsJsonObject("user");
                // A missing username gives a null and an exception, which the catch below turns
                // into false.
                if (user != null && MODRINTH_ACCOUNT.equalsIgnoreCase(user.get("username").getAsString())) {
                    return true;
                }
            }
        } catch (Exception error) {
            return false;
        }
        return false;
    }

    /**
     * The newest release of the project. When any version targets a Paper-like
     * loader, only such versions are considered.
     */
    private String newestOnModrinth(String project, String name) {
        // "" means the request failed, parsing failed, or no release matched; callers store it as
        // the result either way.
        String body = get("project/" + project + "/version", name);
        if (body == null) {
            return "";
        }
        try {
            var versions = JsonParser.parseString(body).getAsJsonArray();

            // Only filter to Paper builds when at least one version is for Paper.
            boolean anyForPaper = false;
            for (var element : versions) {
                anyForPaper |= forPaper(element.getAsJsonObject());
            }

            String newest = "";
            for (var element : versions) {
                JsonObject version = element.getAsJsonObject();
                // Only "release" versions count, so betas and alphas are never offered. A version
                // without this field throws, and the whole result becomes "".
                if (!"release".equals(version.get("version_type").getAsString())) {
                    continue;
                }
                if (anyForPaper && !forPaper(version)) {
                    continue;
                }
                String number = version.get("version_number").getAsString();
                // The newest is chosen by compare and not by the order of the response. For equal
                // numbers the first one seen is kept; for example 2.10 beats 2.9 because 10 > 9.
                if (newest.isEmpty() || compare(number, newest) > 0) {
                    newest = number;
                }
            }
            return newest;
        } catch (Exception error) {
            return "";
        }
    }

    private static boolean forPaper(JsonObject version) {
        // A version without a loaders array never counts as a Paper build.
        if (!version.has("loaders")) {
            return false;
        }
        for (var loader : version.getAsJsonArray("loaders")) {
            // The match is exact and case-sensitive.
            if (List.of("paper", "purpur", "folia", "spigot", "bukkit")
                    .contains(loader.getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a negative, zero or positive int like a Comparator. Everything except digits and
     * dots is stripped first, so "v2.1.0-beta" becomes the parts 2, 1, 0.
     */
    private static int compare(String first, String second) {
        String[] left = first.replaceAll("[^0-9.]", "").split("\\.");
        String[] right = second.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // Missing or empty parts count as 0, so "2.1" equals "2.1.0" and an empty string
            // equals "0".
            int a = i < left.length && !left[i].isEmpty() ? Integer.parseInt(left[i]) : 0;
            int b = i < right.length && !right[i].isEmpty() ? Integer.parseInt(right[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------

    /** null when unchecked or nothing was found on Modrinth, "" when current, the new version otherwise. */
    private String update(Plugin plugin) {
        // No entry means no check has run yet, and "" means the check found nothing; both return
        // null here.
        String found = latest.get(plugin.getName());
        if (found == null || found.isEmpty()) {
            return null;
        }
        // Example: found 1.4.0 against an installed 1.3.2 returns "1.4.0"; an installed 1.4 or 1.5
        // returns "".
        return compare(found, plugin.getPluginMeta().getVersion()) > 0 ? found : "";
    }

    private int updateCount() {
        int count = 0;
        // Walks the current plugin list, so map entries for plugins no longer loaded are never
        // counted.
        for (Plugin plugin : jpPlugins()) {
            String version = update(plugin);
            if (version != null && !version.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Both notify-ops and the jp.hub permission are needed for any join action.
        if (!settings.getBoolean("notify-ops", true)
                || !player.hasPermission("jp.hub")) {
            return;
        }
        // When a check is due, including the very first one while checkedAt is 0, it starts in the
        // background and this join gets no message; the count shows on a later join.
        if (updateCheck() && System.currentTimeMillis() - checkedAt > CHECK_EVERY_MS) {
            Bukkit.getScheduler().runTaskAsynchronously(owner, this::checkUpdates);
            return;
        }
        // Counted on the main thread from whatever the map holds now; it is 0 if update checks
        // never ran.
        int updates = updateCount();
        if (updates > 0) {
            // Sent 60 ticks, or 3 seconds, later. The isOnline test covers a player who left in
            // the meantime.
            Bukkit.getScheduler().runTaskLater(owner, () -> {
                if (player.isOnline()) {
                    player.sendMessage(MM.deserialize(text("join").replace("{count}", String.valueOf(updates)))
                            .clickEvent(ClickEvent.runCommand("/jp")));
                }
            }, 60L);
        }
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // testPermission already tells the sender they lack permission; returning true keeps
        // Bukkit from also printing the usage.
        if (!testPermission(sender)) {
            return true;
        }
        // "check" is matched case-insensitively and runs even when update-check is false in the
        // config.
        if (args.length > 0 && args[0].equalsIgnoreCase("check")) {
            sender.sendMessage(MM.deserialize(text("checking")));
            // HTTP runs off the main thread. The reply is scheduled back onto the main thread with
            // runTask, so it reads the map only after the check has finished.
            Bukkit.getScheduler().runTaskAsynchronously(owner, () -> {
                checkUpdates();
                Bukkit.getScheduler().runTask(owner, () -> sender.sendMessage(MM
                        .deserialize(text("checked").replace("{count}", String.valueOf(updateCount())))));
            });
            return true;
        }
        // Any other first argument is taken as a plugin name; extra arguments are ignored.
        if (args.length > 0) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(args[0]);
            // A loaded plugin that is not JP-made gets the same reply as one that does not exist.
            if (plugin == null || !isJp(plugin)) {
                sender.sendMessage(MM.deserialize(
                        text("not-found").replace("{name}", MM.escapeTags(args[0]))));
                return true;
            }
            details(sender, plugin);
            return true;
        }
        // With no arguments, the overview list is shown.
        list(sender);
        return true;
    }

    private void list(CommandSender sender) {
        List<Plugin> plugins = jpPlugins();
        // A blank line separates the list from earlier chat.
        sender.sendMessage(Component.empty());
        sender.sendMessage(MM.deserialize(
                text("title").replace("{count}", String.valueOf(plugins.size()))));

        for (Plugin plugin : plugins) {
            List<String> wanted = hooks(plugin);
            // Counts the hooks that are enabled; for example, a plugin soft-depending on A and B
            // with only A enabled shows hooks 1/2.
            long on = wanted.stream().filter(JPHub::hooked).count();
            // A green dot marks an enabled plugin and a red one a disabled plugin. The version is
            // escaped, while the name goes in as it is.
            String line = (plugin.isEnabled() ? "<#7ED957>●" : "<#FF5F6D>●") + " <white>"
                    + plugin.getName() + " <gray>"
                    + MM.escapeTags(plugin.getPluginMeta().getVersion()) + " <dark_gray>· <gray>"
                    + (wanted.isEmpty()
                            ? text("no-hooks")
                            : text("hooks")
                                    .replace("{on}", String.valueOf(on))
                                    .replace("{total}", String.valueOf(wanted.size())))
                    + " <dark_gray>· " + status(plugin);

            // The whole line is clickable and runs /jp <Name>, which execute sends to details.
            sender.sendMessage(MM.deserialize(" " + line)
                    .hoverEvent(HoverEvent.showText(MM.deserialize(text("click"))))
                    .clickEvent(ClickEvent.runCommand("/jp " + plugin.getName())));
        }

        sender.sendMessage(MM.deserialize(text("footer")));
        sender.sendMessage(MM.deserialize(text("discord")
                        .replace("{link}", DISCORD.substring("https://".length())))
                .hoverEvent(HoverEvent.showText(MM.deserialize(text("discord-hover"))))
                .clickEvent(ClickEvent.openUrl(DISCORD)));
        sender.sendMessage(MM.deserialize(text("website")
                        .replace("{link}", WEBSITE.substring("https://".length())))
                .hoverEvent(HoverEvent.showText(MM.deserialize(text("website-hover"))))
                .clickEvent(ClickEvent.openUrl(WEBSITE)));
    }

    private String status(Plugin plugin) {
        // Checked first, so a disabled plugin never shows update information.
        if (!plugin.isEnabled()) {
            return "<#FF5F6D>" + text("disabled");
        }
        String version = update(plugin);
        if (version == null) {
            // "missing" means a check ran and found nothing usable; "unknown" means no entry
            // exists for this plugin yet.
            return "<dark_gray>" + text(latest.containsKey(plugin.getName()) ? "missing" : "unknown");
        }
        // "" means the installed version is current or newer; anything else is the newer version
        // number.
        return version.isEmpty()
                ? "<#7ED957>" + text("current")
                : "<#FFD27F>" + text("update").replace("{version}", MM.escapeTags(version));
    }

    private void details(CommandSender sender, Plugin plugin) {
        sender.sendMessage(Component.empty());
        sender.sendMessage(MM.deserialize("<gradient:#00C6FF:#0072FF><bold>" + plugin.getName()
                + "</bold></gradient> <gray>" + MM.escapeTags(plugin.getPluginMeta().getVersion())
                + " <dark_gray>· " + status(plugin)));

        // A blank description prints no line.
        String description = plugin.getPluginMeta().getDescription();
        if (description != null && !description.isBlank()) {
            sender.sendMessage(MM.deserialize(" <gray>" + MM.escapeTags(description)));
        }

        List<String> wanted = hooks(plugin);
        // Each hook is marked ✔ when it is loaded and enabled, or ✘ otherwise, and "none" is shown
        // when the plugin declares no hooks.
        StringBuilder line = new StringBuilder(" <white>" + text("hooks-title") + " ");
        if (wanted.isEmpty()) {
            line.append("<gray>").append(text("none"));
        }
        for (String hook : wanted) {
            line.append(hooked(hook) ? "<#7ED957>✔ " : "<#FF5F6D>✘ ").append("<gray>")
                    .append(MM.escapeTags(hook)).append("  ");
        }
        sender.sendMessage(MM.deserialize(line.toString()));

        List<String> commands = new ArrayList<>();
        // Command names come from the plugin's description file and are only read for JavaPlugin
        // instances; other plugins show no commands line.
        if (plugin instanceof JavaPlugin javaPlugin) {
            javaPlugin.getDescription().getCommands().keySet().forEach(name -> commands.add("/" + name));
        }
        if (!commands.isEmpty()) {
            sender.sendMessage(MM.deserialize(" <white>" + text("commands") + " <gray>"
                    + MM.escapeTags(String.join(", ", commands))));
        }

        // The docs path is /plugins/ plus the lowercased name under WEBSITE, for example
        // /plugins/jptab for JPTab.
        String docs = WEBSITE + "/plugins/" + plugin.getName().toLowerCase(Locale.ROOT);
        sender.sendMessage(MM.deserialize(" <white>" + text("docs") + " <#19C8FF><u>"
                        + docs.substring("https://".length()) + "</u>")
                .hoverEvent(HoverEvent.showText(MM.deserialize(text("website-hover"))))
                .clickEvent(ClickEvent.openUrl(docs)));

        // Clicking the back line runs /jp and returns to the list.
        sender.sendMessage(MM.deserialize(" <dark_gray>" + text("back"))
                .clickEvent(ClickEvent.runCommand("/jp")));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Completes only the first argument, and only for senders with jp.hub; everyone else gets
        // an empty list.
        if (args.length == 1 && sender.hasPermission("jp.hub")) {
            List<String> options = new ArrayList<>();
            options.add("check");
            jpPlugins().forEach(plugin -> options.add(plugin.getName()));
            String start = args[0].toLowerCase(Locale.ROOT);
            // The prefix filter ignores case: "jpc" keeps JPChat but drops check, and "c" keeps
            // only check.
            options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(start));
            return options;
        }
        return List.of();
    }

    // ------------------------------------------------------------------
    // Language
    // ------------------------------------------------------------------

    private static final Map<String, Map<String, String>> TEXTS = Map.of(
        "en", Map.ofEntries(
            Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>JP Plugins</bold></gradient> <gray>{count} installed"),
            Map.entry("hooks", "hooks {on}/{total}"),
            Map.entry("no-hooks", "no hooks"),
            Map.entry("current", "up to date"),
            Map.entry("update", "update {version} out"),
            Map.entry("unknown", "not checked"),
            Map.entry("missing", "no version on Modrinth"),
            Map.entry("disabled", "disabled"),
            Map.entry("click", "<gray>Click for details"),
            Map.entry("footer", "<dark_gray>Click a plugin for details · /jp check looks for updates"),
            Map.entry("discord", "<gray>Help, bugs and ideas: <#5865F2><u>{link}</u>"),
            Map.entry("discord-hover", "<gray>Click to open the JP Plugins Discord"),
            Map.entry("website", "<gray>Docs and guides: <#19C8FF><u>{link}</u>"),
            Map.entry("website-hover", "<gray>Click to open the JP Plugins website"),
            Map.entry("docs", "Docs:"),
            Map.entry("hooks-title", "Optional hooks:"),
            Map.entry("none", "none"),
            Map.entry("commands", "Commands:"),
            Map.entry("back", "« Back to the list"),
            Map.entry("checking", "<gray>Checking Modrinth for updates..."),
            Map.entry("checked", "<gray>Done: <white>{count}</white> update(s) out."),
            Map.entry("not-found", "<#FF5F6D>✘ <gray>No JP plugin is called <white>{name}</white>."),
            Map.entry("join", "<#FFD27F>➜ <gray>{count} JP plugin update(s) out. <white>Type /jp</white> to see them.")
        ),
        "es", Map.ofEntries(
            Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>Plugins JP</bold></gradient> <gray>{count} instalados"),
            Map.entry("hooks", "conexiones {on}/{total}"),
            Map.entry("no-hooks", "sin conexiones"),
            Map.entry("current", "al día"),
            Map.entry("update", "nueva versión {version}"),
            Map.entry("unknown", "sin comprobar"),
            Map.entry("missing", "sin versión en Modrinth"),
            Map.entry("disabled", "desactivado"),
            Map.entry("click", "<gray>Haz clic para ver detalles"),
            Map.entry("footer", "<dark_gray>Haz clic en un plugin para ver detalles · /jp check busca actualizaciones"),
            Map.entry("discord", "<gray>Ayuda, errores e ideas: <#5865F2><u>{link}</u>"),
            Map.entry("discord-hover", "<gray>Haz clic para abrir el Discord de JP Plugins"),
            Map.entry("website", "<gray>Documentación y guías: <#19C8FF><u>{link}</u>"),
            Map.entry("website-hover", "<gray>Haz clic para abrir la web de JP Plugins"),
            Map.entry("docs", "Documentación:"),
            Map.entry("hooks-title", "Conexiones opcionales:"),
            Map.entry("none", "ninguna"),
            Map.entry("commands", "Comandos:"),
            Map.entry("back", "« Volver a la lista"),
            Map.entry("checking", "<gray>Buscando actualizaciones en Modrinth..."),
            Map.entry("checked", "<gray>Listo: <white>{count}</white> actualización(es) disponible(s)."),
            Map.entry("not-found", "<#FF5F6D>✘ <gray>No hay ningún plugin JP llamado <white>{name}</white>."),
            Map.entry("join", "<#FFD27F>➜ <gray>Hay {count} actualización(es) de plugins JP. <white>Escribe /jp</white> para verlas.")
        ),
        "pt", Map.ofEntries(
            Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>Plugins JP</bold></gradient> <gray>{count} instalados"),
            Map.entry("hooks", "conexões {on}/{total}"),
            Map.entry("no-hooks", "sem conexões"),
            Map.entry("current", "atualizado"),
            Map.entry("update", "nova versão {version}"),
            Map.entry("unknown", "não verificado"),
            Map.entry("missing", "sem versão no Modrinth"),
            Map.entry("disabled", "desativado"),
            Map.entry("click", "<gray>Clique para ver detalhes"),
            Map.entry("footer", "<dark_gray>Clique num plugin para ver detalhes · /jp check procura atualizações"),
            Map.entry("discord", "<gray>Ajuda, bugs e ideias: <#5865F2><u>{link}</u>"),
            Map.entry("discord-hover", "<gray>Clique para abrir o Discord do JP Plugins"),
            Map.entry("website", "<gray>Documentação e guias: <#19C8FF><u>{link}</u>"),
            Map.entry("website-hover", "<gray>Clique para abrir o site do JP Plugins"),
            Map.entry("docs", "Documentação:"),
            Map.entry("hooks-title", "Conexões opcionais:"),
            Map.entry("none", "nenhuma"),
            Map.entry("commands", "Comandos:"),
            Map.entry("back", "« Voltar à lista"),
            Map.entry("checking", "<gray>Procurando atualizações no Modrinth..."),
            Map.entry("checked", "<gray>Pronto: <white>{count}</white> atualização(ões) disponível(is)."),
            Map.entry("not-found", "<#FF5F6D>✘ <gray>Nenhum plugin JP se chama <white>{name}</white>."),
            Map.entry("join", "<#FFD27F>➜ <gray>Há {count} atualização(ões) de plugins JP. <white>Digite /jp</white> para ver.")
        ),
        "fr", Map.ofEntries(
            Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>Plugins JP</bold></gradient> <gray>{count} installés"),
            Map.entry("hooks", "liaisons {on}/{total}"),
            Map.entry("no-hooks", "aucune liaison"),
            Map.entry("current", "à jour"),
            Map.entry("update", "version {version} disponible"),
            Map.entry("unknown", "non vérifié"),
            Map.entry("missing", "aucune version sur Modrinth"),
            Map.entry("disabled", "désactivé"),
            Map.entry("click", "<gray>Cliquez pour les détails"),
            Map.entry("footer", "<dark_gray>Cliquez sur un plugin pour les détails · /jp check cherche les mises à jour"),
            Map.entry("discord", "<gray>Aide, bugs et idées : <#5865F2><u>{link}</u>"),
            Map.entry("discord-hover", "<gray>Cliquez pour ouvrir le Discord de JP Plugins"),
            Map.entry("website", "<gray>Documentation et guides : <#19C8FF><u>{link}</u>"),
            Map.entry("website-hover", "<gray>Cliquez pour ouvrir le site de JP Plugins"),
            Map.entry("docs", "Documentation :"),
            Map.entry("hooks-title", "Liaisons facultatives :"),
            Map.entry("none", "aucune"),
            Map.entry("commands", "Commandes :"),
            Map.entry("back", "« Retour à la liste"),
            Map.entry("checking", "<gray>Recherche de mises à jour sur Modrinth..."),
            Map.entry("checked", "<gray>Terminé : <white>{count}</white> mise(s) à jour disponible(s)."),
            Map.entry("not-found", "<#FF5F6D>✘ <gray>Aucun plugin JP ne s'appelle <white>{name}</white>."),
            Map.entry("join", "<#FFD27F>➜ <gray>{count} mise(s) à jour de plugins JP disponible(s). <white>Tapez /jp</white> pour les voir.")
        ),
        "de", Map.ofEntries(
            Map.entry("title", "<gradient:#00C6FF:#0072FF><bold>JP-Plugins</bold></gradient> <gray>{count} installiert"),
            Map.entry("hooks", "Verbindungen {on}/{total}"),
            Map.entry("no-hooks", "keine Verbindungen"),
            Map.entry("current", "aktuell"),
            Map.entry("update", "Version {version} verfügbar"),
            Map.entry("unknown", "nicht geprüft"),
            Map.entry("missing", "keine Version auf Modrinth"),
            Map.entry("disabled", "deaktiviert"),
            Map.entry("click", "<gray>Klicken für Details"),
            Map.entry("footer", "<dark_gray>Klick auf ein Plugin für Details · /jp check sucht nach Updates"),
            Map.entry("discord", "<gray>Hilfe, Fehler und Ideen: <#5865F2><u>{link}</u>"),
            Map.entry("discord-hover", "<gray>Klicken, um den JP Plugins Discord zu öffnen"),
            Map.entry("website", "<gray>Anleitungen und Doku: <#19C8FF><u>{link}</u>"),
            Map.entry("website-hover", "<gray>Klicken, um die JP Plugins Website zu öffnen"),
            Map.entry("docs", "Doku:"),
            Map.entry("hooks-title", "Optionale Verbindungen:"),
            Map.entry("none", "keine"),
            Map.entry("commands", "Befehle:"),
            Map.entry("back", "« Zurück zur Liste"),
            Map.entry("checking", "<gray>Suche auf Modrinth nach Updates..."),
            Map.entry("checked", "<gray>Fertig: <white>{count}</white> Update(s) verfügbar."),
            Map.entry("not-found", "<#FF5F6D>✘ <gray>Kein JP-Plugin heißt <white>{name}</white>."),
            Map.entry("join", "<#FFD27F>➜ <gray>{count} Update(s) für JP-Plugins verfügbar. <white>Tippe /jp</white>, um sie zu sehen.")
        )
    );

    /**
     * The configured code is lowercased, so "EN" works. An unknown code falls back to the English
     * table, and a key missing from a table falls back to its English entry, so every key passed
     * in must exist in the English table.
     */
    private String text(String key) {
        String code = settings.getString("language", "en").toLowerCase(Locale.ROOT);
        Map<String, String> language = TEXTS.getOrDefault(code, TEXTS.get("en"));
        return language.getOrDefault(key, TEXTS.get("en").get(key));
    }
}
