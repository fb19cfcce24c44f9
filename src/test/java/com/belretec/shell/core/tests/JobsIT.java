/*
 * Integration tests that drive one command server process through one client, one test per job of
 * the server: execution context, error texts, help, listings, logging, preferences and the example
 * client. The server and client are shared by every test, so tests that read the client's
 * collected progress, echo or timing lists clear them first, and no test may stop the server. Most
 * tests send a command line and compare the reply's result, error, message or map with exact
 * expected text.
 */
package com.belretec.shell.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test per job, against one server started as the README starts it.
 */
class JobsIT {

    /**
     * Shared by all tests of the class; created once before them and closed after them.
     */
    static Server server;
    static Client client;

    @BeforeAll
    static void start() throws Exception {
        // Turns on timing output in the server, so that timing lines reach the client for the
        // progress test.
        server = Server.start(List.of("WIND_WRTOOL_PRINT_TIMING=true"));
        client = server.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
    }

    @Test
    void runsCommandLineWithItsExecutionContext() throws Exception {
        Path cwd = Files.createTempDirectory("cwd");
        // The context map carries the working directory, and the relative file name is resolved
        // against it, so the export must appear inside the temp directory. Waits up to 60 seconds.
        Client.Reply reply = client.send(Map.of("cwd", cwd.toString()), "export-preferences", "out.epf").get(60, TimeUnit.SECONDS);
        assertNull(reply.error);
        assertTrue(Files.isRegularFile(cwd.resolve("out.epf")));
    }

    @Test
    void reportsErrorsOfCommandLines() throws Exception {
        // An empty line, an unknown name, an unknown command in a known group, a group with no
        // command after it, and a command that replies with an error each give their own fixed
        // message.
        assertEquals("command missing", client.run().message());
        assertEquals("Command not found: nosuch\nFor help on a command or command group, run \"help <name>\"", client.run("nosuch").message());
        assertEquals("Command not found: log nosuch\nFor help on a command or command group, run \"help <name>\"", client.run("log", "nosuch").message());
        assertEquals("No command after group: log", client.run("log").message());
        assertEquals("Command failed.", client.run("test", "error-reply").message());
    }

    @Test
    void groupFallbackHandlerAnswers() throws Exception {
        // The words after an unknown name in a group reach the group's fallback handler, which
        // echoes them back.
        assertEquals("Test command group fallback handler executed: fallback-handler a b", client.run("test", "fallback-handler", "a", "b").result);
    }

    @Test
    void capabilities() throws Exception {
        Map<String, Object> capabilities = client.capabilities();
        // The server reports the user it runs as and its workspace, which Server.start passes as
        // -data.
        assertEquals(System.getProperty("user.name"), capabilities.get("username"));
        assertEquals(server.workspace.toString(), capabilities.get("workspace_loc"));
    }

    @Test
    void progressEchoAndTimingReachTheClient() throws Exception {
        // The client is shared, so earlier tests may already have filled these lists.
        client.progress.clear();
        client.timings.clear();
        assertEquals("COMPLETED", client.run("test", "progress").result);
        // Ten progress messages, each one dot longer than the one before.
        assertEquals(List.of(".", "..", "...", "....", ".....", "......", ".......", "........", ".........", ".........."), client.progress);
        assertNull(client.run("test", "echo").error);
        assertEquals(List.of("show-view \"System Management\""), client.echoes);
        // The timing lines exist only because the server was started with print timing on.
        assertTrue(client.timings.containsAll(List.of("command started", "command complete")), client.timings.toString());
    }

    @Test
    void helpOfCommandAndGroup() throws Exception {
        // Help of a command comes back as a map keyed by section.
        Map<String, Object> help = client.run("help", "help").map();
        assertEquals("help", help.get("command-name"));
        assertEquals("<name> [<include hidden>]", help.get("parameter-usage"));
        assertEquals("show the help of a command or command group", help.get("description"));
        assertTrue(help.keySet().containsAll(List.of("abbreviation", "parameter-description", "purpose", "examples")));
        // For a group, help lists its commands as pairs of full name and description.
        assertEquals(List.of(List.of("log error", "log an error"), List.of("log info", "log an information"), List.of("log warning", "log a warning")),
            client.run("help", "log").map().get("command-list"));
        // An unknown name is not an error here: the text comes back as the result.
        assertEquals("Command or command group not found: nosuch", client.run("help", "nosuch").result);
    }

    @Test
    void listsCommands() throws Exception {
        Map<String, Object> general = client.run("list-commands", "General").map();
        assertEquals("log an information", general.get("log info"));
        assertEquals("show the help of a command or command group", general.get("help"));
        // Hidden commands are left out unless the second argument is "true".
        assertFalse(general.containsKey("dump-commands"));
        assertTrue(client.run("list-commands", "General", "true").map().containsKey("dump-commands"));
        // Naming a group instead of a help category lists just that group's commands.
        assertEquals(Map.of("log error", "log an error", "log info", "log an information", "log warning", "log a warning"),
            client.run("list-commands", "log").map());
    }

    @Test
    void listsGroups() throws Exception {
        assertEquals(Map.of("log", "write messages to the platform log", "test", "commands that test the command server",
            "General", "general commands of the command server"), client.run("list-groups").map());
    }

    @Test
    void tellsWhetherGroupIsVisible() throws Exception {
        // The test expects true for the lowercase "general" as well, though list-groups shows
        // "General"; "test" is a hidden group, so it counts as not visible, like an unknown name.
        assertEquals(true, client.run("group-visible", "log").result);
        assertEquals(true, client.run("group-visible", "general").result);
        assertEquals(false, client.run("group-visible", "test").result);
        assertEquals(false, client.run("group-visible", "nosuch").result);
    }

