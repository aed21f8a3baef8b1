/*
 * Turns card and file requests into byte frames headed by a two-byte code from Commands, sends
 * them through the Transport given to init, and routes that transport's callbacks to an
 * ExtendedListener. Every send first copies the frame's first two bytes into lastHeader. Each
 * later payload or progress event is read by comparing lastHeader with known codes, so the most
 * recently sent command alone decides how a reply is interpreted. init must run before any send,
 * because it stores the collaborators and registers this object as the transport's observer.
 */
package com.beltetia.mobile.android.carrier;

import android.content.Context;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;

class CarrierProtocol implements TransportObserver {
    protected Context context = null;
    protected ExtendedListener callback = null;
    protected Transport transport = null;
    /**
     * Starts as 00 00, which equals no code in Commands, so a reply that arrives before anything
     * is sent falls through to onPayloadReceived.
     */
    protected byte[] lastHeader = {0x00, 0x00};


    /**
     * Writes the value high byte first, so 300 becomes 00 00 01 2C.
     */
    static byte[] intToBytes(int value) {
        return new byte[]{
            (byte) ((value >> 24) & 0xFF),
            (byte) ((value >> 16) & 0xFF),
            (byte) ((value >> 8) & 0xFF),
            (byte) (value & 0xFF)
        };
    }

    /**
     * Adds a fixed offset to the millisecond time, multiplies by 10000 so that each millisecond
     * becomes 10000 units, and writes the result high byte first. A Date at millisecond 0 gives
     * 116444736000000000.
     */
    private byte[] dateToFileTime(Date dt) {
        byte[] retVal = new byte[8];
        long tsLong = dt.getTime();
        tsLong += 11644473600000L;
        tsLong *= 10000L;
        retVal[0] = (byte) ((tsLong >> 56) & 0xFF);
        retVal[1] = (byte) ((tsLong >> 48) & 0xFF);
        retVal[2] = (byte) ((tsLong >> 40) & 0xFF);
        retVal[3] = (byte) ((tsLong >> 32) & 0xFF);
        retVal[4] = (byte) ((tsLong >> 24) & 0xFF);
        retVal[5] = (byte) ((tsLong >> 16) & 0xFF);
        retVal[6] = (byte) ((tsLong >> 8) & 0xFF);
        retVal[7] = (byte) (tsLong & 0xFF);
        return retVal;
    }

    /**
     * The layout is the given bytes, one length byte, then the name. For deleteFile with "a.txt"
     * that is 70 04 05 followed by the five name bytes, eight bytes in all. Sizes come from
     * str.length(), so the layout assumes one byte per character.
     */
    private byte[] appendPrefixed(byte[] bytes, String str) {
        byte[] retVal = new byte[bytes.length + 1 + str.length()];
        int index = 0;
        System.arraycopy(bytes, 0, retVal, index, bytes.length);
        index += bytes.length;
        retVal[index] = (byte) str.length();
        index++;
        System.arraycopy(str.getBytes(), 0, retVal, index, str.length());
        index += str.length();
        return retVal;
    }

