// Stand-in for the Paper server: a player, whose messages print behind their name.
package stubs.server;

import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

public final class StandInPlayer extends Sender implements Player {

    private final StandInServer server;
    private final String name;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The registered permission's default decides; an unregistered one counts as OP. */
    @Override
    public boolean hasPermission(String permission) {
        Permission registered = server.getPluginManager().getPermission(permission);
        boolean op = server.isOp(name);
        return registered == null ? op : registered.getDefault().getValue(op);
    }

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    String prefix() {
        return "[" + name + "] ";
    }
}
