// Stands in for a SOCKS5 proxy, which can't be had on this machine (no internet).
// A small RFC 1928 server on 127.0.0.1, no-auth method only, CONNECT only; every
// CONNECT, whatever its target, is relayed to the one address given at start,
// and bytes are piped both ways until either side closes.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class Socks5Server {

    private final ServerSocket listener;
    private final String relayHost;
    private final int relayPort;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "socks5-conn");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;
    private Thread acceptor;

    private Socks5Server(ServerSocket listener, String relayHost, int relayPort) {
        this.listener = listener;
        this.relayHost = relayHost;
        this.relayPort = relayPort;
    }

    public static Socks5Server start(int port, String relayHost, int relayPort) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Socks5Server s = new Socks5Server(ss, relayHost, relayPort);
        s.acceptor = new Thread(s::acceptLoop, "socks5-accept");
        s.acceptor.setDaemon(true);
        s.acceptor.start();
        return s;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() {
        stopped = true;
        closeQuietly(listener);
        // A blocked accept() keeps the port listening until it returns; wait for it.
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket s : open) closeQuietly(s);
        open.clear();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: Socks5Server <port> <relayHost> <relayPort>");
            System.exit(2);
        }
        Socks5Server s = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("socks5 on 127.0.0.1:" + s.port() + " -> " + args[1] + ":" + args[2]);
        Thread.currentThread().join(); // keep running; worker threads are daemons
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket client = listener.accept();
                if (stopped) {
                    closeQuietly(client);
                    return;
                }
                open.add(client);
                try {
                    pool.execute(() -> serve(client));
                } catch (RejectedExecutionException e) {
                    closeQuietly(client);
                    open.remove(client);
                    return;
                }
            } catch (IOException e) {
                if (stopped || listener.isClosed()) return;
            }
        }
    }

    private void serve(Socket client) {
        Socket relay = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // Greeting: VER NMETHODS METHODS...
            if (in.readUnsignedByte() != 5) return;
            int nMethods = in.readUnsignedByte();
            byte[] methods = new byte[nMethods];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) if (m == 0x00) noAuth = true;
            if (!noAuth) {
                out.write(new byte[] {5, (byte) 0xFF});
                out.flush();
                return;
            }
            out.write(new byte[] {5, 0});
            out.flush();

            // Request: VER CMD RSV ATYP DST.ADDR DST.PORT
            if (in.readUnsignedByte() != 5) return;
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte(); // RSV
            int atyp = in.readUnsignedByte();
            switch (atyp) {
                case 1: in.readFully(new byte[4]); break;
                case 3: in.readFully(new byte[in.readUnsignedByte()]); break;
                case 4: in.readFully(new byte[16]); break;
                default:
                    reply(out, 8, null); // address type not supported
                    return;
            }
            in.readUnsignedShort(); // DST.PORT, ignored: everything goes to the relay
            if (cmd != 1) {
                reply(out, 7, null); // command not supported
                return;
            }

            relay = new Socket();
            try {
                relay.connect(new InetSocketAddress(relayHost, relayPort), 3000);
            } catch (IOException e) {
                reply(out, 5, null); // connection refused
                return;
            }
            open.add(relay);
            reply(out, 0, relay);

            Socket r = relay;
            pool.execute(() -> pipe(client, r));   // client -> relay
            pipe(r, client);                        // relay -> client
        } catch (IOException e) {
            // client went away or sent garbage; just close
        } finally {
            closeQuietly(client);
            closeQuietly(relay);
            open.remove(client);
            if (relay != null) open.remove(relay);
        }
    }

    /** Reply VER REP RSV ATYP=1 BND.ADDR BND.PORT (0.0.0.0:0 when no relay socket). */
    private static void reply(OutputStream out, int rep, Socket relay) throws IOException {
        byte[] addr = {0, 0, 0, 0};
        int port = 0;
        if (relay != null) {
            InetAddress local = relay.getLocalAddress();
            if (local instanceof Inet4Address) addr = local.getAddress();
            port = relay.getLocalPort();
        }
        out.write(new byte[] {5, (byte) rep, 0, 1, addr[0], addr[1], addr[2], addr[3],
                (byte) (port >> 8), (byte) port});
        out.flush();
    }

    /** Copies from one socket to the other; on end of stream half-closes the destination. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            try { to.shutdownOutput(); } catch (IOException ignored) { }
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) { }
    }
}