    /**
     * The frame is the header, a four-byte length equal to dataLen + 8, a length byte, the name,
     * and, when secretKey is non-null, the first 16 bytes of the key's SHA-256. The +8 matches the
     * eight timestamp bytes that the write methods send beside the blob. For example, header 70 05
     * with name "log", a 100-byte blob and no key gives 10 bytes, with length field 00 00 00 6C.
     */
    private byte[] buildHashedPacket(byte[] header, String name, int dataLen, String secretKey) {
        int total = header.length + 4 + 1 + name.length();
        if (secretKey != null)
            total += 16;
        byte[] retVal = new byte[total];
        int index = 0;
        System.arraycopy(header, 0, retVal, index, header.length);
        index += header.length;
        byte[] lenBytes = intToBytes(dataLen + 8);
        System.arraycopy(lenBytes, 0, retVal, index, lenBytes.length);
        index += lenBytes.length;
        retVal[index] = (byte) name.length();
        index++;
        System.arraycopy(name.getBytes(), 0, retVal, index, name.length());
        index += name.length();
        if (secretKey != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(secretKey.getBytes());
                byte[] hash = digest.digest();
                // If the digest fails, the exception is swallowed and the 16 hash bytes stay zero,
                // because the array is newly allocated.
                System.arraycopy(hash, 0, retVal, index, 16);
            } catch (Exception e) {
            }
        }
        return retVal;
    }

    /**
     * Uses the same name layout as buildHashedPacket, but the four length bytes are replaced by
     * eight bytes left at zero. readFile with "a" gives 70 03, eight zeros, 01 and the name byte,
     * 12 bytes in all.
     */
    private byte[] buildNamedPacket(byte[] header, String name, String secretKey) {
        int total = header.length + 8 + 1 + name.length();
        if (secretKey != null)
            total += 16;
        byte[] retVal = new byte[total];
        int index = 0;
        System.arraycopy(header, 0, retVal, index, header.length);
        index += header.length;
        index += 8;
        retVal[index] = (byte) name.length();
        index++;
        System.arraycopy(name.getBytes(), 0, retVal, index, name.length());
        index += name.length();
        if (secretKey != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(secretKey.getBytes());
                byte[] hash = digest.digest();
                System.arraycopy(hash, 0, retVal, index, 16);
            } catch (Exception e) {
            }
        }
        return retVal;
    }

    /**
     * The header is remembered before sending, so any reply or progress callback, even one
     * delivered during the send, is matched against this command. With a null or empty header, or
     * no transport, nothing is sent and lastHeader is unchanged.
     */
    private void sendFrame(byte[] header, byte[] timestamp, byte[] data) {
        if (header != null && header.length > 0 && transport != null) {
            rememberHeader(header);
            transport.sendCommandWithPayload(header, timestamp, data);
        }
    }

    /**
     * Packets shorter than two bytes leave lastHeader as it was, so their replies are still read
     * as belonging to the previous command.
     */
    private void rememberHeader(byte[] packet) {
        if (packet != null && packet.length >= 2) {
            lastHeader[0] = packet[0];
            lastHeader[1] = packet[1];
        }
    }

    private boolean matchesHeader(byte[] header) {
        return header != null && header.length >= 2 && lastHeader[0] == header[0] && lastHeader[1] == header[1];
    }

    /**
     * Passing this object as the observer is what routes the transport's state, progress and
     * payload events into this class. With a null transport, every send, connect and disconnect
     * does nothing.
     */
    public void init(Context context, ExtendedListener callback, Transport transport) {
        this.context = context;
        this.callback = callback;
        this.transport = transport;
        if (this.transport != null) {
            this.transport.initialize(this.context, this);
        }
    }

    @Override
    public void onStateChanged(com.beltetia.mobile.android.carrier.ConnectionState state) {
        if (callback != null)
            callback.onStateChanged(state);
    }

    public void readFile(String name) {
        byte[] packet = buildNamedPacket(Commands.readFile, name, null);
        sendRaw(packet);
    }

    /**
     * blob and date must be non-null. The hashed header, the eight-byte timestamp and the blob go
     * out as the three parts of one sendCommandWithPayload call.
     */
    public void writeLockedFile(String name, String secretKey, Date date, byte[] blob) {
        byte[] header = buildHashedPacket(Commands.writeLockedFile, name, blob.length, secretKey);
        byte[] timestamp = dateToFileTime(date);
        sendFrame(header, timestamp, blob);
    }

    public void writeFile(String name, Date date, byte[] blob) {
        byte[] header = buildHashedPacket(Commands.writeFile, name, blob.length, null);
        byte[] timestamp = dateToFileTime(date);
        sendFrame(header, timestamp, blob);
    }

    /**
     * Sends through transport.sendCommand; sendBytes differs only in calling sendData instead.
     */
    public void sendRaw(byte[] data) {
        if (data != null && data.length > 0 && transport != null) {
            rememberHeader(data);
            transport.sendCommand(data);
        }
    }

    /**
     * A true result means only that transport.connect returned without throwing; the resulting
     * state arrives later through onStateChanged.
     */
    public boolean connect() {
        boolean retVal = false;
        if (transport != null) {
            try {
                transport.connect();
                retVal = true;
            } catch (Exception ex) {
            }
        }
        return retVal;
    }

    /**
     * Progress is forwarded only while the last command is a read-type code or fingerprint. For
     * any other command it is dropped.
     */
    @Override
    public void onProgress(int percentComplete) {
        if (matchesHeader(Commands.readFile)
            || matchesHeader(Commands.readLockedFile)
            || matchesHeader(Commands.setExtra)
            || matchesHeader(Commands.sendSecure)
            || matchesHeader(Commands.fingerprint)) {
            if (callback != null)
                callback.onProgress(percentComplete);
        }
    }

    public void readLockedFile(String name) {
        byte[] packet = buildNamedPacket(Commands.readLockedFile, name, null);
        sendRaw(packet);
    }

    public void sendBytes(byte[] data) {
        if (data != null && data.length > 0 && transport != null) {
            rememberHeader(data);
            transport.sendData(data);
        }
    }

    public boolean disconnect() {
        boolean retVal = false;
        if (transport != null) {
            try {
                transport.disconnect();
                retVal = true;
            } catch (Exception ex) {
            }
        }
        return retVal;
    }

    public void getEnrolledCount() {
        sendRaw(Commands.enrolledCount);
    }

    /**
     * This is the write-side counterpart of onProgress: values pass through only after writeFile,
     * writeLockedFile, sendChunk or sendFlag.
     */
    @Override
    public void onPercentComplete(int value) {
        if (matchesHeader(Commands.writeFile)
            || matchesHeader(Commands.sendChunk)
            || matchesHeader(Commands.sendFlag)
            || matchesHeader(Commands.writeLockedFile)) {
            if (callback != null)
                callback.onPercentComplete(value);
        }
    }

    /**
     * Unlike readFile there is no eight-byte gap, so the length byte follows the header directly.
     */
    public void deleteFile(String name) {
        byte[] packet = appendPrefixed(Commands.deleteFile, name);
        sendRaw(packet);
    }

    /**
     * Branches are tried in order and the first match wins, so a payload is classified by
     * lastHeader and not by its own content. Payloads under two bytes have no status pair to test
     * and are forwarded whole.
     */
    @Override
    public void onPayloadReceived(byte[] data) {
        if (callback == null)
            return;
        if (data.length < 2) {
            callback.onPayloadReceived(data);
            return;
        }
        if (matchesHeader(Commands.enroll)) {
            // A reply beginning 90 00 counts as success. The code is the signed third byte, so 90
            // 00 05 gives onEnroll(true, 5), 0x85 arrives as -123, and 6A 80 gives onEnroll(false,
            // 0).
            boolean ok = data[0] == (byte) 0x90 && data[1] == 0x00;
            int code = ok && data.length > 2 ? data[2] : 0;
            callback.onEnroll(ok, code);
            return;
        }
        if (matchesHeader(Commands.writeLockedFile)
            || matchesHeader(Commands.writeFile)
            || matchesHeader(Commands.sendChunk)
            || matchesHeader(Commands.sendFlag)) {
            boolean ok = data[0] == (byte) 0x90 && data[1] == 0x00;
            callback.onFileWrite(ok);
            return;
        }
        if (matchesHeader(Commands.deenrollAll)) {
            boolean ok = data[0] == (byte) 0x90 && data[1] == 0x00;
            callback.onDeenroll(ok);
            return;
        }
        if (matchesHeader(Commands.verify)) {
            boolean ok = data[0] == (byte) 0x90 && data[1] == 0x00;
            int code = ok && data.length > 2 ? data[2] : 0;
            callback.onVerify(ok, code);
            return;
        }
        if (matchesHeader(Commands.enrolledCount)) {
            // The enrolled count needs the success status plus a third byte. Any other reply is
            // ignored.
            if (data[0] == (byte) 0x90 && data[1] == 0x00 && data.length >= 3) {
                callback.onEnrolledCount(data[2]);
            }
            return;
        }
        if (matchesHeader(Commands.randomNumber)) {
            if (data[0] == (byte) 0x90 && data[1] == 0x00) {
                // The two status bytes are stripped, so 90 00 AA BB yields {AA, BB}. A bare 90 00,
                // or a failing status, yields no callback.
                int payloadLen = data.length - 2;
                if (payloadLen > 0) {
                    byte[] payload = new byte[payloadLen];
                    System.arraycopy(data, 2, payload, 0, payloadLen);
                    callback.onRandomNumber(payload);
                }
            }
            return;
        }
        if (matchesHeader(Commands.fingerprint)) {
            // The whole reply is passed on, status bytes included.
            callback.onFingerprint(data);
            return;
        }
        if (matchesHeader(Commands.directory)) {
            ArrayList<String> values = new ArrayList<>();
            // Each entry is a length byte, eight skipped bytes, then that many name bytes, and
            // parsing starts at index 0. A 12-byte reply of 03, eight bytes and 'a' 'b' 'c' yields
            // ["abc"]. Replies of eight bytes or fewer yield nothing.
            if (data.length > 8) {
                int pos = 0;
                while (pos < data.length) {
                    int len = data[pos] & 0xFF;
                    pos += 9;
                    // Parsing stops at the first entry whose skipped bytes or name would run past
                    // the end, and the names already read are kept.
                    if (pos > data.length || len > data.length - pos) {
                        break;
                    }
                    byte[] raw = new byte[len];
                    for (int i = 0; i < len; i++) {
                        raw[i] = data[pos];
                        pos++;
                    }
                    try {
                        // The constructor that takes a charset name declares
                        // UnsupportedEncodingException. If it is thrown, that entry is skipped and
                        // parsing goes on.
                        String item = new String(raw, "UTF-8");
                        values.add(item);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // An empty list produces no callback at all.
            if (!values.isEmpty() && callback != null) {
                String[] strings = values.toArray(new String[values.size()]);
                callback.onDirectoryList(strings);
            }
            return;
        }
        if (matchesHeader(Commands.deleteFile)) {
            boolean ok = data[0] == (byte) 0x90 && data[1] == 0x00;
            callback.onFileDelete(ok);
            return;
        }
        if (matchesHeader(Commands.sendSecure)
            || matchesHeader(Commands.readLockedFile)
            || matchesHeader(Commands.setExtra)
            || matchesHeader(Commands.readFile)) {
            callback.onFileRead(data);
            return;
        }
        // Anything not matched above falls through to here unchanged. That includes replies to the
        // LED, cardStatus, vStatus, customerNumber and cardSerial commands.
        callback.onPayloadReceived(data);
    }

    /**
     * Each sender from here on writes a bare two-byte code through sendRaw. Its reply is decoded
     * by the matching branch of onPayloadReceived, if one exists.
     */
    public void getDirectory() {
        sendRaw(Commands.directory);
    }

    public void lightRedLed() {
        sendRaw(Commands.ledRed);
    }

    public void lightGreenLed() {
        sendRaw(Commands.ledGreen);
    }

    public void lightBlueLed() {
        sendRaw(Commands.ledBlue);
    }

    public void ledChase() {
        sendRaw(Commands.ledChase);
    }

    public void getFingerprint() {
        sendRaw(Commands.fingerprint);
    }

    public void deenrollAll() {
        sendRaw(Commands.deenrollAll);
    }

    public void getCardStatus() {
        sendRaw(Commands.cardStatus);
    }

    public void enroll() {
        sendRaw(Commands.enroll);
    }

    public void getVStatus() {
        sendRaw(Commands.vStatus);
    }

    public void getCustomerNumber() {
        sendRaw(Commands.customerNumber);
    }

    public void verify() {
        sendRaw(Commands.verify);
    }

    public void getRandomNumber() {
        sendRaw(Commands.randomNumber);
    }

    public void getCardSerial() {
        sendRaw(Commands.cardSerial);
    }
}
