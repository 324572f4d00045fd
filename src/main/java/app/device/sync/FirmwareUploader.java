/*
 * Moves a file to the device on the other end of a transport and collects a streamed download
 * back, using one integer `state` that every callback reads and changes. `openFile` or
 * `startStreamUpload` sets state 7 and calls `advanceState`, which queues handshake commands.
 * `receive` parses each notification or reply frame and moves the state on. It answers a range
 * reply with command 0x16 or 0x15, a window request by reading 20-byte chunks, and a completion by
 * closing the file. `onValue` counts each acknowledged chunk and resends failed command writes.
 * Commands go through `sendQueue` with one packet in flight, and the slot is released at the end
 * of `receive`.
 */
package app.device.sync;

import android.os.Handler;

import app.util.MapBuilder;
import app.store.CallbackDispatcher;
import app.store.memory.BasicReply;
import app.store.memory.DataSnapshot;
import app.store.memory.DataSource;
import app.store.memory.FullReply;
import app.store.memory.SimpleReply;
import app.motion.device.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Registers itself as receiver, value listener and marker, so every transport callback lands in
 * this one object and shares its transfer fields.
 */
public class FirmwareUploader extends DeviceSession implements DataReceiver, ValueListener, Tag {
    /**
     * Copy of the packet last handed to the transport; `onValue` resends it on a failed write and
     * clears it on success or after the third retry.
     */
    public byte[] pendingData = null;
    public int retryCount = 0;
    /**
     * Device-seconds mark stored by `sendTimeStatus`; the next opcode 4 reply in `receive` is
     * compared against it and then it is set back to 0, so each mark is checked once.
     */
    public long afMark = 0L;
    public File firmwareFile = null;
    public ResultListener mode = null;
    public boolean modeActive = false;
    public FileChannel fileChannel = null;
    public String pendingTag = null;
    public int fileSize = 0;
    public int packetCount = 0;
    public int resumeCount = 0;
    /**
     * Number of 20-byte packets sent before waiting for the next window request; recomputed from
     * each methodId 2 notification by rounding the byte window up to whole packets.
     */
    public int windowSize = 8;
    /**
     * Transfer state shared by all callbacks. 0 is the only state in which `sendFile`,
     * `onFileSaved`, `onDataKey`, `receiveFile`, `onRetry` and `onIdle` start work; 7 is set
     * before `advanceState`; 10 follows a handshake command; 2 and 12 wait for the 0x16 and 0x15
     * answers; 3 is sending chunks; 4 waits for a window request; 5 follows completion; 11 waits
     * for the flags byte; 13 collects streamed bytes.
     */
    public int state = 0;
    public Handler handler = null;
    /**
     * Milliseconds `readChunk` waits before each chunk. `openFile` resets it to 0 whenever it
     * opens a new channel, and a methodId 3 notification raises it in steps of 8 up to 80.
     */
    public int delayMillis = 0;
    public boolean atEnd = false;
    /**
     * Selects whether the window comes from bytes 1-2 or bytes 7-10 of a methodId 2 notification;
     * `onValue` stops at `windowSize` only while it is true.
     */
    public boolean useDefaultWindow = true;
    /**
     * When true, `openFile` reuses the open channel instead of reopening. Every caller shown sets
     * it to false first, and `openFile` clears it again after use.
     */
    public boolean keepChannel = false;
    /**
     * Set by `startStreamUpload` so that the next range reply sizes the download buffer instead of
     * resuming an upload.
     */
    public boolean awaitingStream = false;
    public ByteArrayOutputStream streamBuffer = null;
    public byte[] bondKey = null;
    public boolean pendingDevNonce = false;
    /**
     * Single reply object reused by `createSource`; each call reloads it, so a result that was
     * returned earlier is overwritten.
     */
    public DataSnapshot replyParser = new DataSnapshot();

    /**
     * Pointing the base session's three hooks at this instance is required before any callback;
     * otherwise replies and write results would not reach `receive` and `onValue`.
     */
    public FirmwareUploader() {
        this.receiver = this;
        this.valueListener = this;
        this.marker = this;
    }

