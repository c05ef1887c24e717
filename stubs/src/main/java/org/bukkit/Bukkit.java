package org.bukkit;

import java.io.File;

import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the Bukkit API's static entry point, not the real thing. */
public final class Bukkit {

    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