    @Test
    void dumpsTextHelp() throws Exception {
        Map<String, Object> dump = client.run("dump-commands").map();
        // Keys of the text dump carry the internal, hidden-group and hidden flags of each command.
        String help = (String) dump.get("log info (internal = false inHiddenGroup = false hidden = false)");
        assertTrue(help.startsWith("Command:\n    log info [<text>]\n\nDescription:\n    Log an information."), help);
        // Commands in hidden groups appear only when "true" is passed.
        assertFalse(dump.containsKey("test echo (internal = false inHiddenGroup = true hidden = false)"));
        assertTrue(client.run("dump-commands", "true").map().containsKey("test echo (internal = false inHiddenGroup = true hidden = false)"));
    }

    @Test
    void dumpsHtmlHelp() throws Exception {
        Map<String, Object> dump = client.run("dump-html").map();
        // "log error" is the first command of its group, so its page starts with the group's
        // anchor; "log info" gets its own anchor with an underscore, and a breadcrumb back to the
        // index and the group.
        assertTrue(((String) dump.get("log error")).startsWith("<a name=\"log\"></a>\n<div class=\"breadcrumb\">"), (String) dump.get("log error"));
        String html = (String) dump.get("log info");
        assertTrue(html.startsWith("<a name=\"log_info\"></a>\n<div class=\"breadcrumb\"><a href=\"#index\">Index</a>\n<a href=\"#log\">log</a>\n</div>"), html);
        assertTrue(html.contains("<h2 class=\"title\">log info</h2>"), html);
        // Angle brackets of the usage line are escaped as HTML entities.
        assertTrue(html.contains("<p><code>log info [&lt;text&gt;]</code></p>"), html);
    }

    @Test
    void logsMessages() throws Exception {
        assertNull(client.run("log", "info", "two", "words").error);
        assertNull(client.run("log", "warning").error);
        // The platform log is read from the workspace's .metadata/.log, or is empty if nothing was
        // written yet.
        String log = server.platformLog();
        assertTrue(log.contains("!MESSAGE two words"), log);
        // A warning with no text is expected to write no warning entry (severity 2) of the
        // plug-in.
        assertFalse(log.contains("!ENTRY com.belretec.shell.core 2"), log);
    }

    @Test
    void exportsAndImportsPreferences() throws Exception {
        Path cwd = Files.createTempDirectory("preferences");
        Map<String, String> context = Map.of("cwd", cwd.toString());
        // A preferences file in export format: a version line, then one scoped key=value line.
        Files.writeString(cwd.resolve("in.epf"), "file_export_version=3.0\n/instance/com.belretec.shell.core/roundtrip=42\n");
        assertNull(client.send(context, "import-preferences", "in.epf").get(60, TimeUnit.SECONDS).error);
        // The reply of an export is the absolute path of the written file.
        assertEquals(cwd.resolve("out.epf").toString(), client.send(context, "export-preferences", "out.epf").get(60, TimeUnit.SECONDS).result);
        assertTrue(Files.readString(cwd.resolve("out.epf")).contains("/instance/com.belretec.shell.core/roundtrip=42\n"));
        // A second export to the same file is refused unless -force is given.
        assertEquals("The file " + cwd.resolve("out.epf") + " already exists; use -force to overwrite it",
            client.send(context, "export-preferences", "out.epf").get(60, TimeUnit.SECONDS).message());
        assertNull(client.send(context, "export-preferences", "-force", "out.epf").get(60, TimeUnit.SECONDS).error);
        // Import of a missing file names its absolute path.
        assertEquals("The file " + cwd.resolve("nosuch.epf") + " does not exist",
            client.send(context, "import-preferences", "nosuch.epf").get(60, TimeUnit.SECONDS).message());
    }

    @Test
    void exampleClientRunsCommandLine() throws Exception {
        // Exit code 0 for a command that succeeds and 1 for one that fails; stdout and stderr are
        // merged, so the "timing:", "progress:" and "error:" lines are all in one text.
        String progress = example(0, "test", "progress");
        assertTrue(progress.contains("timing: command started ") && progress.contains("progress: .\n")
            && progress.contains("progress: ..........\nCOMPLETED\n"), progress);
        assertTrue(example(1, "nosuch").startsWith("error: Command not found: nosuch\n"));
    }

    /** Runs the example client as the README runs it, and returns what it printed. */
    private static String example(int exitCode, String... line) throws Exception {
        // The classpath uses ':' as its separator, so this runs only on Unix-like systems.
        List<String> command = new ArrayList<String>(List.of("java", "-cp", "target/classes:target/bundles/*", "example/ExampleClient.java"));
        command.addAll(List.of(line));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The same temp directory in which the server wrote its .IPC_ port file, so the example
        // client finds the server.
        builder.environment().put("TMPDIR", server.tmp.toString());
        Process process = builder.start();
        // Reads all output before waiting, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    @Test
    void parametersOfBuiltInCommands() throws Exception {
        // Parameter errors of built-in commands end with a hint to run help on that command.
        assertEquals("Missing required parameter <epf_file>\nFor more information, run \"help export-preferences\"",
            client.run("export-preferences").message());
        assertEquals("Unexpected argument: x\nFor more information, run \"help list-groups\"", client.run("list-groups", "x").message());
    }
}
