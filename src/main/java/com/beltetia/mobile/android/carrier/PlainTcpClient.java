/*
 * Connects to a board over TCP and exchanges unframed bytes: outgoing blocks may carry a two-byte
 * length prefix, and each socket read goes straight into the current reply. A connect thread opens
 * the socket and stays in the read loop, where handleReceived starts or extends a reply and
 * appendPayload copies its bytes. The command send methods run on their own threads and clear the
 * shared receive state under the object's lock; sendData writes on the caller's thread.
 */
package com.beltetia.mobile.android.carrier;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

class PlainTcpClient extends CarrierBase {

    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected int port = 9001;
    protected Socket socket = null;
    protected boolean running = false;

    /**
     * Receive state for the current reply, with payloadSize 0 meaning none is in progress;
     * handleReceived changes it and the command send methods clear it, both under the object's
     * lock.
     */
    protected int payloadSize = 0;
    protected int bytesReceived = 0;
    protected byte[] payload = null;

    private static final String logTag = "PlainTcpClient";

    /**
     * With withHeader, a two-byte length from toShortBytes is written before the packet, so a
     * 2046-byte first chunk puts 2048 bytes on the wire. Failures are only logged.
     */
    private void sendPacket(boolean withHeader, byte[] packet) {
        if (outputStream != null) {
            try {
                Log.i(logTag, "Write: " + Commands.bytesToHex(packet));

                if (withHeader) {
                    outputStream.write(toShortBytes(packet.length));
                }
                outputStream.write(packet);
                outputStream.flush();
            } catch (Exception e) {
                Log.i(logTag, "Send Data exception: " + e.getMessage());
            }
        }
    }

    /**
     * Shutting down input on another thread makes the blocking read return, so runReadLoop closes
     * the socket and reports Disconnected; if the shutdown throws, this thread closes the socket
     * itself.
     */
    private void stopClient() {
        Log.i(logTag, "Disconnecting");
        running = false;
        setState(ConnectionState.Disconnecting);

        if (socket != null) {
            Thread t = new Thread() {
                public void run() {
                    try {
                        socket.shutdownInput();
                    } catch (Exception e) {
                        Log.e(logTag, "MTTCPSocket stopClient Exception" + e.getMessage());
                        // A socket still connecting cannot shut down; closing it ends the connect.
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                        socket = null;
                        setState(ConnectionState.Disconnected);
                    }
                }
            };
            t.start();
        } else {
            setState(ConnectionState.Disconnected);
        }
    }

    /**
     * Runs on the connect thread and stays there as the read loop. The address is host or
     * host:port, and the port defaults to 9001; a port that is not a number throws and ends in
     * Disconnected.
     */
    private void connectWithTimeout(int timeout) {
        running = true;
        try {
            String ip = "";
            Log.i(logTag, "TCP: " + address);
            int idx = address.indexOf(':');
            if (idx >= 0) {
                ip = (address.substring(0, idx)).trim();
                port = Integer.valueOf(address.substring(idx + 1, address.length()));
            } else {
                ip = address.trim();
                port = 9001;
            }

            Log.i(logTag, "Address: " + ip);
            Log.i(logTag, "Port: " + port);
            Log.i(logTag, "Connecting...");

            setState(ConnectionState.Connecting);

            InetSocketAddress socketAddress = new InetSocketAddress(ip, port);

            socket = new Socket();
            if (socket != null) {
                socket.connect(socketAddress, timeout);

                runReadLoop();
            }
        } catch (Exception e) {
            Log.i(logTag, "Client Socket exception: " + e.getMessage());
            setState(ConnectionState.Disconnected);
        }
    }

    /**
     * Every exit closes the socket and moves the state through Disconnecting to Disconnected.
     */
    private void runReadLoop() {
        try {
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            Log.i(logTag, "Connected");
            setState(ConnectionState.Connected);

            byte[] buffer = new byte[2048];
            int bytesRead;

            while (running) {
                Arrays.fill(buffer, (byte) 0);
                bytesRead = inputStream.read(buffer, 0, buffer.length);
                if (bytesRead <= 0) {
                    Log.i(logTag, "*** Received 0");
                    running = false;
                    break;
                }

                byte[] data = Arrays.copyOfRange(buffer, 0, bytesRead);
                Log.i(logTag, "Received: " + Commands.bytesToHex(data));
                // Read boundaries are not reply boundaries here, so a length word or file marker
                // is only recognised when it opens a read while no reply is in progress.
                handleReceived(data);
            }

            Log.i(logTag, "Stopping Reading Data");
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e.getMessage());
        }

