/*
 * Scans the server's latest.log for lines whose second bracketed tag contains ERROR, FATAL or
 * WARN, and writes the matches into a timestamped report under the plugin's errors folder.
 * onEnable first loads the config into fields, then resolves the log path, creates the folder,
 * registers the /errorscan command through the server's command map, and optionally schedules
 * repeating background scans. The inner command class dispatches each subcommand to a handler on
 * the plugin, and all handlers read the same config-derived fields. A reload refreshes those
 * fields for later scans, but the repeating task keeps the period read at enable.
 */
package com.dradevik.errorgetter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ErrorGetter extends JavaPlugin {

    /**
     * Assigned in onEnable and read by scanLogFile, so no scan may run before onEnable has set it.
     */
    private File serverLogFile;
    private File errorFolder;
    private FileConfiguration config;
    private boolean includeFatalErrors;
    private boolean includeWarnings;
    /**
     * Held in ticks, not seconds; a value of zero or below means no repeating scan is scheduled.
     */
    private long autoScanInterval;
    private String dateFormat;

    @Override
    public void onEnable() {
        // Create plugin folder if it doesn't exist
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Save default config
        saveDefaultConfig();

        // Load configuration
        loadConfiguration();

        // Initialize log file
        serverLogFile = new File(Bukkit.getWorldContainer().getParentFile(), "logs/latest.log");

        // Create error folder
        errorFolder = new File(getDataFolder(), "errors");
        // The folder must exist before the first report, because FileWriter opens the report file
        // without creating missing parent folders.
        if (!errorFolder.exists()) {
            errorFolder.mkdirs();
        }

        // Register command via Bukkit's CommandMap
        registerCommand();

        // Schedule auto-scan if enabled
        if (autoScanInterval > 0) {
            // Both the delay and the period are the interval, so with the default of 600 ticks the
            // first scan starts 30 seconds after enable and then repeats every 30 seconds; the
            // boolean result is discarded.
            Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                    this::scanLogFile, autoScanInterval, autoScanInterval);
        }

        getLogger().info("ErrorGetter has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("ErrorGetter has been disabled!");
    }

    private void loadConfiguration() {
        config = getConfig();
        includeFatalErrors = config.getBoolean("include-fatal-errors", true);
        includeWarnings = config.getBoolean("include-warnings", true);
        // Config gives seconds and the server runs 20 ticks per second, so the default 30 becomes
        // 600 ticks.
        autoScanInterval = config.getLong("auto-scan-interval", 30) * 20; // Convert to ticks
        dateFormat = config.getString("date-format", "yyyy-MM-dd_HH-mm-ss");
    }

    /**
     * Reads the server implementation's private commandMap field by reflection, so the command
     * needs no plugin.yml entry; any exception is logged and the plugin stays enabled without the
     * command.
     */
    private void registerCommand() {
        try {
            // Get the command map
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());

            // Create and register the command
            ErrorGetterCommand command = new ErrorGetterCommand();
            // The lower-cased plugin name is the fallback prefix, which keeps the command
            // reachable as prefix:errorscan when another plugin takes the plain label.
            commandMap.register(getName().toLowerCase(), command);

            getLogger().info("ErrorGetter command registered successfully via CommandMap!");
        } catch (Exception e) {
            getLogger().severe("Failed to register command via CommandMap: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Custom Bukkit command class
    private class ErrorGetterCommand extends BukkitCommand {

        /**
         * The name and aliases set here must match the text in sendHelpMessage, which repeats them
         * by hand.
         */
        public ErrorGetterCommand() {
            super("errorscan");
            this.setDescription("ErrorGetter main command");
            this.setUsage("/errorscan [scan|list|reload]");
            this.setAliases(Arrays.asList("escan", "errorget", "eget"));
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // Every branch returns true, so Bukkit never prints the usage string on its own; bad
            // input is answered with the plugin's own messages.
            if (args.length == 0) {
                sendHelpMessage(sender);
                return true;
            }

            // Lower-casing lets "SCAN" or "Scan" reach the same case.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "scan":
                    return handleScanCommand(sender);
                case "list":
                    return handleListCommand(sender);
                case "reload":
                    return handleReloadCommand(sender);
                default:
                    sender.sendMessage(ChatColor.RED + "Unknown subcommand: " + subCommand);
                    sender.sendMessage(ChatColor.YELLOW + "Use /errorscan for help.");
                    return true;
            }
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // Only the first argument gets suggestions, filtered by prefix and by the matching
            // permission; an empty partial matches all three, so a sender with every permission
            // sees scan, list and reload.
            if (args.length == 1) {
                List<String> completions = new ArrayList<>();
                String partial = args[0].toLowerCase();

                if ("scan".startsWith(partial) && sender.hasPermission("errorgetter.scan")) {
                    completions.add("scan");
                }
                if ("list".startsWith(partial) && sender.hasPermission("errorgetter.list")) {
                    completions.add("list");
                }
                if ("reload".startsWith(partial) && sender.hasPermission("errorgetter.reload")) {
                    completions.add("reload");
                }

                return completions;
            }

            return Collections.emptyList();
        }
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.GREEN + "======ErrorGetter - Error Compilation Tool======");
        sender.sendMessage(ChatColor.YELLOW + "/errorscan scan - Scan the latest log file for errors");
        sender.sendMessage(ChatColor.YELLOW + "/errorscan list - List all error files");
        sender.sendMessage(ChatColor.YELLOW + "/errorscan reload - Reload the configuration");
        sender.sendMessage(ChatColor.GRAY + "Aliases: /escan, /errorget, /eget");
    }

    /**
     * Permission is checked before any work; the method then returns immediately while the scan
     * continues on another thread.
     */
    private boolean handleScanCommand(CommandSender sender) {
        if (!sender.hasPermission("errorgetter.scan")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "Scanning for errors...");

        // Run the scan asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // File reading and writing run off the main thread so a large log does not stall the
            // server.
            boolean success = scanLogFile();
            // The result is sent back through a main-thread task, because the message to the
            // sender is issued from the scheduler's main thread rather than the async worker.
            Bukkit.getScheduler().runTask(this, () -> {
                if (success) {
                    sender.sendMessage(ChatColor.GREEN + "Errors have been compiled successfully!");
                } else {
                    sender.sendMessage(ChatColor.RED + "Failed to compile errors. Check the console for details.");
                }
            });
        });

        return true;
    }

    private boolean handleListCommand(CommandSender sender) {
        if (!sender.hasPermission("errorgetter.list")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        // listFiles returns null if the folder is missing or cannot be read, which the next check
        // treats like an empty folder; the listing order is not sorted.
        File[] files = errorFolder.listFiles((dir, name) -> name.endsWith(".log"));
        if (files == null || files.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "No error files found.");
            return true;
        }

        sender.sendMessage(ChatColor.GREEN + "Error files:");
        for (File file : files) {
            sender.sendMessage(ChatColor.YELLOW + "- " + file.getName());
        }

        return true;
    }

    private boolean handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("errorgetter.reload")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        // reloadConfig must come first so that getConfig inside loadConfiguration returns the
        // freshly read file rather than the cached one.
        reloadConfig();
        loadConfiguration();
        sender.sendMessage(ChatColor.GREEN + "Configuration reloaded successfully!");
        return true;
    }

    private boolean scanLogFile() {
        try {
            if (!serverLogFile.exists()) {
                getLogger().warning("Server log file not found: " + serverLogFile.getAbsolutePath());
                return false;
            }

            // For "[12:00:00] [Server thread/ERROR]: Could not load" the first bracket matches the
            // time, the second contains ERROR, and group 1 captures ": Could not load", colon
            // included.
            Pattern errorPattern = Pattern.compile("\\[.*\\]\\s*\\[.*ERROR.*\\]\\s*(.*)");
            Pattern fatalPattern = Pattern.compile("\\[.*\\]\\s*\\[.*FATAL.*\\]\\s*(.*)");
            Pattern warningPattern = Pattern.compile("\\[.*\\]\\s*\\[.*WARN.*\\]\\s*(.*)");

            List<String> errors = new ArrayList<>();

            // Read the log file
            List<String> lines = Files.readAllLines(serverLogFile.toPath());

            // The whole log is read into memory and rescanned from the start each time, so
            // repeated scans report the same lines again in each new report.
            for (String line : lines) {
                Matcher errorMatcher = errorPattern.matcher(line);
                Matcher fatalMatcher = fatalPattern.matcher(line);
                Matcher warningMatcher = warningPattern.matcher(line);

                // Checks run in a fixed order, so a line is recorded at most once; ERROR lines are
                // always kept, while FATAL and WARN depend on their config flags.
                if (errorMatcher.find()) {
                    errors.add("[ERROR] " + errorMatcher.group(1));
                } else if (includeFatalErrors && fatalMatcher.find()) {
                    errors.add("[FATAL] " + fatalMatcher.group(1));
                } else if (includeWarnings && warningMatcher.find()) {
                    errors.add("[WARNING] " + warningMatcher.group(1));
                }
            }

            // An empty result still counts as success but writes no report file.
            if (errors.isEmpty()) {
                getLogger().info("No errors found in the log file.");
                return true;
            }

            // Create error file
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // With the default pattern the name has no spaces or colons; two scans within the same
            // second produce the same name, and the later FileWriter replaces the earlier report.
            String timestamp = sdf.format(new Date());
            File errorFile = new File(errorFolder, "errors_" + timestamp + ".log");

            try (PrintWriter writer = new PrintWriter(new FileWriter(errorFile))) {
                writer.println("ErrorGetter - Error Report");
                // This header line uses Date's default text form, not the configured date format.
                writer.println("Generated: " + new Date());
                writer.println("Total Errors: " + errors.size());
                writer.println("----------------------------------------");
                writer.println();

                for (String error : errors) {
                    writer.println(error);
                }
            }

            getLogger().info("Error report generated: " + errorFile.getName());
            return true;

        } catch (IOException e) {
            // Returning false makes the scan command report failure; the repeating task ignores
            // the result, so failures there show only in the console.
            getLogger().severe("Failed to process log file: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
