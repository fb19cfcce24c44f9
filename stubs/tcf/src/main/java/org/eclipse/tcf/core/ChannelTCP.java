/*
 * Stand-in for TCF's org.eclipse.tcf.core.ChannelTCP, which no registry serves. Written from its
 * callers: a channel over a connected socket that starts by itself.
 */
package org.eclipse.tcf.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.eclipse.tcf.protocol.IPeer;
import org.eclipse.tcf.protocol.Protocol;

/**
 * Carries the channel's messages over a socket. Each message is its type, token, service and
 * name as UTF strings, then the length and the bytes of its data. A reader thread hands every
 * message to the dispatch thread; the end of the stream closes the channel.
 */
public class ChannelTCP extends AbstractChannel {

    private final Socket fSocket;
    private final DataOutputStream fOut;
    private final DataInputStream fIn;

    public ChannelTCP(IPeer localPeer, IPeer remotePeer, Socket socket) throws IOException {
        super(localPeer, remotePeer);
        fSocket = socket;
        socket.setTcpNoDelay(true);
        fOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        fIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        if (Protocol.isDispatchThread()) {
            start();
        } else {
            Protocol.invokeLater(this::start);
        }
        Thread reader = new Thread(this::read, "TCF Channel Reader " + socket.getPort()); //$NON-NLS-1$
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try {
            for (;;) {
                final char type = (char) fIn.readByte();
                final String token = nullIfEmpty(fIn.readUTF());
                final String service = nullIfEmpty(fIn.readUTF());
                final String name = nullIfEmpty(fIn.readUTF());
                final byte[] data = new byte[fIn.readInt()];
                fIn.readFully(data);
                Protocol.invokeLater(() -> {
                    try {
                        receive(type, token, service, name, data);
                    } catch (IOException e) {
                        terminate(e);
                    }
                });
            }
        } catch (EOFException e) {
            terminate(null);
        } catch (IOException e) {
            terminate(fSocket.isClosed() ? null : e);
        }
    }

    private static String nullIfEmpty(String s) {
        return s.isEmpty() ? null : s;
    }

    @Override
    protected void write(char type, String token, String service, String name, byte[] data) throws IOException {
        synchronized (fOut) {
            fOut.writeByte(type);
            fOut.writeUTF(token == null ? "" : token); //$NON-NLS-1$
            fOut.writeUTF(service == null ? "" : service); //$NON-NLS-1$
            fOut.writeUTF(name == null ? "" : name); //$NON-NLS-1$
            fOut.writeInt(data.length);
            fOut.write(data);
            fOut.flush();
        }
    }

    @Override
    protected void closeTransport() {
        try {
            fSocket.close();
        } catch (IOException e) {
            // nothing more can be done with a socket that fails to close
        }
    }
}
