/*
 * Integration tests that each start a server process of their own, because they stop it, change
 * its start arguments, or count its channel logs from zero. They cover the port file and startup
 * output, the refusal of peers that are not loopback, shutdown on request and after idle time,
 * interrupting a queued command, and writing, rotating and lifting the size limit of per-channel
 * logs. Each server is closed by try-with-resources, which destroys the process if it is still
 * running.
 */
package com.belretec.shell.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The jobs that need a server of their own: start, shut down, interrupt and the channel log.
 */
class LifecycleIT {

    @Test
    void startsAndServesLoopbackClientsOnly() throws Exception {
        try (Server server = Server.start()) {
            // The port file is named .IPC_, then the user name, an underscore and digits.
            assertTrue(server.portFile.getFileName().toString().matches("\\.IPC_" + System.getProperty("user.name") + "_\\d+"));
            assertTrue(server.output().contains("Starting the headless command server for command line clients...\nCommand server started on port " + server.port + "\n"), server.output());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
                // A loopback connection is accepted, and the server sends data first, starting
                // with 'H'.
                assertEquals('H', socket.getInputStream().read());
            }
            // Picks any address of this machine that is neither loopback nor link-local.
            InetAddress other = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .filter(a -> !a.isLoopbackAddress() && !a.isLinkLocalAddress()).findFirst().orElse(null);
            assumeTrue(other != null, "this machine has no address but loopback");
            try (Socket socket = new Socket(other, server.port)) {
                // From that address the connection is closed at once, so the read sees end of
                // stream.
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    @Test
    void shutsDownOnRequest() throws Exception {
        try (Server server = Server.start(); Client client = server.connect()) {
            Client.Reply reply = client.run("shutdown");
            assertNull(reply.error);
            assertNull(reply.result);
            // Closes the client before waiting, so no open channel remains when the process is
            // expected to end.
            client.close();
            // Exit code 0 within 30 seconds, and the port file must be gone.
            assertEquals(0, server.waitFor(30));
            assertFalse(Files.exists(server.portFile));
            assertTrue(server.output().endsWith("Command server stopped\n"), server.output());
        }
    }

    @Test
    void shutsDownWhenIdleButNeverWhileBusy() throws Exception {
        // A keep-alive timeout of 1 makes the idle shutdown come soon after the command ends.
        try (Server server = Server.start("-DIPC.keepalive.timeout=1"); Client client = server.connect()) {
            CompletableFuture<Client.Reply> busy = client.send(null, "test", "keep-alive");
            assertNull(busy.get(40, TimeUnit.SECONDS).error);
            assertTrue(client.progress.contains("WRTool keep alive test completed.\n"));
            // The server must still be running when the long command finishes, and only then exit
            // with 0 once it is idle.
            assertTrue(server.process.isAlive(), "the server ended while a command ran");
            assertEquals(0, server.waitFor(30));
            assertFalse(Files.exists(server.portFile));
        }
    }

    @Test
    void interruptDropsQueuedCommandOfItsChannel() throws Exception {
        try (Server server = Server.start(); Client running = server.connect(); Client waiting = server.connect()) {
            running.send(null, "test", "keep-alive");
            // Polls up to 400 times at 50 ms, about 20 seconds, until the first progress shows
            // that the command is running.
            for (int i = 0; i < 400 && running.progress.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // This command queues behind the running one.
            CompletableFuture<Client.Reply> queued = waiting.send(null, "help", "help");
            // The interrupt comes from the waiting channel, so it drops only that channel's queued
            // command, whose reply is "command canceled" as a result, not an error.
            waiting.input("operation", "INTERRUPT");
            Client.Reply reply = queued.get(10, TimeUnit.SECONDS);
            assertNull(reply.error);
            assertEquals("command canceled", reply.result);
        }
    }

    @Test
    void writesAndRotatesChannelLog() throws Exception {
        Path customization = Files.createTempFile("customization", ".ini");
        // A 1k size limit makes the second channel rotate the log into a file ending in _1.
        Files.writeString(customization, "com.belretec.shell.core/wrtool.logging.limits.fileSize=1k\n");
        try (Server server = Server.start("-pluginCustomization", customization.toString())) {
            try (Client client = server.connect()) {
                client.run("help", "help");
            }
            String log = waitForLog(server, 1);
            assertTrue(log.contains("Channel opened (local peer TCP:127.0.0.1:" + server.port + ", remote peer TCP:127.0.0.1:"), log);
            // Calls are logged with "<<" and replies with ">>", followed by token, service,
            // command and JSON arguments.
            assertTrue(log.contains("<< C 1 CommandServer execute [\"help\",\"help\"] null\n"), log);
            assertTrue(log.contains(">> R 1 null {\"parameter-description\""), log);
            try (Client client = server.connect()) {
                client.run("help", "help");
            }
            waitForLog(server, 2);
            assertTrue(Files.exists(server.channelLogs().resolve("WrTool_Command_Server_127.0.0.1_1.log")));
        }
        // An empty limit must not stop logging.
        Files.writeString(customization, "com.belretec.shell.core/wrtool.logging.limits.fileSize=\n");
        try (Server server = Server.start("-pluginCustomization", customization.toString())) {
            try (Client client = server.connect()) {
                assertNull(client.run("help", "help").error);
            }
            assertTrue(waitForLog(server, 1).contains("<< C 1 CommandServer execute [\"help\",\"help\"] null\n"));
        }
    }

    /** Waits until the channel logs, read together, tell of the given number of closed channels. */
    private static String waitForLog(Server server, int closed) throws Exception {
        for (int i = 0;; i++) {
            // listFiles returns null while the log directory does not exist yet.
            File[] files = server.channelLogs().toFile().listFiles();
            String log = files == null ? "" : Arrays.stream(files).map(f -> {
                    try {
                        return Files.readString(f.toPath());
                    } catch (Exception e) {
                        // A file that cannot be read, for instance while it is being rotated,
                        // counts as empty.
                        return "";
                    }
                }).collect(Collectors.joining());
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count is one more
            // than the number of "Channel closed" lines; one such line gives 2, which is > 1.
            // After 100 tries, about 10 seconds, it returns what it has.
            if (log.split("Channel closed", -1).length > closed || i == 100) {
                return log;
            }
            Thread.sleep(100);
        }
    }
}