    @Override
    public DataSource sourceFor(String str) {
        if ("".equals(str)) {
            FullReply reply = new FullReply();
            HashMap values = payloads;
            if (reply.values == null) {
                reply.values = new HashMap<>();
            }
            reply.values.clear();
            reply.values.putAll(values);
            reply.refresh();
            reply.keys.clear();
            for (String key : (Set<String>) values.keySet()) {
                if (!key.equals("")) {
                    continue;
                }
                byte[] bs = (byte[]) values.get(key);
                ByteUtils.toHex(bs);
                reply.keys.add("opstatus");
                reply.keys.add("opcode");
                // Every parsed frame needs at least three bytes, and every four-byte decoder below
                // needs at least four data bytes; shorter input throws
                // ArrayIndexOutOfBoundsException.
                byte opcode = bs[1];
                reply.opcode = opcode;
                byte status = bs[2];
                reply.status = status;
                String name = "bondkey";
                // Opcodes 33, 34, 35, 8 and 9 are tested before the shared status check, so they
                // handle a failed status themselves instead of adding "derr".
                if (opcode == 33) {
                    if (status != 1) {
                        reply.opcode33Value = 1000000000L;
                    } else {
                        byte[] data = Arrays.copyOfRange(bs, 3, bs.length);
                        // Little-endian 32-bit assembly: data bytes 10 27 00 00 give 0x2710 =
                        // 10000; a status other than 1 stores the fixed value 1000000000 instead.
                        reply.opcode33Value = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
                                | (data[3] & 0xff) << 24;
                    }
                    name = "";
                } else if (opcode == 34) {
                    if (status != 1) {
                        reply.opcode34Value = 1000000000L;
                    } else {
                        byte[] data = Arrays.copyOfRange(bs, 3, bs.length);
                        reply.opcode34Value = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
                                | (data[3] & 0xff) << 24;
                    }
                    name = "";
                } else if (opcode == 35) {
                    if (status != 1) {
                        reply.opcode35Value = 1000000000L;
                    } else {
                        byte[] data = Arrays.copyOfRange(bs, 3, bs.length);
                        reply.opcode35Value = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
                                | (data[3] & 0xff) << 24;
                    }
                    name = "";
                } else if (opcode == 8) {
                    if (status != 1) {
                        reply.productId = -1;
                    } else {
                        byte[] data = Arrays.copyOfRange(bs, 3, bs.length);
                        reply.productId = 0;
                        // Each data byte is shifted by eight bits per position, so any length is
                        // accepted; data 34 12 yields 0x1234, and a failed status yields -1.
                        for (int i = 0; i < data.length; i++) {
                            reply.productId |= (data[i] & 0xff) << i * 8;
                        }
                    }
                    name = "prodId";
                } else if (opcode == 9) {
                    // The key name stays at its initial "bondkey", so that key is listed even when
                    // the status fails and no bytes were stored.
                    if (status == 1) {
                        reply.values.put("bondkey", Arrays.copyOfRange(bs, 3, bs.length));
                    }
                } else if (status != 1) {
                    name = "derr";
                } else if (opcode == 1) {
                    byte[] data = Arrays.copyOfRange(bs, 3, bs.length);
                    reply.opcode1Value = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
                            | (data[3] & 0xff) << 24;
                    name = "";
                } else if (opcode == 2) {
                    reply.opcode2Data = Arrays.copyOfRange(bs, 3, bs.length);
                    name = "";
                } else if (opcode == 3) {
                    reply.cmac = Arrays.copyOfRange(bs, 3, bs.length);
                    name = "cmac";
                } else if (opcode == 4) {
                    byte[] data = Arrays.copyOfRange(bs, 3, bs.length);
                    reply.afStatus = 0L;
                    // The value stays 0 unless exactly four data bytes follow; longer or shorter
                    // data is ignored.
                    if (data.length == 4) {
                        reply.afStatus = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
                                | (data[3] & 0xff) << 24;
                    }
                    name = "afstatus";
                } else if (opcode == 5) {
                    byte[] data = Arrays.copyOfRange(bs, 3, bs.length);
                    reply.opcode5Value = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
                            | (data[3] & 0xff) << 24;
                    name = "";
                } else if (opcode == 6) {
                    reply.devNonce = Arrays.copyOfRange(bs, 3, bs.length);
                    name = "devnonce";
                } else if (opcode == 7) {
                    reply.prvCmac = Arrays.copyOfRange(bs, 3, bs.length);
                    name = "prvcmac";
                } else {
                    // Unknown opcodes other than 10 skip the name, leaving only the "opstatus" and
                    // "opcode" keys added above.
                    if (opcode != 10) {
                        continue;
                    }
                    name = "bComplete";
                }
                reply.keys.add(name);
            }
            return reply;
        }
        if ("".equals(str)) {
            // This branch and the next fill only opcode and status from the frame and add no data
            // fields.
            SimpleReply reply = new SimpleReply();
            HashMap values = payloads;
            if (reply.values == null) {
                reply.values = new HashMap<>();
            }
            reply.values.clear();
            reply.values.putAll(values);
            reply.refresh();
            reply.keys.clear();
            for (String key : (Set<String>) values.keySet()) {
                if (!key.equals("")) {
                    continue;
                }
                byte[] bs = (byte[]) values.get(key);
                ByteUtils.toHex(bs);
                reply.keys.add("opstatus");
                reply.keys.add("opcode");
                reply.opcode = bs[1];
                reply.status = bs[2];
            }
            return reply;
        }
        if ("".equals(str)) {
            BasicReply reply = new BasicReply();
            HashMap values = payloads;
            if (reply.values == null) {
                reply.values = new HashMap<>();
            }
            reply.values.clear();
            reply.values.putAll(values);
            reply.refresh();
            reply.keys.clear();
            for (String key : (Set<String>) values.keySet()) {
                if (!key.equals("")) {
                    continue;
                }
                byte[] bs = (byte[]) values.get(key);
                ByteUtils.toHex(bs);
                reply.keys.add("opstatus");
                reply.keys.add("opcode");
                reply.opcode = bs[1];
                reply.status = bs[2];
            }
            return reply;
        }
        return createSource();
    }

    /**
     * Chooses the next handshake step from `state` and the received tag. A null tag in state 7 or
     * 10 only posts the finished message. In state 7 a tag equal to `pendingTag` moves to 6, and
     * any other tag sends command 1 through state 8. In state 10 another tag sends command 4
     * through state 9. A null tag in any other state sends command 1, and a non-null tag there
     * does nothing.
     */
    public final void advanceState(String str) {
        if ((state == 7 || state == 10) && str == null) {
            notifyFinished();
            return;
        }
        if (state == 10 || state == 7) {
            // `pendingTag` may be null, in which case equals is false and the mismatch path is
            // taken.
            if (str.equals(pendingTag)) {  // was pending file
                state = 6;
                ((CallbackDispatcher) transport).handleMessage("", "");
                return;
            }
            if (state == 7) {
                state = 8;
                str = null;  // recalculate what to do in next statement
            }
            else {
                state = 9;
            }
        }
        if (state != 8 && str != null) {
            if (state == 9) {
                state = 10;
                sendCommand(4, new byte[]{}, "", "");
            }
            return;
        }
        state = 10;
        sendCommand(1, new byte[]{}, "", "");
    }

