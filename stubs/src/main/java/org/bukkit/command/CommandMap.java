package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Bukkit API's command map, not the real thing. */
public class CommandMap {

    private final Map<String, Command> commands = new HashMap<>();

    /** Makes the command known by its name, its aliases and "fallbackPrefix:name". */
    public void register(String fallbackPrefix, Command command) {
        commands.put(command.getName(), command);
        commands.put(fallbackPrefix + ":" + command.getName(), command);
        command.getAliases().forEach(alias -> commands.put(alias, command));
    }

    public Command getCommand(String label) {
        return commands.get(label.toLowerCase());
    }
}
