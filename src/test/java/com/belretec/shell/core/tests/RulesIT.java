/*
 * Integration tests of the parsing and lookup rules, run against one server that also loads the
 * test contributions from target/test-classes and the preference values of their
 * plugin_customization.ini. One shared client sends command lines; tests compare results,
 * parameter maps and error texts, and read the platform log for the messages about dropped
 * contributions. The channel-log and interrupt tests open extra clients on the same server, so the
 * server's state carries over from test to test.
 */
package com.belretec.shell.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IToken;
import org.eclipse.tcf.protocol.Protocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on, against a server that also runs the test plug-in of
 * target/test-classes, with the preferences of its plugin_customization.ini.
 */
class RulesIT {

    /**
     * Shared by all tests; the server reads its customization file once at start.
     */
    static Server server;
    static Client client;

    @BeforeAll
    static void start() throws Exception {
        server = Server.start(Server.TEST_BUNDLE, "-pluginCustomization", new File("target/test-classes/plugin_customization.ini").getAbsolutePath());
        client = server.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
    }

    /**
     * The suffix that every parameter error of a command ends with.
     */
    private static String hint(String command) {
        return "\nFor more information, run \"help " + command + "\"";
    }

    @Test
    void runsCommandsOfOtherPlugins() throws Exception {
        assertEquals("t.sub.cmd", client.run("t-top", "sub", "cmd").result);
    }

    @Test
    void parsesEveryKindOfParameter() throws Exception {
        // Trace: -f is a flag, so true; -o takes v; -m repeats and collects a and b; -b x wins its
        // choice; one and two fill the positionals; after -- everything, "-s" included, goes to
        // the rest list.
        Map<String, Object> all = client.run("t-options", "-f", "-o", "v", "-m", "a", "one", "-m", "b", "-b", "x", "two", "--", "r", "-s").map();
        // Comparing the values in order relies on the reply map keeping the order of the command's
        // parameters.
        assertEquals(Arrays.asList(true, "v", List.of("a", "b"), "-b", "one", "two", List.of("r", "-s")), values(all));
        Map<String, Object> few = client.run("t-options", "--option", "w", "-a", "one").map();
        // Without options, the flag is false, the repeated option an empty list, the second
        // positional null and the rest list empty; --option sets the same value as -o.
        assertEquals(Arrays.asList(false, "w", List.of(), "-a", "one", null, List.of()), values(few));
        // Unknown options and the words after them are kept together in one list; with -x alone,
        // "file" is not taken as its value.
        assertEquals(Arrays.asList(List.of("-x", "5", "-y"), "file"), values(client.run("t-unknown", "-x", "5", "-y", "file").map()));
        assertEquals(Arrays.asList(List.of("-x"), "file"), values(client.run("t-unknown", "-x", "file").map()));
        // "-5" is taken as a value, not as an option, and 1 and 2 fill a list.
        assertEquals(Arrays.asList("-5", List.of("1", "2")), values(client.run("t-misc", "1", "2", "-5").map()));
    }

    private static List<Object> values(Map<String, Object> map) {
        return new ArrayList<Object>(map.values());
    }

    @Test
    void reportsParameterErrorsWithTheHelpHint() throws Exception {
        // -o at the end has no value; -f alone lacks the first positional; three, -z and a second
        // choice from the same group are rejected; t-misc needs at least one number and takes at
        // most two.
        assertEquals("Missing value for option -o" + hint("t-options"), client.run("t-options", "one", "-o").message());
        assertEquals("Missing required parameter <first>" + hint("t-options"), client.run("t-options", "-f").message());
        assertEquals("Unexpected argument: three" + hint("t-options"), client.run("t-options", "one", "two", "three").message());
        assertEquals("Unexpected argument: -z" + hint("t-options"), client.run("t-options", "-z", "one").message());
        assertEquals("Only one of the options is allowed: -a|-b <x>" + hint("t-options"), client.run("t-options", "-a", "-b", "x", "one").message());
        assertEquals("<n> needs at least 1 argument(s)" + hint("t-misc"), client.run("t-misc", "-5").message());
        assertEquals("Unexpected argument: 3" + hint("t-misc"), client.run("t-misc", "-5", "1", "2", "3").message());
        assertEquals("Missing required parameter <file>" + hint("t-unknown"), client.run("t-unknown", "-x").message());
    }