    @Override
    public void onDataKey(byte[] bArray, String str) {

        if (state != 0) {
            return;
        }

        if (bArray == null) {
            return;
        }

        long sys_time = System.currentTimeMillis();
        String time = (new Date()).toString();
        time = time.replace(" ", "");
        time = time.replace(":", "");
        String distinctFilename = UUID.randomUUID().toString() + "_" + time + "_" + sys_time;
        File btFile = new File(MapBuilder.concat(str, distinctFilename));
        if (btFile.exists()) {
            btFile.delete();
        }
        try {
            OutputStream oFile = new FileOutputStream(btFile);

            oFile.write(bArray);
            oFile.flush();
            oFile.close();
            keepChannel = false;
            openFile(btFile, "");
        }
        catch (FileNotFoundException err) {
            err.printStackTrace();
        }
        catch (IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * When a transfer is running (state not 0) and the event is 5, 0x89 or 0x101, the handshake
     * restarts through `advanceState(null)`, except while chunks are being sent (states 3 and 4).
     * In state 0 or for other events the "authsentinel" summary is written instead.
     */
    public void handleEvent(String str, int event) {
        boolean proc = false;

        if ("".equals(str)) {
            writeGetSummary(new byte[]{-1}, "batlvl");
            proc = true;
        }
        if (proc) {
            return;
        }

        if ("".equals(str)) {
            if (state != 0 && (event == 5 || event == 0x89 || event == 0x101)) {
                if (state != 4 && state != 3) {
                    advanceState(null);
                }
            }
            else {
                writeGetSummary(new byte[]{}, "authsentinel");
            }
        } else if (! "".equals(str) && "".equals(str)
                && state == 11 && (event == 5 || event == 0x89 || event == 0x101)) {
            notifyBootloader();
        }
    }

    @Override
    public ResultListener getResultListener() {
        // The relay is returned only while `modeActive`; the flags and completion paths in
        // `receive` set and clear both fields.
        ResultListener current = mode;

        // the bootloader handler takes over while it is active
        if (current != null && modeActive) {
            return current;
        }
        return resultListener;
    }

    /**
     * Reads the next chunk and hands it to the transport. An offset of -1 continues from the
     * channel's current position. The size is the smaller of the bytes left and `readSize`: with
     * fileSize 1000, position 990 and readSize 20, it reads 10 bytes. Reaching fileSize sets
     * `atEnd` and state 4 so no further chunk is read.
     */
    public final void readChunk(long offset, int readSize) {
        long startPoint;
        ByteBuffer buff;
        int dataSize = 0;

        if (fileChannel == null) {
            return;
        }

        try {
            if (offset != -1) {
                fileChannel.position(offset);
            }
            startPoint = fileChannel.position();

            // read the next chunk
            dataSize = (int) (fileSize - startPoint);
            if (dataSize > readSize) {
                dataSize = readSize;
            }
            buff = ByteBuffer.allocate(dataSize);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            dataSize = fileChannel.read(buff);

            atEnd = (fileChannel.position() == fileSize);
            if (atEnd) {
                state = 4;
            }

            if (delayMillis > 0) {
                // `new Handler()` binds to the calling thread's Looper, so the delayed send runs
                // on that thread.
                if (handler == null) {
                    handler = new Handler();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendChunk(buff.array());
                    }
                }, delayMillis);
            }
            else {
                // Dropping the handler when there is no delay means a later nonzero delay creates
                // a fresh one.
                handler = null;
                sendChunk(buff.array());
            }

        }
        catch (IOException err) {
            err.printStackTrace();
        }
    }

    // hands a chunk of file data to the transport
    private void sendChunk(byte[] b) {
        // An empty chunk, as after the file end, sends nothing.
        if (b != null && b.length > 0) {
            if (transport == null) {
                return;
            }
            ((CallbackDispatcher) transport).handleData("", "", b);
        }
    }

