/*
 * Runs the plug-in end to end in the stub server: each test writes a server log and optionally a
 * config into a temporary folder, starts the server on the compiled classes, types command lines
 * through its own sender and checks the replies and the report files under
 * plugins/ErrorGetter/errors. The sender records every message, and type waits for the scheduler
 * before returning, so work the command hands to other threads has finished by the time a test
 * asserts. The permitted flag can be flipped mid-test. stop runs after every test and shuts the
 * scheduler's threads.
 */
package com.dradevik.errorgetter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server and types its commands as a sender of the test's own. */
class ErrorGetterTest {

    /**
     * One line each of INFO, ERROR, FATAL and WARN; with the default config a scan counts three,
     * since INFO is not counted.
     */
    static final String LOG = "[12:00:00] [Server thread/INFO]: Starting\n[12:00:01] [Server thread/ERROR]: boom\n"
            + "[12:00:02] [Server thread/FATAL]: crash\n[12:00:03] [Server thread/WARN]: careful\n";
    static final String OK = "Errors have been compiled successfully!";

    @TempDir
    File dir;
    Server server;
    /**
     * Read afresh on each permission check, so a test can revoke or restore permission between
     * commands.
     */
    boolean permitted = true;
    final List<String> said = new ArrayList<>();
    final CommandSender sender = new CommandSender() {
        public void sendMessage(String message) {
            // Removes each section sign and the character after it, the colour codes that
            // ChatColor prints, so assertions compare plain text.
            said.add(message.replaceAll("\u00A7.", ""));
        }

        public boolean hasPermission(String permission) {
            return permitted;
        }
    };

    /**
     * The files are written before enable so onEnable already finds them; with a null config the
     * plug-in's own default is written instead.
     */
    void start(String log, String config) throws Exception {
        write("logs/latest.log", log);
        if (config != null) {
            write("plugins/ErrorGetter/config.yml", config);
        }
        server = new Server(dir);
        server.load(new File("target/classes"));
        server.enable();
    }

    void write(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    List<String> type(String line) throws Exception {
        said.clear();
        server.dispatch(sender, line);
        // Returns the shared list itself, so the next call clears what an earlier caller holds, as
        // the help test's said.get(4) relies on.
        server.getScheduler().await();
        return said;
    }

    File[] reports() {
        return new File(dir, "plugins/ErrorGetter/errors").listFiles();
    }

    List<String> report() throws Exception {
        // Also asserts that exactly one report file exists, so each later call reads that same
        // file.
        assertEquals(1, reports().length);
        return Files.readAllLines(reports()[0].toPath());
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void enableWritesDefaultsAndRegistersEveryName() throws Exception {
        start(LOG, null);
        // The written default must match the bundled config.yml byte for byte.
        assertEquals(Files.readString(new File("target/classes/config.yml").toPath()),
                Files.readString(new File(dir, "plugins/ErrorGetter/config.yml").toPath()));
        // dispatch strips the leading slash and CommandMap lowercases the label, so "ESCAN" and
        // the prefixed form resolve too.
        for (String label : List.of("errorscan", "ESCAN", "errorget", "eget", "/errorgetter:errorscan")) {
            assertEquals(List.of("No error files found."), type(label + " list"));
        }
    }

    @Test
    void helpAndUnknownSubcommand() throws Exception {
        start(LOG, null);
        assertEquals(5, type("errorscan").size());
        assertEquals("Aliases: /escan, /errorget, /eget", said.get(4));
        // "FOO" is echoed as "foo", so the subcommand is lowercased before it is matched.
        assertEquals(List.of("Unknown subcommand: foo", "Use /errorscan for help."), type("errorscan FOO"));
    }

    @Test
    void scanReportsErrorsFatalsAndWarnings() throws Exception {
        start(LOG, null);
        assertEquals(List.of("Scanning for errors...", OK), type("errorscan Scan"));
        List<String> report = report();
        assertEquals("Total Errors: 3", report.get(2));
        // Entries start at index 5, drop the timestamp and thread, and WARN is written as WARNING.
        assertEquals(List.of("[ERROR] : boom", "[FATAL] : crash", "[WARNING] : careful"), report.subList(5, 8));
    }

    @Test
    void scanWithNothingToReportOrNoLog() throws Exception {
        start("[12:00:00] [Server thread/INFO]: Done\n", null);
        assertEquals(OK, type("errorscan scan").get(1));
        Files.delete(new File(dir, "logs/latest.log").toPath());
        assertEquals("Failed to compile errors. Check the console for details.", type("errorscan scan").get(1));
        // Neither scan left a report: one with nothing to report and one with no log both write no
        // file.
        assertEquals(0, reports().length);
    }

    @Test
    void listNamesOnlyLogFiles() throws Exception {
        start(LOG, null);
        write("plugins/ErrorGetter/errors/errors_1.log", "");
        write("plugins/ErrorGetter/errors/notes.txt", "");
        assertEquals(List.of("Error files:", "- errors_1.log"), type("errorscan list"));
    }

    @Test
    void reloadAppliesChangedFlags() throws Exception {
        start(LOG, null);
        // The config is changed after start, so only the reload makes the two flags take effect.
        write("plugins/ErrorGetter/config.yml", "include-fatal-errors: false\ninclude-warnings: false\n");
        assertEquals(List.of("Configuration reloaded successfully!"), type("escan reload"));
        type("errorgetter:errorscan scan");
        assertEquals(List.of("Total Errors: 1", "[ERROR] : boom"), List.of(report().get(2), report().get(5)));
    }

    @Test
    void tabCompletesPermittedSubcommandsOfTheFirstArgument() throws Exception {
        start(LOG, null);
        // A trailing Tab asks for completions, joined with spaces: "s" gives scan, an empty
        // argument gives all three, and a second argument gives none.
        assertEquals(List.of("scan"), type("errorscan s\t"));
        assertEquals(List.of("scan list reload"), type("errorscan \t"));
        assertEquals(List.of(""), type("errorscan scan \t"));
        permitted = false;
        assertEquals(List.of(""), type("errorscan \t"));
    }

    @Test
    void senderWithoutPermissionIsRefused() throws Exception {
        start(LOG, null);
        permitted = false;
        // Written while reload is refused, so warnings still appear in the later scan.
        write("plugins/ErrorGetter/config.yml", "include-warnings: false\n");
        for (String sub : List.of("scan", "list", "reload")) {
            assertEquals(List.of("You don't have permission to use this command."), type("errorscan " + sub));
        }
        permitted = true;
        type("errorscan scan");
        assertTrue(report().contains("[WARNING] : careful"));
    }

    @Test
    void autoScanWritesReportsWithoutCommand() throws Exception {
        start(LOG, "auto-scan-interval: 1\n");
        // Polls for at most 50 × 100 ms, five seconds, for the timer to write a report.
        for (int i = 0; i < 50 && reports().length == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(reports().length > 0);
    }
}
