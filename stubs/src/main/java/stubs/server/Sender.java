// Stand-in for the Paper server: the console, which has every permission. It prints what it is sent
// as plain text and keeps it for the tests.
package stubs.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public class Sender implements CommandSender {

    private final List<Component> received = new CopyOnWriteArrayList<>();

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        received.add(message);
        System.out.println(prefix() + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Every message sent so far, oldest first. */
    public List<Component> received() {
        return received;
    }

    String prefix() {
        return "";
    }
}
