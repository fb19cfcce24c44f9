/*
 * Runs one command line on the command server over a TCP channel and ends the process with 0 or 1.
 * main takes the port from -port or from findPort, then queues the channel setup on the TCF
 * dispatch thread. The setup prints progress messages through a trace listener and, once the
 * channel is open, subscribes to echo and timing events and calls execute with the current
 * directory as context. The exitCode future is the only state shared with the main thread: the
 * execute callback, an early channel close or a failed open completes it, and main blocks on it
 * before exiting.
 */
import com.belretec.shell.core.interfaces.ICommandServerService;
import com.belretec.shell.core.internal.tcf.ServiceProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.tcf.core.AbstractChannel;
import org.eclipse.tcf.core.TransientPeer;
import org.eclipse.tcf.protocol.IChannel;
import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.JSON;
import org.eclipse.tcf.protocol.Protocol;

/**
 * Example client of the command server. It runs one command line, with the current directory as
 * the working directory, and prints the progress, echo and timing events, then the result or the
 * error; it exits with 1 on an error.
 *
 * usage: java -cp "target/classes:target/bundles/*" example/ExampleClient.java [-port N] command [argument ...]
 *
 * Without -port, the port is read from the newest .IPC_* file in the temp directory the server
 * uses (TMPDIR, TMP, TEMP, TEMPDIR, else /tmp).
 */
public class ExampleClient {

    public static void main(String[] args) throws Exception {
        String port;
        // The length check makes sure -port has a value: ["-port", "1534", "ls"] gives port "1534"
        // and the command line ["ls"], while a lone "-port" is taken as the command and findPort
        // runs.
        if (args.length > 1 && "-port".equals(args[0])) {
            port = args[1];
            args = Arrays.copyOfRange(args, 2, args.length);
        } else {
            port = findPort();
        }
        // args is reassigned above, so the lambda below needs this effectively final copy.
        final String[] commandLine = args;
        final CompletableFuture<Integer> exitCode = new CompletableFuture<Integer>();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(IPeer.ATTR_ID, "TCP:localhost:" + port);
        attributes.put(IPeer.ATTR_NAME, "Command Server");
        attributes.put(IPeer.ATTR_IP_HOST, "localhost");
        attributes.put(IPeer.ATTR_IP_PORT, port);

        Protocol.addServiceProvider(new ServiceProvider());
        // TCF channel calls must run on the dispatch thread; invokeLater queues the setup there
        // while main goes on to wait on exitCode.
        Protocol.invokeLater(() -> {
            try {
                // The listeners are added in the same dispatch task, so they are in place before
                // the channel can report that it opened.
                final IChannel channel = new TransientPeer(attributes).openChannel();
                ((AbstractChannel) channel).addTraceListener(new AbstractChannel.TraceListener() {
                    public void onMessageReceived(char type, String token, String service, String name, byte[] data) {
                        // Only 'P' messages are printed; the first element of their JSON sequence
                        // is shown, and if parsing fails the exception text is printed and the run
                        // goes on.
                        if (type == 'P') {
                            try {
                                System.out.println("progress: " + JSON.parseSequence(data)[0]);
                            } catch (Exception e) {
                                System.out.println("progress: " + e);
                            }
                        }
                    }
                    public void onMessageSent(char type, String token, String service, String name, byte[] data) {
                    }
                    public void onChannelClosed(Throwable error) {
                    }
                });
                channel.addChannelListener(new IChannel.IChannelListener() {
                    public void onChannelOpened() {
                        // The remote service is looked up only once the channel is open.
                        ICommandServerService service = (ICommandServerService) channel.getRemoteService(ICommandServerService.NAME);
                        service.addListener(new ICommandServerService.CommandServerServiceListener() {
                            public void echo(String s) {
                                System.out.println("echo: " + s);
                            }
                            public void timing(String label, long time, int result) {
                                System.out.println("timing: " + label + " " + time + " " + result);
                            }
                            public void commandListChanged() {
                            }
                        });
                        Map<String, String> context = new HashMap<String, String>();
                        context.put(ICommandServerService.CTX_CWD, System.getProperty("user.dir"));
                        // The callback completes exitCode with 1 on an error, or prints the result
                        // and completes it with 0.
                        service.execute(commandLine, context, (token, error, result) -> {
                            if (error != null) {
                                System.err.println("error: " + error.getMessage());
                                exitCode.complete(1);
                            } else {
                                print(result);
                                exitCode.complete(0);
                            }
                        });
                    }
                    public void onChannelClosed(Throwable error) {
                        // A close after the reply has been handled prints nothing; a close before
                        // it reports the error text, empty when error is null, and exits with 1.
                        if (!exitCode.isDone()) {
                            System.err.println("error: channel closed " + (error != null ? error.getMessage() : ""));
                            exitCode.complete(1);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while opening the channel also end the run with 1.
                System.err.println("error: " + e);
                exitCode.complete(1);
            }
        });
        // Blocks until one of the paths above completes the future, then ends the process with
        // that code.
        System.exit(exitCode.get());
    }

    /**
     * A Map result is printed one "key: value" line per entry in the map's iteration order; any
     * other result, null included, is printed by its string form.
     */
    private static void print(Object result) {
        if (result instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
                System.out.println(entry.getKey() + ": " + entry.getValue());
            }
        } else {
            System.out.println(result);
        }
    }

    /**
     * Uses the first of TMPDIR, TMP, TEMP and TEMPDIR that is set and not blank, else /tmp; with
     * TMP set to "  " and TEMP set to "/var/tmp", TEMP wins. Among the .IPC_ files it picks the
     * one modified last and returns the trimmed text after "port=" on its first such line, so
     * "port= 4711 " gives "4711".
     */
    private static String findPort() throws Exception {
        String dir = "/tmp";
        for (String variable : new String[] { "TMPDIR", "TMP", "TEMP", "TEMPDIR" }) {
            String value = System.getenv(variable);
            if (value != null && !value.trim().isEmpty()) {
                dir = value;
                break;
            }
        }
        File[] files = new File(dir).listFiles((d, name) -> name.startsWith(".IPC_"));
        // listFiles gives null when the directory is missing or unreadable, which is treated like
        // an empty directory.
        Optional<File> newest = Arrays.stream(files == null ? new File[0] : files).max(Comparator.comparingLong(File::lastModified));
        if (!newest.isPresent()) {
            throw new IllegalStateException("no .IPC_ file in " + dir + ": is the server running?");
        }
        for (String line : Files.readAllLines(newest.get().toPath())) {
            if (line.startsWith("port=")) {
                return line.substring(5).trim();
            }
        }
        throw new IllegalStateException("no port in " + newest.get());
    }
}
