// Stand-in for the Paper server: a player, online until they leave.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    boolean isOnline();
}