    @Test
    void dropsInvalidContributionsAndLogsWhy() throws Exception {
        // Of two contributions with the same id only the first counts; of two commands with the
        // same name t.same1 wins; an orphan group and a cyclic pair of groups leave their commands
        // unreachable.
        assertEquals("t.dup", client.run("t-dup-first").result);
        assertEquals("t.same1", client.run("t-same").result);
        for (String missing : new String[] { "t-dup-second", "t-orphan", "t-cycle1", "t-cycle2" }) {
            assertEquals("Command not found: " + missing + "\nFor help on a command or command group, run \"help <name>\"", client.run(missing).message());
        }
        // tt leads to the same group as t-top.
        assertEquals("t.sub.cmd", client.run("tt", "sub", "cmd").result);
        assertEquals("test commands", client.run("list-groups").map().get("Tests"));
        String log = server.platformLog();
        // Each dropped contribution leaves its reason in the platform log.
        for (String text : new String[] { "Duplicate contribution \"t.dup\" of com.belretec.shell.core.tests ignored",
            "Conflicting command contribution, dropping t.same2, in favor of t.same1.",
            "Conflicting command contribution, dropping t.clash, in favor of t.top.",
            "Parent group is not available: t.orphan", "Recursion in definition of command group: t.cycle",
            "Duplicate help group label \"Tests\" of com.belretec.shell.core.tests ignored" }) {
            assertTrue(log.contains(text), text + " not in " + log);
        }
    }

    @Test
    void findsCommandsByNameAliasAbbreviationAndReference() throws Exception {
        // A group alias, a command abbreviation, a group referenced from another and an included
        // child group all lead to their commands.
        assertEquals("t.sub.cmd", client.run("t-top-alias", "sub", "cmd").result);
        assertEquals("t.sub.cmd", client.run("tsc").result);
        assertEquals("t.refd.cmd", client.run("t-top", "ref", "cmd2").result);
        assertEquals("t.ichild.cmd", client.run("t-top", "ichild", "cmd3").result);
        assertEquals("No command after group: t-top sub", client.run("t-top", "sub").message());
        assertEquals("Command not found: t-ui\nFor help on a command or command group, run \"help <name>\"", client.run("t-ui").message());
    }

    @Test
    void marksGroupsThatContainCommands() throws Exception {
        // A group that holds only hidden commands counts as visible only when hidden ones are
        // included; the internal group does not.
        assertEquals(false, client.run("group-visible", "t-hiddenonly").result);
        assertEquals(true, client.run("group-visible", "t-hiddenonly", "true").result);
        assertEquals(true, client.run("group-visible", "t-top").result);
        assertEquals(false, client.run("group-visible", "t-internal").result);
    }

    @Test
    void listsCommandsWithoutHiddenInternalOrFilteredOnes() throws Exception {
        // The descriptions are null, so strip maps them to empty strings.
        assertEquals(Map.of("t-options", ""), strip(client.run("list-commands", "Tests").map()));
        assertEquals(Map.of("t-options", "", "t-hidden", ""), strip(client.run("list-commands", "Tests", "true").map()));
        assertEquals(Map.of("t-top sub cmd", "", "t-top ref cmd2", ""), strip(client.run("list-commands", "t-top").map()));
        Map<String, Object> big = client.run("list-commands", "t-big").map();
        // The listing holds 10 entries: a sub-group collapses into one line ending in "...", next
        // to commands such as c9.
        assertTrue(big.containsKey("t-big s ...") && big.containsKey("t-big c9") && big.size() == 10, big.toString());
        Map<String, Object> all = client.run("list-commands", "all", "true").map();
        assertTrue(all.containsKey("t-top sub cmd") && all.containsKey("t-hiddenonly cmd"), all.toString());
        // Even with hidden ones included, commands of t-secret and of t-internal's child stay out.
        assertFalse(all.containsKey("t-secret cmd") || all.containsKey("t-internal child cmd3"), all.toString());
    }