    @Override
    public void receive(byte[] bArray, String str) {
        int processed = 1;
        int battery = 0;

        if ("".equals(str)) {
            writeGetSummary((byte[]) bArray.clone(), "batlvl");
            battery = 1;
        }
        if (battery != 0) {
            return;
        }

        if ("".equals(str)) {
            // Any other first byte or a frame shorter than two bytes sets `processed` to 0 and is
            // passed on raw.
            if (bArray != null && bArray.length >= 2 && bArray[0] == (byte) -128) {
                putBytes(bArray, "");
                DataSource bleResult = sourceFor("");
                payloads.remove("");
                // Builds a five-byte "afstatus" summary: a status byte, then afTime little-endian.
                // Status 1 needs a successful reply, a nonzero `afMark`, and afTime either -1 or
                // at least the mark and nonzero. With afMark 5000, afTime 6000 gives 1 and afTime
                // 4000 gives 0.
                if (bleResult.getUnsignedByte("opcode") == 0x4) {
                    byte[] b = new byte[5];
                    long afTime = bleResult.getLong("afstatus");

                    if (bleResult.getUnsignedByte("opstatus") == 0x1 && afMark != 0) {
                        if (afTime != -1 && (afTime < afMark || afTime == 0)) {
                            b[0] = (byte) 0;  // status
                        }
                        else {
                            b[0] = (byte) 1;  // status
                        }
                    }
                    else {
                        b[0] = (byte) 0;  // status
                    }
                    afMark = 0;
                    b[1] = (byte) (afTime & 0xff);  // timestamp
                    b[2] = (byte) ((afTime >> 8) & 0xff);
                    b[3] = (byte) ((afTime >> 16) & 0xff);
                    b[4] = (byte) ((afTime >> 24) & 0xff);
                    writeGetSummary(b, "afstatus");
                }
                else if (bleResult.getUnsignedByte("opcode") == 0x16) {
                    int flasherStatus = bleResult.getUnsignedByte("opstatus");

                    if (flasherStatus != 0x1) {
                        byte[] b = new byte[2];
                        b[0] = (byte) 0x0;
                        b[1] = (byte) flasherStatus;
                        writeGetSummary(b, "wstatus");
                    }
                    else {
                        if (state == 2 && fileChannel != null) {
                            state = 4;
                            packetCount = 0;  // reset the counter
                            atEnd = false;
                        }
                        else {
                            if (fileChannel != null) {
                                state = 0;
                                try {
                                    fileChannel.close();
                                }
                                catch (IOException err) {
                                    err.printStackTrace();
                                }
                                fileChannel = null;
                                packetCount = 0;  // reset the counter
                                resumeCount = 0;
                                atEnd = false;  // allow re-reading file
                                byte[] b = new byte[2];
                                b[0] = (byte) 0x0;
                                b[1] = (byte) 0x6;
                                writeGetSummary(b, "wstatus");
                            }
                        }
                    }
                }
                else if (bleResult.getUnsignedByte("opcode") == 0x15) {
                    // Answer to command 0x15 from state 12; acceptance moves to state 13, where
                    // data notifications are collected. Any other outcome drops the download
                    // buffer and resets the counters to idle.
                    if (bleResult.getUnsignedByte("opstatus") == 0x1 && state == 12) {  // accepted
                        state = 13;
                    }
                    else {
                        try {
                            streamBuffer.close();
                        }
                        catch (IOException err) {
                            err.printStackTrace();
                        }
                        streamBuffer = null;
                        state = 0;
                        fileSize = 0;
                        packetCount = 0;
                        resumeCount = 0;
                    }
                }
                else if (bleResult.getUnsignedByte("opcode") == 0x7e) {
                    int flasherStatus = bleResult.getUnsignedByte("opstatus");

                    flasherStatus = bleResult.getUnsignedByte("opstatus");
                    if (flasherStatus != 0x1) {
                        byte[] b = new byte[2];
                        b[0] = (byte) 0x0;
                        b[1] = (byte) 0x6;
                        writeGetSummary(b, "wstatus");
                    }
                }
                else if (pendingDevNonce && bleResult.getUnsignedByte("opcode") == 0x6) {
                    pendingDevNonce = false;
                    if (bleResult.getUnsignedByte("opstatus") == 0x1) {
                        byte[] devNonce = bleResult.getBytes("devnonce");
                        byte[] mac = new byte[0];
                        byte[] key = bondKey;
                        if (key != null && devNonce != null) {
                            // MAC over the device nonce, keyed with the bond key
                            mac = new byte[16];
                            KeyParameter keyParam = new KeyParameter(key);
                            AESEngine cipher = new AESEngine();
                            CMac macEngine = new CMac(cipher);
                            macEngine.init(keyParam);
                            macEngine.update(devNonce, 0, devNonce.length);
                            macEngine.doFinal(mac, 0);
                        }
                        sendCommand(0xa, mac);
                    }
                    else {
                        dispatch(bleResult);
                    }
                }
                else {
                    // The stored bond key reply is dispatched only on success, but command 4 is
                    // queued either way.
                    if (bleResult.getUnsignedByte("opcode") == 0x9) {
                        if (bleResult.getUnsignedByte("opstatus") == 1) {
                            dispatch(bleResult);
                        }
                        sendRawCommand(4, new byte[]{});
                    }
                    else {
                        dispatch(bleResult);
                    }
                }
            }
            else {
                processed = 0;
            }
            if (processed == 0) {
                putBytes(bArray, str);
                dispatchKey(str);
            }

        } else if ("".equals(str)) {
            if (bArray != null && bArray.length >= 2 && bArray[0] == (byte) 0x70) {
                putBytes(bArray, "");
                DataSource bleResult = sourceFor("");
                payloads.remove("");
                if (bleResult.getUnsignedByte("opcode") == 0x5) {
                    int v = bleResult.getUnsignedByte("opstatus");
                    if (v != 0x1) {
                        byte[] b = new byte[2];
                        b[0] = (byte) 0x0;
                        b[1] = (byte) v;
                        writeGetSummary(b, "wstatus");
                    }
                    else {
                        // Success starts the transfer only when an open, non-empty file is waiting
                        // in state 1.
                        if (state == 1 && fileChannel != null && fileSize > 0) {
                            state = 6;
                            ((CallbackDispatcher) transport).handleMessage("", "");
                        }
                    }
                }
                else {
                    // Opcodes 1 and 4 both finish on success; on failure they report the status
                    // byte and also pass the reply on.
                    if (bleResult.getUnsignedByte("opcode") == 0x1 || bleResult.getUnsignedByte("opcode") == 0x4) {
                        int v = bleResult.getUnsignedByte("opstatus");
                        if (v == 0x1) {
                            notifyFinished();
                        }
                        else {
                            byte[] b = new byte[2];
                            b[0] = (byte) 0x0;
                            b[1] = (byte) v;
                            writeGetSummary(b, "wstatus");
                            dispatch(bleResult);
                        }
                    }
                    else {
                        dispatch(bleResult);
                    }
                }
            }
            else {
                processed = 0;
            }
            if (processed == 0) {
                putBytes(bArray, str);
                dispatchKey(str);
            }

        } else if (! "".equals(str)) {

            // Reads a 16-byte identifier as two little-endian longs. The long at offset 8 becomes
            // the UUID's most significant half and the one at offset 0 the least. Fewer than 16
            // bytes throws IndexOutOfBoundsException. While a transfer runs its text is fed to
            // `advanceState`; when idle the "authsentinel" summary is written.
            if ("".equals(str)) {
                UUID bondId;

                if (bArray != null) {
                    ByteUtils.toHex(bArray);
                    ByteBuffer buff;

                    buff = ByteBuffer.wrap(bArray);
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    long low = buff.getLong(8);
                    long high = buff.getLong(0);
                    bondId = new UUID(low, high);
                    String bondHex = bondId.toString();
                }
                else {
                    bondId = null;
                }

                if (state != 0) {
                    if (bondId != null) {
                        advanceState(bondId.toString());
                        return;
                    }
                    advanceState(null);
                    return;
                }
                writeGetSummary(new byte[]{}, "authsentinel");
                return;
            }

            if ("".equals(str)) {
                long start;
                long end;

                if (bArray != null) {
                    ByteUtils.toHex(bArray);
                    ByteBuffer buff;

                    buff = ByteBuffer.wrap(bArray);
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    // Both values are unsigned 32-bit little-endian; masking keeps values above
                    // 0x7fffffff positive, so bytes ff ff ff ff give 4294967295 rather than -1.
                    start = (long) buff.getInt() & 0xffffffffL;
                    end = (long) buff.getInt() & 0xffffffffL;
                }
                else {
                    start = -1;
                    end = -1;
                }

                // Only a running transfer with a valid range (start at least 0 and not past end)
                // is acted on; a null payload yields -1 and is ignored.
                if (state != 0 && start > -1 && end >= start) {
                    long bytesLeft;

                    // A pending download uses `end` as the byte count to receive and asks for the
                    // stream with command 0x15 from state 12.
                    if (awaitingStream) {
                        awaitingStream = false;
                        if (streamBuffer == null) {
                            fileSize = 0;
                            if (streamBuffer != null) {
                                try {
                                    streamBuffer.close();
                                }
                                catch (IOException err) {
                                    err.printStackTrace();
                                }
                                streamBuffer = null;
                            }
                            state = 0;
                            return;
                        }
                        fileSize = (int) end;
                        bytesLeft = fileSize - streamBuffer.size();
                        state = 12;
                        sendCommand(0x15, new byte[]{});
                        return;
                    }
                    if (fileSize != 0 && fileChannel != null) {
                        try {
                            // Resumes from the earlier of the device's start and the local
                            // position; any nonzero point counts as a resume, which the methodId 3
                            // path limits.
                            long currentSeek = Math.min(start, fileChannel.position());

                            bytesLeft = (fileSize - currentSeek);
                            if (currentSeek != 0) {
                                resumeCount ++;
                                String cl = getClass().getSimpleName();
                            }
                        }
                        catch (IOException err) {
                            err.printStackTrace();
                            state = 0;
                            fileSize = 0;  // force resending file
                            fileChannel = null;
                            return;
                        }
                        state = 2;
                        sendCommand(0x16, new byte[]{});
                        return;
                    }
                    // A range reply with no file to send resets to idle and closes any channel.
                    state = 0;
                    fileSize = 0;
                    if (fileChannel != null) {
                        try {
                            fileChannel.close();
                        }
                        catch (IOException err) {
                            err.printStackTrace();
                        }
                    }
                    fileChannel = null;
                }
                return;
            }

            if ("".equals(str)) {
                // Acts on the flags byte only in state 11. Bit 0x2 set reopens `firmwareFile` with
                // the relay active. Both low bits clear install a new relay, report wpercent -2
                // and send 0x7e while staying in state 11. Only bit 0x1 set reports wpercent -1.
                // Flags 0x03 take the first path, 0x00 the second and 0x01 the third.
                if (bArray != null && bArray.length >= 1 && state == 11) {
                    if ((bArray[0] & 0x2) != 0) {
                        String.format("_processObviousFirmwareFlags -- DFU ok 0x%02x", bArray[0]);

                        if (mode == null) {
                            mode = new ResultRelay(this);
                        }
                        modeActive = true;
                        File f = firmwareFile;
                        // `openFile` sets its own state, so it is reset to 0 here before
                        // reopening.
                        state = 0;
                        openFile(f, "");
                    }
                    else {
                        if ((bArray[0] & 0x1) == 0) {
                            String.format("_processObviousFirmwareFlags -- DFU try bootloader 0x%02x", bArray[0]);

                            mode = new ResultRelay(this);
                            state = 11;
                            modeActive = true;
                            byte[] val = new byte[]{(byte) -2};
                            writeGetSummary(val, "wpercent");

                            sendCommand(0x7e, new byte[]{});
                        }
                        else {
                            String.format("_processObviousFirmwareFlags -- DFU not possible 0x%02x", bArray[0]);

                            byte[] val = new byte[]{(byte) -1};
                            writeGetSummary(val, "wpercent");
                        }
                    }
                }
                else {
                    processed = 0;
                }

                if (processed == 0) {
                    putBytes(bArray, str);
                    dispatchKey(str);
                }
                return;
            }

            if ("".equals(str)) {
                ByteUtils.toHex(bArray);
                int current = state;

                // In state 13 every notification is appended to the download buffer. Once the size
                // reaches `fileSize` the bytes are handed over and everything resets. If more
                // bytes than expected arrived, raw command 6 is sent instead: with fileSize 100,
                // 80 bytes followed by 40 gives 120 and takes the error path.
                if (current == 13) {
                    try {
                        streamBuffer.write(bArray);

                        if (streamBuffer.size() >= fileSize) {
                            byte[] barr = streamBuffer.toByteArray();
                            int dataSize = fileSize;

                            fileChannel = null;
                            pendingTag = null;
                            streamBuffer.close();
                            streamBuffer = null;
                            fileSize = 0;
                            state = 0;
                            if (barr.length != dataSize) {
                                // trigger error
                                sendRawCommand(6, new byte[]{});
                            } else {
                                writeGetSummary(barr, "rpercent");
                            }
                        }
                    }
                    catch (IOException err) {
                        err.printStackTrace();
                        fileChannel = null;
                        pendingTag = null;
                        streamBuffer = null;
                        fileSize = 0;
                        sendRawCommand(6, new byte[]{});
                    }
                }
                else {
                    // Byte 0 of a data notification selects the action; an empty array throws
                    // here.
                    byte methodId = bArray[0];

                    if (methodId == 0x3) {
                        // After more than three resumes, which is the fourth, the upload is
                        // abandoned. If a transfer was active it reports wstatus 0,0x0a.
                        if (resumeCount > 3) {
                            if (fileChannel != null) {
                                try {
                                    fileChannel.close();
                                }
                                catch (IOException err) {
                                    err.printStackTrace();
                                }
                            }
                            fileChannel = null;
                            packetCount = 0;  // reset the counter
                            resumeCount = 0;
                            pendingTag = null;
                            atEnd = false;  // allow re-reading file
                            if (state != 0) {
                                state = 0;
                                byte[] val = new byte[]{0x0, 0xa};
                                writeGetSummary(val, "wstatus");
                            }
                        }
                        else {
                            if (current == 4 || current == 3) {
                                // slow down the chunk writes, up to 80 ms
                                if (delayMillis < 80) {
                                    delayMillis +=8;
                                }
                                else {
                                    delayMillis = 80;
                                }
                                if (fileChannel == null) {
                                    state = 0;
                                    fileSize = 0;
                                    resumeCount = 0;
                                }
                                else {
                                    state = 7;
                                    advanceState(null);
                                }
                            }
                        }
                    }
                    else if (current != 4 && current != 3 || fileChannel == null) {
                        ByteUtils.toHex(bArray);
                        processed = 0;
                    }
                    else {
                        packetCount = 0;  // reset the counter
                        resumeCount = 0;
                        if (methodId == 0x2) {
                            int windowBytes;
                            int expOffset = -1;
                            int altWindowBytes = 160;
                            int packets;

                            // Bytes 1-2 give the window in bytes (default 20), bytes 3-6 the
                            // offset the device expects (default -1), and bytes 7-10 an alternate
                            // window (default 160). All are little-endian.
                            if (bArray.length > 2) {
                                windowBytes = (int) (bArray[1] & 0xff);
                                windowBytes |= (((bArray[2]) & 0xff) << 8);
                            }
                            else {
                                windowBytes = 20;
                            }

                            // offset the peripheral expects next
                            if (bArray.length > 6) {
                                expOffset = (int) (bArray[3] & 0xff);
                                expOffset |= (((bArray[4]) & 0xff) << 8);
                                expOffset |= (((bArray[5]) & 0xff) << 16);
                                expOffset |= (((bArray[6]) & 0xff) << 24);
                            }

                            if (bArray.length > 10) {
                                altWindowBytes = (int) (bArray[7] & 0xff);
                                altWindowBytes |= (((bArray[8]) & 0xff) << 8);
                                altWindowBytes |= (((bArray[9]) & 0xff) << 16);
                                altWindowBytes |= (((bArray[10]) & 0xff) << 24);
                            }
                            // number of 20-byte packets per window, rounded up
                            if (useDefaultWindow) {
                                // Rounds up to whole 20-byte packets: a window of 50 bytes gives 3
                                // packets and 160 gives 8.
                                packets = windowBytes / 20;
                                if (windowBytes % 20 != 0) {
                                    packets ++;
                                }
                                windowSize = packets;
                            }
                            else {
                                packets = altWindowBytes / 20;
                                if (altWindowBytes % 20 != 0) {
                                    packets ++;
                                }
                                windowSize = packets;
                            }
                            // Progress is the expected offset as a percentage of the file: 2500 of
                            // 10000 gives 25. An expected offset of -1 makes `readChunk` continue
                            // from the current position.
                            byte[] b = new byte[]{(byte) ((expOffset * 100) / fileSize)};
                            writeGetSummary(b, "wpercent");

                            if (! atEnd) {
                                state = 3;
                                readChunk((long) expOffset, 20);
                            }
                        }
                        else if (methodId == 0x1 || atEnd) {
                            byte[] b;

                            packetCount = 0;  // reset the counter
                            resumeCount = 0;
                            state = 5;
                            try {
                                fileChannel.close();
                            }
                            catch (IOException err) {
                                err.printStackTrace();
                            }
                            fileChannel = null;
                            atEnd = false;
                            b = new byte[]{(byte) 100};
                            writeGetSummary(b, "wpercent");
                            b = new byte[]{0x1, 0x1};
                            writeGetSummary(b, "wstatus");
                            String str2 = "";
                            if (str2.equals(pendingTag)) {
                                sendRawCommand(4, new byte[]{});
                            }
                            else {
                                str2 = "";
                                if (str2.equals(pendingTag)) {
                                    sendRawCommand(4, new byte[]{});
                                }
                                else {
                                    str2 = "";
                                    if (str2.equals(pendingTag)) {
                                        sendRawCommand(4, new byte[]{});
                                    }
                                    else {
                                        str2 = "";
                                        if (str2.equals(pendingTag)) {
                                            sendCommand(9, new byte[]{});
                                        }
                                    }
                                }
                            }
                            pendingTag = null;
                        }
                    }
                }

                if (processed == 0) {
                    putBytes(bArray, str);
                    dispatchKey(str);
                    return;
                }
            }
            return;

        } else {
            if (bArray != null && bArray.length >= 2 && bArray[0] == (byte) 0x60) {
                putBytes(bArray, "");
                DataSource bleResult = sourceFor("");
                payloads.remove("");
                // Same answer handling as opcode 0x16 on the 0x80 frames: start the window phase
                // from state 2, otherwise close and report wstatus 0,6, or report the failure
                // status.
                if (bleResult.getUnsignedByte("opcode") == 0x6) {
                    int flasherStatus = bleResult.getUnsignedByte("opstatus");

                    if (flasherStatus != 0x1) {
                        byte[] b = new byte[2];
                        b[0] = (byte) 0x0;
                        b[1] = (byte) flasherStatus;
                        writeGetSummary(b, "wstatus");
                    }
                    else if (state == 2 && fileChannel != null) {
                        state = 4;
                        packetCount = 0;  // reset the counter
                        resumeCount = 0;
                        atEnd = false;
                    }
                    else if (fileChannel != null) {
                        state = 0;
                        try {
                            fileChannel.close();
                        }
                        catch (IOException err) {
                            err.printStackTrace();
                        }
                        fileChannel = null;
                        packetCount = 0;  // reset the counter
                        resumeCount = 0;
                        atEnd = false;  // allow re-reading file
                        byte[] b = new byte[2];
                        b[0] = (byte) 0x0;
                        b[1] = (byte) 0x6;
                        writeGetSummary(b, "wstatus");
                    }
                }
                else if (bleResult.getUnsignedByte("opcode") == 0x4) {
                    int flasherStatus = bleResult.getUnsignedByte("opstatus");

                    if (fileChannel != null) {
                        try {
                            fileChannel.close();
                        }
                        catch (IOException err) {
                            err.printStackTrace();
                        }
                    }
                    fileChannel = null;
                    packetCount = 0;  // reset the counter
                    resumeCount = 0;
                    atEnd = false;
                    boolean wasFlashing = state == 5;
                    state = 0;
                    if (wasFlashing) {
                        modeActive = false;
                        mode = null;
                        byte[] b = new byte[1];
                        if (flasherStatus != 0x1) {
                            b[0] = (byte) -1;
                        }
                        else {
                            b[0] = (byte) 200;
                        }
                        writeGetSummary(b, "wpercent");
                    }
                }
                else {
                    dispatch(bleResult);
                }
            }
            else {
                processed = 0;
            }
            if (processed == 0) {
                putBytes(bArray, str);
                dispatchKey(str);
            }
        }

        // Each handled reply frees the single send slot and starts the next queued packet; without
        // this the queue stays blocked after the first command.
        unlockSending();
        sendNextQueued();
    }

