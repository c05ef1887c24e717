package org.bukkit.command.defaults;

import org.bukkit.command.Command;

/** Stand-in for the Bukkit API's base of server-side commands, not the real thing. */
public abstract class BukkitCommand extends Command {

    protected BukkitCommand(String name) {
        super(name);
    }
}