    @Test
    void formatsGroupHelpOneCommandALine() throws Exception {
        // Names are padded to a common width before the colon; the expected text has no trailing
        // space after the last colon.
        assertEquals("t-top ref cmd2  : \nt-top sub cmd   :", client.run("t-group-help").result);
    }

    /** The descriptions of the test contributions are null; this makes the map comparable. */
    private static Map<String, String> strip(Map<String, Object> map) {
        Map<String, String> result = new HashMap<String, String>();
        map.forEach((k, v) -> result.put(k, v == null ? "" : v.toString()));
        return result;
    }

    @Test
    void answersMalformedRequestsOfClients() throws Exception {
        // A null argument array and a one-element array holding "help" are both answered with
        // "command missing".
        assertEquals("command missing", client.command("execute", null).message());
        assertEquals("command missing", client.command("execute", new Object[] { "help" }).message());
        // An exception thrown by a command becomes an error message and is logged; an unknown
        // service command is rejected; afterwards the channel still runs commands.
        assertEquals("Internal error: java.lang.IllegalStateException", client.run("t-throw").message());
        assertTrue(server.platformLog().contains("!MESSAGE Internal error: java.lang.IllegalStateException"));
        assertTrue(client.command("nosuch", null).message().startsWith("Command rejected"));
        assertEquals("t.sub.cmd", client.run("tsc").result);

        try (Client broken = server.connect()) {
            CompletableFuture<Exception> terminated = new CompletableFuture<Exception>();
            // TCF calls must run on its dispatch thread, hence invokeLater; the argument bytes
            // hold a NUL and an unfinished object, which the server cannot decode.
            Protocol.invokeLater(() -> broken.channel.sendCommand(broken.service, "execute", "[\"help\"\0{".getBytes(StandardCharsets.UTF_8),
                new IChannel.ICommandListener() {
                    public void progress(IToken token, byte[] data) {
                    }
                    public void result(IToken token, byte[] data) {
                        terminated.complete(null);
                    }
                    public void terminated(IToken token, Exception error) {
                        terminated.complete(error);
                    }
                }));
            // result completes with null, so only the terminated path passes this check.
            assertNotNull(terminated.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void interruptCancelsTheRunningCommandOfTheChannel() throws Exception {
        try (Client other = server.connect()) {
            CompletableFuture<Client.Reply> reply = other.send(null, "t-wait");
            for (int i = 0; i < 400 && other.progress.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // The interrupt from the shared client's channel must not touch the other channel;
            // only the other's own interrupt cancels t-wait.
            client.input("operation", "INTERRUPT");
            other.input("operation", "INTERRUPT");
            assertEquals("canceled", reply.get(20, TimeUnit.SECONDS).result);
        }
    }

    @Test
    void channelLogsCycleAndLogProviderListsThem() throws Exception {
        // Three short channels add channel logs to those written by earlier tests.
        for (int i = 0; i < 3; i++) {
            try (Client short1 = server.connect()) {
                assertNull(short1.run("help", "help").error);
            }
        }
        // Waits up to about 10 seconds for the log ending in _2 to appear.
        for (int i = 0; i < 100 && !server.channelLogs().resolve("WrTool_Command_Server_127.0.0.1_2.log").toFile().exists(); i++) {
            Thread.sleep(100);
        }
        @SuppressWarnings("unchecked")
        List<String> logs = (List<String>) client.run("t-logs").result;
        assertTrue(logs.containsAll(List.of("WrTool_Command_Server_127.0.0.1_1.log", "WrTool_Command_Server_127.0.0.1_2.log")), logs.toString());
        // No log ending in _3 is expected after these channels.
        assertFalse(logs.contains("WrTool_Command_Server_127.0.0.1_3.log"), logs.toString());
        assertEquals(List.of(server.channelLogs().toFile().list()).stream().sorted().toList(), logs.stream().sorted().toList());
    }
}