        setState(ConnectionState.Disconnecting);

        if (socket != null) {
            Log.i(logTag, "Closing socket...");
            try {
                socket.close();
            } catch (Exception e) {
                Log.e(logTag, "Exception: " + e.getMessage());
            }
            socket = null;
        }

        setState(ConnectionState.Disconnected);
    }

    /**
     * Starts a reply when payloadSize is 0, adds this read's bytes and reports completion or
     * progress. Nothing here clears the state after completion; only the command send methods do.
     */
    private synchronized void handleReceived(byte[] data) {
        int offset = 0;

        // The marker must open a read of at least eight bytes, with the size in bytes 4 to 7
        // big-endian: 00 00 10 00 means 4096, and a first byte of 0x80 or more gives a negative
        // size that is rejected.
        if ((payloadSize == 0) && (data.length >= 8) && (data[0] == 0) && (data[1] == 0x2) && (data[2] == (byte) 0x90) && (data[3] == 0x00)) {

            payloadSize = ((data[4] & 255) << 24) +
                    ((data[5] & 255) << 16) +
                    ((data[6] & 255) << 8) +
                    (data[7] & 255);

            if (payloadSize < 0) {
                Log.i(logTag, "Invalid File Payload Size: " + payloadSize);
                payloadSize = 0;
                payload = null;
                bytesReceived = 0;
                return;
            }

            // Grown as the file data arrives
            payload = new byte[0];
            bytesReceived = 0;

            Log.i(logTag, "File Payload Size: " + payloadSize);
            // File data follows a 13-byte prefix: marker, size and five more bytes.
            offset = 13;
        }

        // Normal packet
        if ((payloadSize == 0) && (data.length >= 2)) {
            payloadSize = (data[0] & 0xFF) << 8 |
                    (data[1] & 0xFF);

            payload = new byte[payloadSize];
            bytesReceived = 0;
            Log.i(logTag, "Payload Size: " + payloadSize);
            offset = 2;
        }

        if (data.length > offset) {
            appendPayload(data, offset);
        }

        // All data received
        if ((payloadSize > 0) && (bytesReceived >= payloadSize)) {
            if (listener != null) listener.onPayloadReceived(payload);
            return;
        } else if (listener != null && payloadSize != 0) {
            listener.onProgress((int) (((long) bytesReceived * 100) / payloadSize));
        }
    }

    /**
     * Copies no more than the reply still needs, so extra bytes are dropped. A file payload starts
     * empty and doubles, capped at payloadSize and never below the need, so it ends exactly
     * payloadSize long; normal replies are allocated in full.
     */
    private void appendPayload(byte[] data, int offset) {
        int count = Math.min(data.length - offset, payloadSize - bytesReceived);
        if (count <= 0 || payload == null || bytesReceived < 0) return;

        int needed = bytesReceived + count;
        if (payload.length < needed) {
            int grown = (int) Math.min((long) payloadSize, payload.length * 2L);
            payload = Arrays.copyOf(payload, Math.max(needed, grown));
        }
        System.arraycopy(data, offset, payload, bytesReceived, count);
        bytesReceived += count;
    }

    public PlainTcpClient() {

    }

    /**
     * Sends on a new thread: the first two command bytes become cMd-, their hex and a tilde, and
     * later bytes follow unchanged. Only the first chunk gets a length prefix, so it is capped at
     * 2046 bytes. cmd must hold at least two bytes, or the copy throws on that thread.
     */
    @Override
    public void sendCommand(final byte[] cmd) {
        try {
            Thread t = new Thread() {
                public void run() {

                    byte[] bytes = new byte[2];
                    System.arraycopy(cmd, 0, bytes, 0, 2);

                    String hdr = "cMd-" + Commands.bytesToHex(bytes) + "~";
                    Log.i(logTag, "Command String=" + hdr);

                    // Whole command packet to send
                    byte[] packet;
                    int rem = cmd.length - 2;

                    // Add the remaining data
                    if (rem > 0) {
                        packet = new byte[hdr.length() + rem];
                        System.arraycopy(hdr.getBytes(), 0, packet, 0, hdr.length());
                        System.arraycopy(cmd, 2, packet, hdr.length(), rem);
                    } else {
                        packet = hdr.getBytes();
                    }

                    // The receive state is cleared so that the reply to this command is parsed
                    // from its first bytes. The lock keeps the read thread from using it meanwhile.
                    synchronized (PlainTcpClient.this) {
                        payloadSize = 0;
                        bytesReceived = 0;
                        payload = null;
                    }

                    // Send data in chunks
                    int length = packet.length;
                    boolean firstChunk = true;
                    int dataSent = 0;
                    int chunkCount = 0;

                    while (dataSent < length) {
                        int maxChunkSize = 2048;
                        if (chunkCount == 0) maxChunkSize = 2046;

                        int chunkSize = length - dataSent;
                        if (chunkSize > maxChunkSize) {
                            chunkSize = maxChunkSize;

                            // Update the progress
                            if (listener != null)
                                listener.onPercentComplete(dataSent * 100 / length);
                        }

                        byte[] buffer = new byte[chunkSize];
                        System.arraycopy(packet, dataSent, buffer, 0, chunkSize);
                        // The prefix written here is this chunk's length, not the whole packet's.
                        sendPacket(firstChunk, buffer);
                        firstChunk = false;
                        dataSent += buffer.length;

                        chunkCount++;

                        if (listener != null)
                            listener.onPercentComplete(dataSent * 100 / length);
                    }
                }
            };
            t.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * On a new thread, sends the command text with a length prefix, then the header and the data
     * in chunks of up to 2048 bytes, neither with a prefix.
     */
    @Override
    public void sendCommandWithPayload(final byte[] cmd, final byte[] hdr, final byte[] payload) {
        try {
            Thread t = new Thread() {
                public void run() {
                    byte[] bytes = new byte[2];
                    System.arraycopy(cmd, 0, bytes, 0, 2);
                    byte[] header = hdr.clone();
                    byte[] data = payload.clone();

                    // From here hdr is the command text; the header parameter was cloned into
                    // header above.
                    String hdr = "cMd-" + Commands.bytesToHex(bytes) + "~";

                    Log.i(logTag, "Command String=" + hdr);

                    byte[] packet;
                    int rem = cmd.length - 2;
                    if (rem > 0) {
                        packet = new byte[hdr.length() + rem];
                        System.arraycopy(hdr.getBytes(), 0, packet, 0, hdr.length());
                        System.arraycopy(cmd, 2, packet, hdr.length(), rem);
                    } else {
                        packet = hdr.getBytes();
                    }

                    synchronized (PlainTcpClient.this) {
                        payloadSize = 0;
                        bytesReceived = 0;
                        // Qualified because the payload parameter hides the field.
                        PlainTcpClient.this.payload = null;
                    }

                    sendPacket(true, packet);
                    sendPacket(false, header);

                    // Send data in chunks
                    int length = data.length;
                    final int maxChunkSize = 2048;
                    int dataSend = 0;

                    while (dataSend < length) {
                        int chunkSize = length - dataSend;
                        if (chunkSize > maxChunkSize) {
                            chunkSize = maxChunkSize;

                            if (listener != null)
                                listener.onPercentComplete((int) (((long) dataSend * 100) / length));
                        }
                        byte[] buffer = new byte[chunkSize];
                        System.arraycopy(data, dataSend, buffer, 0, chunkSize);
                        sendPacket(false, buffer);
                        dataSend += buffer.length;

                        // Update the progress
                        if (listener != null)
                            listener.onPercentComplete((int) (((long) dataSend * 100) / length));
                    }
                }
            };
            t.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the command methods, this leaves the receive state unchanged.
     */
    @Override
    public void sendData(final byte[] packet) {
        sendPacket(false, packet);
    }

    @Override
    public void run() {

    }

    /**
     * The new thread connects with a 15000 ms timeout.
     */
    @Override
    public void connect() {
        try {
            Thread t = new Thread() {
                public void run() {
                    connectWithTimeout(15000);
                }
            };
            t.start();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void disconnect() {
        stopClient();
    }
}
