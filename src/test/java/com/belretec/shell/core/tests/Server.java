package com.belretec.shell.core.tests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A command server started as the README starts it, with a temp directory (TMPDIR) and a
 * workspace of its own.
 */
final class Server implements AutoCloseable {

    /** The argument that adds the test contributions of target/test-classes to the server. */
    static final String TEST_BUNDLE = "-Dosgi.bundles=reference:file:" + new File("target/test-classes").getAbsolutePath() + "/";

    final Path tmp;
    final Path workspace;
    final Process process;
    final Path portFile;
    final int port;
    private final Path output;

    private Server(Path dir, Process process) throws Exception {
        this.tmp = dir.resolve("tmp");
        this.workspace = dir.resolve("workspace");
        this.output = dir.resolve("output.txt");
        this.process = process;
        long deadline = System.currentTimeMillis() + 60000;
        for (;;) {
            File[] files = tmp.toFile().listFiles((d, name) -> name.startsWith(".IPC_"));
            if (files.length == 1 && Files.readString(files[0].toPath()).matches("port=\\d+\n")) {
                portFile = files[0].toPath();
                port = Integer.parseInt(Files.readString(portFile).trim().substring(5));
                return;
            }
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("server did not start:\n" + output());
            }
            Thread.sleep(100);
        }
    }

    /**
     * Starts ./run-server.sh with the given arguments and the environment variables given as
     * name=value pairs, and waits for its port file.
     */
    static Server start(List<String> environment, String... args) throws Exception {
        Path dir = Files.createTempDirectory("server");
        Files.createDirectories(dir.resolve("tmp"));
        List<String> command = new ArrayList<String>(Arrays.asList("./run-server.sh", "-data", dir.resolve("workspace").toString()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("output.txt").toFile());
        builder.environment().put("TMPDIR", dir.resolve("tmp").toString());
        for (String variable : environment) {
            builder.environment().put(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
        }
        return new Server(dir, builder.start());
    }

    static Server start(String... args) throws Exception {
        return start(List.of(), args);
    }

    Client connect() throws Exception {
        return Client.connect(port);
    }

    String output() throws Exception {
        return Files.readString(output);
    }

    /** The platform log of the workspace. */
    String platformLog() throws Exception {
        Path log = workspace.resolve(".metadata/.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    /** The directory of the channel logs, in the plug-in's state location. */
    Path channelLogs() {
        return workspace.resolve(".metadata/.plugins/com.belretec.shell.core/.logs");
    }

    /** Waits for the server process to end and returns its exit code, or -1 if it is still running. */
    int waitFor(long seconds) throws Exception {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
