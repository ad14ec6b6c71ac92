package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * One UDP service of the stand-in: a socket on 127.0.0.1 and a thread handing every datagram to
 * handle(). Replies go to the datagram's source.
 */
abstract class UdpService implements Runnable {
    final OperatorServer server;
    final DatagramSocket socket;
    private final Thread thread;
    private volatile boolean running;

    UdpService(OperatorServer server, int port, String name) throws SocketException {
        this.server = server;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(this, "standin-" + name);
        thread.setDaemon(true);
    }

    final int getPort() {
        return socket.getLocalPort();
    }

    final void start() {
        running = true;
        thread.start();
    }

    final void stop() {
        running = false;
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void run() {
        byte[] buffer = new byte[4096];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(packet);
            } catch (IOException e) {
                if (running) e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    abstract void handle(DatagramPacket packet) throws IOException;

    final void send(byte[] data, int length, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, length, to));
    }

    final void send(String text, SocketAddress to) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        send(data, data.length, to);
    }

    static String text(DatagramPacket packet) {
        try {
            return new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