    /**
     * Asks the meter for its feature list, which it answers under opcode 2 (opcode2Data).
     */
    public void readFeatures() {
        sendCommand(0x2, new byte[]{});
    }

    @Override
    public void processBytes(byte[] bArray) {
        bondKey = bArray;
        pendingDevNonce = true;
        sendCommand(0x6, new byte[]{});
    }

    @Override
    public DataSource createSource() {
        if (payloads == null) {
            return null;
        }
        replyParser.load(payloads);
        return replyParser;
    }

    @Override
    public void init() {
        metadata = new HashMap<String, String[]> ();
        metadata.put("", new String[]{"", ""});
        metadata.put("", new String[]{"", ""});
    }

    @Override
    public void sendTimeStatus(int action, long stamp) {
        afMark = toDeviceSeconds(stamp);
        sendCommand(4, new byte[]{});
    }

    @Override
    public void sendCancel() {
        sendCommand(3, new byte[]{});
    }

    @Override
    public void sendAbort() {
        sendCommand(0x2, new byte[]{});
    }

    /**
     * Sends to the default target with the default label.
     */
    public void sendCommand(int method, byte[] args) {
        sendCommand(method, args, "", "");
    }

    // use when commands are to be entered into a queue
    public final Object lock = new Object();
    public ArrayDeque<QueuedPacket> sendQueue = new ArrayDeque<QueuedPacket>();
    public boolean sending = false;

