package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for a Bukkit game server, not the real thing: it loads plug-ins by their plugin.yml,
 * runs their scheduler and runs command lines typed at its console.
 */
public class Server {

    private final File folder;
    // Plug-ins read this field by reflection, under this name.
    private final CommandMap commandMap = new CommandMap();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Plugin> plugins = new ArrayList<>();

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** The worlds lie in the server's folder itself, as "folder/.". */
    public File getWorldContainer() {
        return new File(folder, ".");
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Loads the plug-in in a jar or a classes folder by its plugin.yml (name, main). */
    public void load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        FileConfiguration description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new FileConfiguration(in);
        }
        String name = description.getString("name", null);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugins.add(plugin);
    }

    public void enable() throws InterruptedException {
        scheduler.runTask(null, () -> plugins.forEach(Plugin::onEnable));
        scheduler.await();
    }

    /** Disables the plug-ins, lets queued tasks finish and stops the scheduler. */
    public void stop() throws InterruptedException {
        scheduler.await();
        scheduler.runTask(null, () -> plugins.forEach(Plugin::onDisable));
        scheduler.await();
        scheduler.shutdown();
    }

    /**
     * Runs a command line on the main thread; a leading "/" is optional. A line that ends in a Tab
     * sends the sender the completions instead, separated by spaces.
     */
    public void dispatch(CommandSender sender, String line) {
        scheduler.runTask(null, () -> {
            String[] words = line.replaceFirst("^/", "").replace("\t", "").split(" ", -1);
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            Command command = commandMap.getCommand(words[0]);
            if (command == null) {
                sender.sendMessage("Unknown command: " + words[0]);
            } else if (line.endsWith("\t")) {
                sender.sendMessage(String.join(" ", command.tabComplete(sender, words[0], args)));
            } else {
                command.execute(sender, words[0], args);
            }
        });
    }

    /** Starts a server in the working folder with the jars in its plugins/, then reads the console. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server(new File("").getAbsoluteFile());
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        server.enable();
        CommandSender console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                System.out.println(message.replaceAll("\u00A7.", ""));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().matches("/?stop");) {
            if (!line.isBlank()) {
                server.dispatch(console, line);
            }
        }
        server.stop();
    }
}
