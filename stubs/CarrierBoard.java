/*
 * Stand-in for the carrier board, a device that is not rebuilt here. It lets the app's code run:
 * it reads the commands the clients write, keeps enrolled template ids and stored files, and
 * computes each reply from them. It serves TCP on 127.0.0.1 and tells the plain (v1) and framed
 * (v2) wire formats apart by what arrives; BlePeripheral feeds it the BLE writes.
 *
 * Start: java stubs/CarrierBoard.java <port>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CarrierBoard implements Closeable {

    /** Reply framings: 2-byte length (TCP v1), type 2/3 frames (v2), the bare reply (BLE v1). */
    public static final int PLAIN = 1, FRAMED = 2, RAW = 3;

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] NO_MATCH = {0x63, 0x00};
    private static final byte[] UNKNOWN = {0x6D, 0x00};

    private final SecureRandom random = new SecureRandom();
    private final List<Integer> templates = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** The 16 key bytes each locked file was stored with. */
    private final Map<String, byte[]> keys = new LinkedHashMap<>();
    private final byte[] cardSerial = new byte[8];
    private final byte[] customerNumber = new byte[4];
    private int led = 0;
    private final List<String> rawCommands = new ArrayList<>();
    private ServerSocket server;

    public CarrierBoard() {
        random.nextBytes(cardSerial);
        random.nextBytes(customerNumber);
    }

    public static void main(String[] args) throws Exception {
        CarrierBoard board = new CarrierBoard();
        board.listen(Integer.parseInt(args[0]));
        System.out.println("Carrier board stand-in on 127.0.0.1:" + board.getPort());
        Thread.currentThread().join();
    }

    /** Serves TCP on 127.0.0.1; port 0 takes a free one. */
    public void listen(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket s = socket) {
                            OutputStream out = s.getOutputStream();
                            serve(s.getInputStream(), false, (mode, reply) -> {
                                out.write(encode(mode, reply));
                                out.flush();
                            });
                        } catch (IOException ignored) {
                        }
                    });
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        if (server != null) server.close();
    }

    public synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(files);
    }

    public synchronized Map<String, byte[]> keys() {
        return new LinkedHashMap<>(keys);
    }

    public synchronized List<String> rawCommands() {
        return new ArrayList<>(rawCommands);
    }

    public interface Replies {
        void send(int mode, byte[] reply) throws IOException;
    }

    /**
     * Reads commands until the stream ends. rawCommands: BLE v1, where each command is its bare
     * header bytes; otherwise "cMd-XXXX~" behind a 2-byte length (v1) or in type 1 frames (v2).
     * A leading 0 byte starts a raw text frame [0][len16][checksum][text] (reset, reboot).
     */
    public void serve(InputStream stream, boolean rawCommands, Replies replies) throws IOException {
        PushbackInputStream in = new PushbackInputStream(stream, 6);
        while (true) {
            int first = in.read();
            if (first < 0) return;
            in.unread(first);
            Source src;
            int mode;
            boolean plain = !rawCommands && first <= 1 ? startsPlain(in) : first > 1;
            if (first == 0 && !plain) {
                byte[] head = readFully(in, 4);
                int len = (head[1] & 0xFF) << 8 | (head[2] & 0xFF);
                synchronized (this) {
                    this.rawCommands.add(new String(readFully(in, len)).trim());
                }
                continue;
            } else if (rawCommands) {
                src = new Source(in, false);
                mode = RAW;
            } else if (plain) {
                byte[] len = readFully(in, 2);
                src = new Source(in, false);
                src.chunkLeft = (len[0] & 0xFF) << 8 | (len[1] & 0xFF);
                mode = PLAIN;
            } else {
                src = new Source(in, true);
                src.read(2);
                mode = FRAMED;
            }
            int header = rawCommands ? (src.read(1)[0] & 0xFF) << 8 | (src.read(1)[0] & 0xFF) : textHeader(src);
            replies.send(mode, command(header, src));
        }
    }

    private static boolean startsPlain(PushbackInputStream in) throws IOException {
        byte[] head = readFully(in, 6);
        in.unread(head);
        return new String(head, 2, 4).equals("cMd-");
    }

    private static int textHeader(Source src) throws IOException {
        String text = new String(src.read(9));
        if (!text.startsWith("cMd-") || !text.endsWith("~")) throw new IOException("not a command: " + text);
        return Integer.parseInt(text.substring(4, 8), 16);
    }

    /** Computes the reply to one command, reading its remaining bytes from src. */
    synchronized byte[] command(int header, Source src) throws IOException {
        switch (header) {
            case 0x9030:
                pause(200);
                // Enrolling captures no finger either. The new template is just the lowest id not
                // yet taken, so after ids 1 and 3 are present, the next one is 2.
                int id = 1;
                while (templates.contains(id)) id++;
                templates.add(id);
                return concat(OK, new byte[]{(byte) id});
            case 0x9082:
                pause(200);
                // No finger is read or compared here. Any enrolled template counts as a match, and
                // the reply names the one added last, where the board would match the finger on
                // its scanner.
                return templates.isEmpty() ? NO_MATCH
                        : concat(OK, new byte[]{(byte) (int) templates.get(templates.size() - 1)});
            case 0x7001:
                return concat(OK, new byte[]{(byte) templates.size()});
            case 0x7021:
                templates.clear();
                pause(100);
                return OK;
            case 0x7002: {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    byte[] name = file.getKey().getBytes();
                    list.write(name.length);
                    list.write(file.getValue(), 0, 8);
                    list.write(name);
                }
                return list.toByteArray();
            }
            case 0x7003:
            case 0x7083: {
                src.read(8);
                byte[] file = files.get(name(src));
                return file == null ? NOT_FOUND : file;
            }
            case 0x7004:
                return files.remove(name(src)) == null ? NOT_FOUND : OK;
            case 0x7005:
            case 0x7087: {
                byte[] size = src.read(4);
                int length = (size[0] & 0xFF) << 24 | (size[1] & 0xFF) << 16 | (size[2] & 0xFF) << 8 | (size[3] & 0xFF);
                String name = name(src);
                if (header == 0x7087) keys.put(name, src.read(16));
                files.put(name, src.read(length));
                pause(100);
                return OK;
            }
            case 0x9084: {
                byte[] number = new byte[8];
                random.nextBytes(number);
                return concat(OK, number);
            }
            case 0x7020:
                return fingerprint();
            case 0x7010:
            case 0x7011:
            case 0x7012:
            case 0x7013:
                led = header - 0x700F;
                return concat(OK, new byte[]{(byte) led});
            case 0x80CB:
                return concat(OK, new byte[]{(byte) led, (byte) templates.size(), (byte) files.size()});
            case 0x9052:
                return concat(OK, new byte[]{(byte) templates.size(), (byte) files.size()});
            case 0x9056:
                return concat(OK, customerNumber);
            case 0x9089:
                return concat(OK, cardSerial);
            default:
                src.read(src.chunkLeft);
                return UNKNOWN;
        }
    }

    /** Waits as the board does before it answers: for a finger on the scanner, or a flash write or erase. */
    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /** 256 x 180 grey ridges, centred by the number of enrolled templates. */
    private byte[] fingerprint() {
        byte[] image = new byte[256 * 180];
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 256; x++) {
                double d = Math.hypot(x - 128 - templates.size(), y - 90);
                image[y * 256 + x] = (byte) (128 + 127 * Math.sin(d / 3.0));
            }
        }
        return image;
    }

    private static String name(Source src) throws IOException {
        return new String(src.read(src.read(1)[0] & 0xFF));
    }

    /** The reply as the client reads it. */
    public static byte[] encode(int mode, byte[] reply) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (mode == RAW) return reply;
        byte[] body = reply;
        if (reply.length > 0xFFFF) {
            body = concat(new byte[]{0, 2, (byte) 0x90, 0, (byte) (reply.length >> 24), (byte) (reply.length >> 16),
                    (byte) (reply.length >> 8), (byte) reply.length, 0, 0, 0, 0, 0}, reply);
        } else if (mode == PLAIN) {
            body = concat(new byte[]{(byte) (reply.length >> 8), (byte) reply.length}, reply);
        }
        if (mode == PLAIN) return body;
        int type = body == reply ? 2 : 3;
        for (int offset = 0; offset < body.length || offset == 0; offset += 0xFFFF) {
            int len = Math.min(0xFFFF, body.length - offset);
            byte[] head = {(byte) type, (byte) (len >> 8), (byte) len, 0};
            head[3] = (byte) (0xFF - (head[0] + head[1] + head[2]));
            out.write(head, 0, 4);
            out.write(body, offset, len);
        }
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /** The bytes of one command: straight from the stream, or from the bodies of type 1 frames. */
    static class Source {
        private final InputStream in;
        private final boolean framed;
        int chunkLeft;

        Source(InputStream in, boolean framed) {
            this.in = in;
            this.framed = framed;
        }

        byte[] read(int n) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (out.size() < n) {
                if (framed && chunkLeft == 0) {
                    byte[] head = readFully(in, 4);
                    chunkLeft = (head[1] & 0xFF) << 8 | (head[2] & 0xFF);
                    continue;
                }
                int take = framed ? Math.min(chunkLeft, n - out.size()) : n - out.size();
                out.write(readFully(in, take), 0, take);
                chunkLeft = Math.max(0, chunkLeft - take);
            }
            return out.toByteArray();
        }
    }
}