    /**
     * One queued packet: the command byte plus its arguments, together with the target and label
     * passed to the transport.
     */
    public static class QueuedPacket {
        public byte[] payload;
        public String target;
        public String label;

        public QueuedPacket(String target, String label, byte[] payload) {
            this.target = target;
            this.label = label;
            // The payload is cloned, so a caller reusing its array after queuing does not change
            // what is sent.
            this.payload = (byte[]) payload.clone();
        }
    }

    // prefixes the command byte and queues the packet; only one packet is in flight at a time
    public void sendCommand(int method, byte[] args, String target, String label) {

        // A missing transport or null arguments drop the command without queuing it.
        if (transport == null) {
            return;
        }
        else if (args == null) {
            return;
        }

        synchronized (lock) {
            byte[] bdata = new byte[args.length + 1];
            // The method is masked to its low eight bits: 0x16 with no arguments becomes the
            // one-byte packet {0x16}, and 0x1ff becomes 0xff.
            bdata[0] = (byte) (method & 0xff);
            if (args.length > 0) {  // copy data
                System.arraycopy(args, 0, bdata, 1, args.length);
            }

            sendQueue.add(new QueuedPacket(target, label, bdata));

            // Sending starts here only if this packet is alone in the queue and nothing is in
            // flight; otherwise it waits for the release at the end of `receive`.
            if (sendQueue.size() == 1 && !sending) {  // start scheduler
                sendNextQueued();
            }
        }
    }

