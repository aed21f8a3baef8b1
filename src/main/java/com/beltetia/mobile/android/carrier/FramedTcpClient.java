/*
 * Connects to a board over TCP, wraps each outgoing write in a four-byte header with a checksum,
 * and rebuilds replies from the framed stream it reads back. A connect thread opens the socket and
 * then stays in the read loop, where parseFrames cuts the bytes into frames and handleFrame folds
 * each frame into the current reply. Each send method starts its own thread, clears the shared
 * receive state under the object's lock, and writes the command text and any data as frames
 * through writeFrame. Completed replies go to listener.onPayloadReceived, receive progress to
 * onProgress and send progress to onPercentComplete.
 */
package com.beltetia.mobile.android.carrier;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

class FramedTcpClient extends CarrierBase {

    /**
     * Set by runReadLoop once connected; until then the write methods do nothing, since they check
     * outputStream for null.
     */
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Replaced on each connect by the port after the colon in the address, or by 9001 when there
     * is none.
     */
    protected int port = 9001;
    protected Socket socket = null;
    /**
     * Cleared by stopClient or by the end of the stream so that the read loop stops; set again on
     * each connect.
     */
    protected boolean running = false;

    /**
     * Receive state for the reply being assembled: payloadSize is the expected byte count, with 0
     * meaning no reply is in progress. handleFrame changes it under the object's lock, and the
     * send methods clear it under the same lock before each command; nothing clears it when a
     * reply completes.
     */
    protected int payloadSize = 0;
    protected int bytesReceived = 0;
    protected byte[] payload = null;

    private static final String logTag = "FramedTcpClient";

    /**
     * Unparsed tail of the last read, either a partial frame or fewer than four bytes, which is
     * put in front of the next read.
     */
    private byte[] pendingBytes = null;

    /**
     * A reply starts only while payloadSize is 0, and takes one of three forms: a type 3 file
     * transfer marked by 00 02 90 00 and a 32-bit size, a type 2 or 5 frame whose whole body is
     * the reply, or another frame whose first two bytes give the reply length. Later frames only
     * add bytes until payloadSize is reached.
     */
    private synchronized void handleFrame(final byte type, byte[] data) {
        int offset = 0;

        if ((payloadSize == 0) && (type == 3) && (data.length >= 8) && (data[0] == 0) && (data[1] == 0x2) && (data[2] == (byte) 0x90) && (data[3] == 0x00)) {

            // Read big-endian, so 00 00 10 00 gives 4096 bytes; a first size byte of 0x80 or more
            // makes the value negative, and the check below rejects it.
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
            // File data begins after a 13-byte prefix: the marker, the size and five more bytes.
            offset = 13;
        }

        // Normal packet
        if (payloadSize == 0) {

            // These frames have no length word, so the frame's own length becomes the reply length
            // and the reply completes as soon as it is copied.
            if ((type == 2) || (type == 5)) {
                payloadSize = data.length;

                if (data.length >= 1) {
                    payload = new byte[payloadSize];
                    bytesReceived = 0;
                }
            } else if (data.length >= 2) {
                // For example 01 2C gives a 300-byte reply, whose first bytes are the rest of this
                // frame after the length word.
                payloadSize = ((data[0] & 255) << 8) +
                        (data[1] & 255);

                payload = new byte[payloadSize];
                bytesReceived = 0;
                Log.i(logTag, "Payload Size: " + payloadSize);
                offset = 2;
            }
        }

        if (data.length > offset) {
            appendPayload(data, offset);
        }

        // All data received
        if ((payloadSize > 0) && (bytesReceived >= payloadSize)) {
            if (listener != null) listener.onPayloadReceived(payload);
        } else if (listener != null) {
            // Whole percent of payloadSize copied so far; 2035 of 4096 bytes gives 49.
            listener.onProgress((int) ((((float) bytesReceived / (float) payloadSize) * 100)));
        }
    }

    /**
     * Copies no more than the reply still needs, so bytes past its end are dropped. A file payload
     * starts empty and doubles, capped at payloadSize but never below what is needed: for a
     * 10000-byte file, chunks of 2035 and 2048 bytes make it 2035 and then 4083 long. Because both
     * limits end at payloadSize, the array is exactly payloadSize long on completion.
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

    /**
     * Frame layout: type byte 1, a two-byte size from toShortBytes, a checksum, then the data.
     * With hasPayload, a two-byte data length goes before the data and counts in the size, so a
     * 10-byte body becomes a 16-byte frame of size 12.
     */
    private void writeFrame(boolean hasPayload, byte[] data) {
        if (outputStream != null) {
            try {
                Log.i(logTag, "Write: " + Commands.bytesToHex(data));

                byte[] packet;
                int offset;

                int packetSize = data.length;
                if (hasPayload)
                    packetSize += 2;

                byte[] packetSizeBytes = toShortBytes(packetSize);

                packet = new byte[packetSize + 4 /*Header*/];

                packet[0] = 1;
                packet[1] = packetSizeBytes[0];
                packet[2] = packetSizeBytes[1];
                // Header checksum
                packet[3] = (byte) (0xff - (byte) (packet[0] + packet[1] + packet[2]));

                offset = 4;

                // Add length of payload
                if (hasPayload) {
                    byte[] bytes = toShortBytes(data.length);
                    packet[4] = bytes[0];
                    packet[5] = bytes[1];
                    offset = 6;
                }

                // Add data
                System.arraycopy(data, 0, packet, offset, data.length);

                Log.i(logTag, "WriteFinal: " + Commands.bytesToHex(packet));

                outputStream.write(packet);
                outputStream.flush();
            } catch (Exception e) {
                Log.i(logTag, "Send Data exception: " + e.getMessage());
            }
        }
    }

