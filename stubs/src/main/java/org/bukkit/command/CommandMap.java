// Stand-in for the Paper server: the server's commands, by name, alias and prefix:name.
package org.bukkit.command;

public interface CommandMap {

    /** Registers the command under its name, its aliases and fallbackPrefix:name. */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);
}