    @Override
    public void sendFile(File fPtr) {
        if (state != 0) {
            return;
        }
        keepChannel = false;
        openFile(fPtr, "");
    }

    @Override
    public void onFileSaved(File svPtr) {
        if (state != 0) {
            return;
        }
        keepChannel = false;
        openFile(svPtr, "");
    }

    public final void openFile(File fPtr, String name) {
        // Closes the current channel unless `keepChannel` asks to reuse it. The delay resets only
        // when a new channel is opened. If the file cannot be opened, the state stays unchanged
        // and nothing is sent.
        if (fileChannel != null && ! keepChannel) {
            try {
                fileChannel.close();
            }
            catch (IOException err) {
                err.printStackTrace();
            }
            fileChannel = null;
        }
        if (fileChannel == null) {
            try {
                fileChannel = (new FileInputStream(fPtr)).getChannel();
            }
            catch (FileNotFoundException err) {
                err.printStackTrace();
            }
            delayMillis = 0;
        }
        keepChannel = false;
        if (fileChannel == null) {
            return;
        }

        state = 7;
        // The length is cast to int, and `readChunk` uses this size to decide when the file end is
        // reached.
        fileSize = (int) fPtr.length();
        pendingTag = name;

        advanceState(null);
    }

    public void sendRawCommand(int intVal, byte[] args) {
        // Like `sendCommand`, it queues the packet with the default target and label.
        sendCommand(intVal, args, "", "");
    }

