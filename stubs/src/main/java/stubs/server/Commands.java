// Stand-in for the Paper server: its command map, which runs a typed line as its command.
package stubs.server;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public final class Commands implements CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** prefix:name always; the name and aliases unless another command holds them already. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        known.put(fallbackPrefix + ":" + command.getName(), command);
        command.getAliases().forEach(alias -> known.putIfAbsent(alias, command));
        return known.putIfAbsent(command.getName(), command) == null;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a line such as "/jp JPChat" as the sender, with or without the leading /. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" +");
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the command offers for the last word of a partly typed line, such as "jp jpc". */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