    /**
     * Clearing running and shutting down input on another thread makes the blocking read in
     * runReadLoop return, after which that loop closes the socket and reports Disconnected.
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
     * Runs on the connect thread and stays there until the connection ends, because runReadLoop
     * runs on the same thread. running is set first, so a disconnect during the connect leaves it
     * false.
     */
    private void connectWithTimeout(int timeout) {
        running = true;
        try {
            String ip = "";
            Log.i(logTag, "TCP: " + address);
            // The host is trimmed and the port is everything after the first colon, so "host:9100"
            // uses port 9100; a port that is not a number throws and ends in Disconnected.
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
     * Whatever ends the loop (end of stream, an error or running being cleared), the socket is
     * closed and the state passes through Disconnecting to Disconnected.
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
                // Returns -1 when the peer closes or stopClient shuts down input, which ends the
                // loop.
                bytesRead = inputStream.read(buffer, 0, buffer.length);
                if (bytesRead > 0) {
                    byte[] data = Arrays.copyOfRange(buffer, 0, bytesRead);
                    Log.i(logTag, "Received: " + Commands.bytesToHex(data));
                    parseFrames(data);
                } else {
                    Log.i(logTag, "*** Received 0  ::" + bytesRead);
                    running = false;
                    break;
                }
            }

            Log.i(logTag, "Stopping Reading Data");
        } catch (Exception e) {
            Log.e(logTag, "Exception : " + e.getMessage());
            e.printStackTrace();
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

    private void writeRaw(byte[] data) {
        if (outputStream != null) {
            try {
                Log.i(logTag, "Write: " + Commands.bytesToHex(data));

                outputStream.write(data);
                outputStream.flush();
            } catch (Exception e) {
                Log.i(logTag, "Send Data exception: " + e.getMessage());
            }
        }
    }

    /**
     * Each frame of type 2, 3 or 5 has a four-byte header (the type, a big-endian body length and
     * one byte not checked here) and then the body. For example 03 00 05, one more byte and five
     * body bytes give a five-byte frame, and parsing resumes nine bytes on. Bytes of any other
     * type are skipped one at a time.
     */
    private void parseFrames(byte[] data) {
        byte[] buf;
        int index = 0;

        // Join pending buffer and current buffer
        if (pendingBytes != null) {
            buf = new byte[pendingBytes.length + data.length];
            System.arraycopy(pendingBytes, 0, buf, 0, pendingBytes.length);
            System.arraycopy(data, 0, buf, pendingBytes.length, data.length);
        } else {
            buf = new byte[data.length];
            System.arraycopy(data, 0, buf, 0, data.length);
        }
        pendingBytes = null;

        // Scan for headers separating each command
        if (buf != null) {
            int len = buf.length;

            while ((index + 4) <= len) {

                byte headerType = buf[index];

                if ((headerType == 3) || (headerType == 2) || (headerType == 5)) {

                    // Check payload size
                    int payloadLen = (buf[index + 1] & 255) << 8 | ((int) buf[index + 2]) & 255;

                    // Do we have the entire payload ready
                    if ((index + 4 + payloadLen) <= len) {

                        // Create and fill packet
                        byte[] packet = new byte[payloadLen];
                        System.arraycopy(buf, index + 4, packet, 0, payloadLen);
                        index += (4 + payloadLen);

                        // Parse the command and properly handle the data
                        handleFrame(headerType, packet);
                    } else {
                        // Payload is still in progress, store the pending
                        // bytes so they can be joined with additional data
                        // when it arrives

                        int bytesToCopy = len - index;

                        // Kept from the type byte, so the next read re-parses the whole frame.
                        if (bytesToCopy > 0) {
                            pendingBytes = new byte[bytesToCopy];
                            System.arraycopy(buf, index, pendingBytes, 0, bytesToCopy);
                        }
                        break;
                    }
                } else {
                    index++;
                }
            }

            // Store any remaining bytes, they could still be command data
            if (pendingBytes == null) {
                int leftOver = len - index;
                if (leftOver > 0) {
                    pendingBytes = new byte[leftOver];
                    System.arraycopy(buf, index, pendingBytes, 0, leftOver);
                }
            }
        }
    }

    public FramedTcpClient() {
    }

    /**
     * Returns at once and sends on a new thread. The first two command bytes become the text cMd-,
     * their hex and a tilde, and later bytes follow unchanged; cmd must hold at least two bytes,
     * or the copy throws on that thread. A 5000-byte packet goes as 2046, 2048 and 906 bytes,
     * reporting progress 0, 40, 40, 81 and 100.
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

                    // Append the rest of the command bytes
                    if (rem > 0) {
                        packet = new byte[hdr.length() + rem];
                        System.arraycopy(hdr.getBytes(), 0, packet, 0, hdr.length());
                        System.arraycopy(cmd, 2, packet, hdr.length(), rem);
                    } else {
                        packet = hdr.getBytes();
                    }

                    // Uses the lock that handleFrame holds, so the read thread never sees a
                    // half-cleared state.
                    synchronized (FramedTcpClient.this) {
                        payloadSize = 0;
                        bytesReceived = 0;
                        payload = null;
                    }

                    // Write data in chunks
                    int length = packet.length;
                    boolean firstChunk = true;
                    int dataSent = 0;
                    int chunkCount = 0;

                    while (dataSent < length) {
                        int maxChunkSize = 2048;

                        // So we don't exceed the max packet size
                        // +Length word
                        if (chunkCount == 0) maxChunkSize = 2046;

                        int chunkSize = length - dataSent;
                        if (chunkSize > maxChunkSize) {
                            chunkSize = maxChunkSize;

                            // Update the progress
                            if (listener != null)
                                listener.onPercentComplete((int) (((long) dataSent * 100) / length));
                        }

                        byte[] buffer = new byte[chunkSize];
                        System.arraycopy(packet, dataSent, buffer, 0, chunkSize);
                        // Only the first frame carries a length word, and it holds that frame's
                        // length, not the whole packet's.
                        writeFrame(firstChunk, buffer);
                        firstChunk = false;
                        dataSent += buffer.length;

                        chunkCount++;

                        // Update the progress
                        if (listener != null)
                            listener.onPercentComplete((int) (((long) dataSent * 100) / length));
                    }
                }
            };
            t.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * On a new thread this writes three parts: the command text in a frame with a length word, the
     * header in one frame without one, and the data in frames of up to 2048 bytes without one.
     * Progress covers only the data.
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

                    // From here hdr names the command text; the header parameter was already
                    // cloned into header.
                    String hdr = "cMd-" + Commands.bytesToHex(bytes) + "~";
                    Log.i(logTag, "Command String=" + hdr);

                    // Whole command packet to send
                    byte[] packet;
                    int rem = cmd.length - 2;
                    if (rem > 0) {
                        packet = new byte[hdr.length() + rem];
                        System.arraycopy(hdr.getBytes(), 0, packet, 0, hdr.length());
                        System.arraycopy(cmd, 2, packet, hdr.length(), rem);
                    } else {
                        packet = hdr.getBytes();
                    }

                    synchronized (FramedTcpClient.this) {
                        payloadSize = 0;
                        bytesReceived = 0;
                        // Qualified because the payload parameter hides the field.
                        FramedTcpClient.this.payload = null;
                    }

                    // Write command
                    writeFrame(true, packet);
                    // Write header
                    writeFrame(false, header);

                    // Write data in chunks
                    int length = data.length;
                    final int maxChunkSize = 2048;
                    int dataSent = 0;

                    while (dataSent < length) {
                        int chunkSize = length - dataSent;
                        if (chunkSize > maxChunkSize) {
                            chunkSize = maxChunkSize;

                            if (listener != null)
                                listener.onPercentComplete((int) (((long) dataSent * 100) / length));
                        }
                        byte[] buffer = new byte[chunkSize];
                        System.arraycopy(data, dataSent, buffer, 0, chunkSize);
                        writeFrame(false, buffer);
                        dataSent += buffer.length;

                        // Update the progress
                        if (listener != null)
                            listener.onPercentComplete((int) (((long) dataSent * 100) / length));
                    }
                }
            };
            t.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * The receive state is cleared on the calling thread before the write thread starts. With no
     * output stream nothing is sent and the state is left as it is.
     */
    @Override
    public void sendData(final byte[] packet) {
        if (outputStream != null) {
            try {
                Thread t = new Thread() {
                    public void run() {
                        writeRaw(packet);
                    }
                };

                synchronized (FramedTcpClient.this) {
                    payloadSize = 0;
                    bytesReceived = 0;
                    payload = null;
                }

                t.start();
            } catch (Exception e) {
                Log.i(logTag, "Send Data exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void run() {

    }

    /**
     * The new thread connects with a 15000 ms timeout and then runs the read loop.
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