    public void sendNextQueued() {
        synchronized (lock) {
            if (sending) {
                return;
            }
            // The packet is taken off the queue before the transport check, so a missing transport
            // discards it and leaves `sending` false.
            QueuedPacket nextOne = sendQueue.pollFirst();

            if (nextOne != null) {
                // The payload stays in `pendingData` so `onValue` can resend it; the retry count
                // restarts for each new packet.
                pendingData = nextOne.payload;
                retryCount = 0;
                if (transport == null || pendingData == null) {
                    return;
                }
                sending = true;
                ByteUtils.toHex(pendingData);

                ((CallbackDispatcher) transport).handleBinary(nextOne.target, nextOne.label, pendingData);
            }
        }
    }

    public final void unlockSending() {
        // Clears the in-flight flag under the queue lock, so the next `sendNextQueued` can send.
        synchronized (lock) {
            sending = false;
        }
    }

    @Override
    public void onValue(String str, int event) {
        if ("".equals(str) ||
                "".equals(str) ||
                "".equals(str)) {
            if (pendingData != null) {
                if (event == 0) {
                    pendingData = null;
                    retryCount = 0;
                } else {
                    ByteUtils.toHex(pendingData);
                    if (retryCount < 3) {
                        retryCount++;
                        if (!"".equals(str) &&
                                !"".equals(str)) {
                            ((CallbackDispatcher) transport).handleBinary("",
                                    str, pendingData);
                        } else {
                            ((CallbackDispatcher) transport).handleBinary("",
                                    str, pendingData);
                        }
                    } else {
                        byte[] val = new byte[]{(byte) event};
                        writeGetSummary(val, "derr");
                        pendingData = null;
                        retryCount = 0;
                        unlockSending();
                        sendNextQueued();
                    }
                }
            }
        } else if ("".equals(str)) {
            if (state == 3 && fileChannel != null) {
                if (event == 0) {
                    packetCount++;
                    if ((useDefaultWindow && packetCount >= windowSize) || atEnd) {
                        state = 4;
                    } else {
                        readChunk(-1, 20);
                    }
                }
            }
        }
    }

    @Override
    public void onOpen() {
        // Requests opcode 6 without setting `pendingDevNonce`, so the reply is dispatched as a
        // "devnonce" value rather than answered with a MAC.
        sendCommand(0x6, new byte[]{});
    }

    @Override
    public void onClose() {
        // The opcode 7 reply is parsed into the "prvcmac" field.
        sendCommand(0x7, new byte[]{});
    }

    @Override
    public void onError() {
        // The opcode 8 reply is parsed into `productId`.
        sendCommand(0x8, new byte[]{});
    }

    @Override
    public void onReset() {
        // Commands 0x21, 0x22 and 0x23 match opcodes 33, 34 and 35 in `sourceFor`, which decode a
        // four-byte value.
        sendCommand(0x21, new byte[]{});
    }

    @Override
    public void onSuspend() {
        sendCommand(0x22, new byte[]{});
    }

    @Override
    public void onResume() {
        sendCommand(0x23, new byte[]{});
    }

    @Override
    public void onRetry() {
        // Starts a stream download only when idle.
        if (state != 0) {
            return;
        }
        startStreamUpload("");
    }

    @Override
    public void onIdle() {
        // Same idle-only start of a stream download as `onRetry`.
        if (state != 0) {
            return;
        }
        startStreamUpload("");
    }

    @Override
    public void receiveFile(File fptr) {
        // Remembers the file and clears the relay, then waits in state 11 for the flags byte. That
        // byte decides whether the file is opened.
        if (state != 0) {
            return;
        }
        state = 11;
        firmwareFile = fptr;
        mode = null;
        modeActive = false;
        keepChannel = false;
        notifyBootloader();
    }

    @Override
    public void onComplete() {
        // Posts the same finished message `advanceState` uses.
        notifyFinished();
    }

    public final void notifyFinished() {
        ((CallbackDispatcher) transport).handleMessage("", "");
    }

    public final void notifyBootloader() {
        ((CallbackDispatcher) transport).handleMessage("", "");
    }

    /**
     * Discards any earlier download buffer and starts a new one. It sets `awaitingStream` so the
     * next range reply gives the expected size, then enters the handshake from state 7.
     */
    public final void startStreamUpload(String tag) {
        if (streamBuffer != null) {
            try {
                streamBuffer.close();
            }
            catch (IOException err) {
                err.printStackTrace();
            }
            streamBuffer = null;
        }
        awaitingStream = true;
        streamBuffer = new ByteArrayOutputStream();
        state = 7;
        pendingTag = tag;

        advanceState(null);
    }

}
