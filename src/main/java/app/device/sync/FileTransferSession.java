/*
 * Runs a packet protocol over a byte channel, where outgoing packets go one at a time from
 * responseQueue to the transport. Incoming bytes under writeKey are checked, decoded and handled
 * by receive. Replies on channel 0 become keyed payloads or status summaries for listeners, and
 * channel 11 carries file transfers tracked by writeState and readState. sendFile frames a file
 * into chunks and announces it; the device's acceptance starts the chunks, and each transport
 * completion in onValue releases the next one. onValue also resends a failed packet up to three
 * times and then feeds a synthetic failure reply back into receive, with the in-flight flag shared
 * under transferLock.
 */
package app.device.sync;

import app.motion.codec.PacketCodec;
import app.motion.device.ByteUtils;
import app.motion.device.VariablePage;
import app.store.CallbackDispatcher;
import app.store.memory.DataSnapshot;
import app.store.memory.DataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own DataReceiver and ValueListener, wired in the constructor, so the transport's
 * data and completion callbacks both land here.
 */
@Deprecated
public class FileTransferSession extends DeviceSession implements DataReceiver, ValueListener {

    /**
     * Transfer id of the current write, set to 0xF000 by sendFile; write-side replies count only
     * when readId of their payload equals it, and wstatus summaries carry it low byte first.
     */
    public int writeStatus = 0;
    /**
     * Framed chunks not yet queued; null means no write is in progress, and advanceWrite then does
     * nothing.
     */
    public ArrayList<byte[]> pendingChunks = null;

    // 0= idle, 1 = sent the init, 2 = waiting for a data request, 3 = sending the last of the data
    public byte writeState = 0;
    /**
     * Bytes handed to the transport and not yet released; kept so that onValue can resend them,
     * and null when nothing is in flight.
     */
    public byte[] currentPacket = null;
    /**
     * Id that read-side replies must carry; it is echoed in rstatus summaries and in the 195
     * packet sent by sendReadStatus.
     */
    public int expectedChecksum = 0;
    public ByteBuffer fileBuffer = null;
    /**
     * Size announced by the read init reply; together with receivedBytes it bounds every chunk and
     * gives the percentage.
     */
    public int fileTotalLen = 0;
    public int receivedBytes = 0;
    /**
     * Sequence value the next data chunk must carry in the top three bits of its page number; 224,
     * with all three bits set, marks the last chunk.
     */
    public int expectedSeq = 0;
    // 0 = idle, 1 = sent the read init, 2 = waiting for data, 3 = sending the final status
    public byte readState = 0;
    /**
     * Target of a completed read; when null, a completed read only reports success.
     */
    public File readFile = null;

    public VariablePage currentPacketStruct = null;

    public boolean canSend = true;

    /**
     * Resends of currentPacket so far; onValue gives up once three have been made.
     */
    public int syncWrAttempts = 0;

    /**
     * Outgoing packets waiting their turn, guarded by transferLock together with sending.
     */
    public ArrayDeque<byte[]> responseQueue = new ArrayDeque<>();

    /**
     * Both keys go to handleBinary with every send, and receive acts only on data under writeKey.
     */
    public String readKey = "5b774111-d526-7b9a-4ae7-e59d015d79ed";
    public String writeKey = "5b774321-d526-7b9a-4ae7-e59d015d79ed";

    /**
     * Device seconds recorded by sendTimeStatus, which the time in a status 136 reply is compared
     * against.
     */
    public long deviceTime = 0;
    /**
     * A single instance reused for every dispatch; createSource reloads it from payloads each
     * time.
     */
    public DataSnapshot dataSnapshot = new DataSnapshot();
    public final Object transferLock = new Object();
    /**
     * True from the moment a packet is handed to the transport until clearSending; while it is
     * true sendNext does nothing, so at most one packet is in flight.
     */
    public boolean sending = false;

    public FileTransferSession() {
        super();
        receiver = this;
        valueListener = this;
    }

    @Override
    public DataSource createSource() {
        // Until putBytes has stored something there is no source, and dispatch then posts tasks
        // that carry null.
        if (payloads == null) {
            return null;
        }
        dataSnapshot.load(payloads);
        return dataSnapshot;
    }

    @Override
    public void init() {
        // When called from BaseSession's constructor, this class's field initializers have not run
        // yet, so both keys are null and this branch supplies them; the initializers later assign
        // the same strings again.
        if ((readKey == null) || (writeKey == null)) {
            readKey = "5b774111-d526-7b9a-4ae7-e59d015d79ed";
            writeKey = "5b774321-d526-7b9a-4ae7-e59d015d79ed";
        }
        metadata = new HashMap<String, String[]>();
        String[] names = {writeKey};
        metadata.put(readKey, names);
    }

    @Override
    public void receive(final byte[] value, final String key) {
        // Data under any other key is ignored entirely and is not even dispatched.
        if (writeKey.equals(key)) {
            // The raw bytes stay in payloads under writeKey, so the fallback dispatch at the end
            // shows them to listeners.
            putBytes(value, key);
            String writeKey = this.writeKey;
            byte[] data = ((payloads != null) && (payloads.get(writeKey) != null)) ? payloads.get(writeKey).clone() : null;
            boolean processed = false;
            // An empty or missing payload skips parsing and goes straight to the fallback
            // dispatch.
            if ((data != null) && (data.length != 0)) {
                processed = true;
                VariablePage parsedUtil = PacketCodec.decode(data);
                VariablePage packet = parsedUtil;
                ByteUtils.dump(data);
                // Packets with other flags or type are dropped: processed stays true from above,
                // so neither handling nor the fallback dispatch happens.
                if ((packet.flags == 5) && (packet.type == 3)) {
                    // The low five bits of byte 0 hold a checksum and the top three bits a
                    // sequence value, the layout that sendFile builds; on a mismatch the raw bytes
                    // go to listeners instead of being handled.
                    int calculatedChecksum = ByteUtils.checksum(data, data.length - 1) & 31;
                    byte nsync = (byte)(data[0] & 31);
                    if ((byte)calculatedChecksum == nsync) {
                        // A reply (ack or failure) to the packet in flight ends its retries
                        if (currentPacket != null) {
                            VariablePage pending = currentPacketStruct;
                            if (pending != null) {
                                // A reply sets bit 128 on the request's status and a failure also
                                // sets bit 64, so a request with status 2 on channel 11 is
                                // answered by 130 or 194.
                                int ackCommand = (pending.status | 128) & 255;
                                int failCommand = (ackCommand | 64) & 255;
                                if ((pending.channel & 255) == (packet.channel & 255)) {
                                    int received = packet.status & 255;
                                    if ((ackCommand == received) || (failCommand == received)) {
                                        currentPacket = null;
                                        currentPacketStruct = null;
                                        syncWrAttempts = 0;
                                    }
                                }
                            }
                        }
                        // processed is reset here so that only the cases below decide whether the
                        // packet was handled; anything they do not match falls back to
                        // dispatchKey(key).
                        canSend = true;
                        processed = false;
                        // Each handled status is a request status with bit 128 set, and its
                        // failure twin also has bit 64, for example 132 (0x84) and 196 (0xC4).
                        switch(packet.channel & 255) {
                            case 0:
                                byte[] bytes = new byte[5];
                                int statusCommand = packet.status & 255;
                                switch(statusCommand) {
                                    // A success stores the reply payload under its key and
                                    // dispatches it; the failure twins below store an empty
                                    // payload under the same key.
                                    case 132:
                                        putBytes(packet.payload, "v422");
                                        dispatchKey("v422");
                                        processed = true;
                                        break;
                                    default:
                                        processed = false;
                                        break;
                                    case 134:
                                        putBytes(packet.payload, "s422");
                                        dispatchKey("s422");
                                        processed = true;
                                        break;
                                    case 135:
                                        putBytes(packet.payload, "cmac");
                                        dispatchKey("cmac");
                                        processed = true;
                                        break;
                                    case 136:
                                    {
                                        long sec = 0;
                                        byte[] pl = packet.payload;
                                        // The four bytes are read little-endian, and the top shift
                                        // is done in int, so a last byte of 0x80 or more makes sec
                                        // negative: 10 00 00 00 gives 16, and FF FF FF FF gives
                                        // -1. Any other length leaves sec at 0.
                                        if (pl.length == 4) {
                                            sec = (((((long)pl[0] & 255) | 0) | ((pl[1] & 255) << 8)) | ((pl[2] & 255) << 16)) | ((pl[3] & 255) << 24);
                                        }
                                        // -1 always matches; any other value must be at least the
                                        // time recorded by sendTimeStatus.
                                        boolean match = ((sec == -1) || (sec >= deviceTime));
                                        bytes[0] = (match) ? ((byte)1) : ((byte)0);
                                        byte[] pl2 = packet.payload;
                                        // The afstatus summary is the match flag followed by the
                                        // payload, and bytes leaves room for at most four payload
                                        // bytes.
                                        System.arraycopy(pl2, 0, bytes, 1, pl2.length);
                                        writeGetSummary(bytes, "afstatus");
                                        processed = true;
                                        break;
                                    }
                                    case 196:
                                        putBytes(new byte[0], "v422");
                                        dispatchKey("v422");
                                        processed = true;
                                        break;
                                    case 198:
                                        putBytes(new byte[0], "s422");
                                        dispatchKey("s422");
                                        processed = true;
                                        break;
                                    case 199:
                                        putBytes(new byte[0], "cmac");
                                        dispatchKey("cmac");
                                        processed = true;
                                        break;
                                    case 200:
                                        // A failed time request reports a zero flag and no time,
                                        // in the same five-byte shape.
                                        bytes[0] = 0;
                                        bytes[1] = 0;
                                        bytes[2] = 0;
                                        bytes[3] = 0;
                                        bytes[4] = 0;
                                        writeGetSummary(bytes, "afstatus");
                                        processed = true;
                                        break;
                                }
                                break;
                            case 11:
                                int transferCommand = packet.status & 255;
                                switch(transferCommand) {
                                    // Read init accepted, only while readState is 1, with the
                                    // expected id and at least ten payload bytes. Bytes 6 to 9
                                    // hold the size little-endian, so 00 10 00 00 announces 4096
                                    // bytes.
                                    case 129:
                                        if (readState == 1) {
                                            int csum = PacketCodec.readId(packet.payload);
                                            byte[] p = packet.payload;
                                            if ((csum == expectedChecksum) && (p.length >= 10)) {
                                                int size = ((((p[6] & 255) << 0) | ((p[7] & 255) << 8)) | ((p[8] & 255) << 16)) | ((p[9] & 255) << 24);
                                                // A size with the top bit set reads as negative, and
                                                // the reply is then ignored.
                                                if (size >= 0) {
                                                    fileTotalLen = size;
                                                    receivedBytes = 0;
                                                    readState = 2;
                                                    // The buffer grows with the data actually received, up to the announced size
                                                    fileBuffer = ByteBuffer.allocate(0);
                                                    fileBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                                    processed = true;
                                                }
                                            }
                                        }
                                        break;
                                    // Read init refused, with an empty payload or the expected id.
                                    // sendReadStatus runs while readState is still 1, so it only
                                    // reports -10 to listeners and sends no 195 packet.
                                    case 193:
                                        if (readState == 1) {
                                            byte[] payload = packet.payload;
                                            if ((payload.length == 0) || (PacketCodec.readId(payload) == expectedChecksum)) {
                                                fileTotalLen = 0;
                                                receivedBytes = 0;
                                                fileBuffer = null;
                                                readFile = null;
                                                sendReadStatus(-10);
                                                readState = 0;
                                                processed = true;
                                            }
                                        }
                                        break;
                                    // Write announcement accepted when its id equals writeStatus;
                                    // advanceWrite(0) then queues the first chunk.
                                    case 130:
                                        if (writeState == 1) {
                                            int csum = PacketCodec.readId(packet.payload);
                                            if (csum == writeStatus) {
                                                writeState = 2;
                                                advanceWrite(0);
                                                processed = true;
                                            }
                                        }
                                        break;
                                    // Write announcement refused. The wstatus summary is built
                                    // before writeStatus is cleared, so it still carries the id,
                                    // for example {0, 0x00, 0xF0}.
                                    case 194:
                                        if (writeState == 1) {
                                            writeState = 0;
                                            pendingChunks = null;
                                            sendStatusFor(0, "wstatus");
                                            writeStatus = 0;
                                            processed = true;
                                        }
                                        break;
                                    // A data chunk, taken only while readState is 2; chunks never
                                    // get a generic ack below.
                                    case 3:
                                        if (readState == 2) {
                                            processed = true;
                                            int nextType = ByteUtils.nextSequence(expectedSeq, packet.payload.length, receivedBytes, fileTotalLen);
                                            expectedSeq = nextType;
                                            // An announced size of zero ends the read at once with
                                            // success.
                                            if ((fileTotalLen == 0) && (receivedBytes == 0)) {
                                                sendStatusFor(1, "rstatus");
                                                readState = 0;
                                            }
                                            else {
                                                int seqBit = packet.pageNumber & 224;
                                                // A wrong sequence or a chunk larger than what
                                                // remains aborts the read. The size check also keeps
                                                // each needed capacity within fileTotalLen, the cap
                                                // in growFileBuffer.
                                                if (((seqBit & 224) == expectedSeq) && (packet.payload.length <= (fileTotalLen - receivedBytes))) {
                                                    growFileBuffer(receivedBytes + packet.payload.length);
                                                    fileBuffer.put(packet.payload);
                                                    receivedBytes += packet.payload.length;
                                                    // The percentage is computed in int, so 700 of 1000
                                                    // bytes gives 70; the product stays exact while
                                                    // receivedBytes is at most 21,474,836.
                                                    writeGetSummary(new byte[] {(byte)((receivedBytes * 100) / fileTotalLen)}, "rpercent");
                                                    // On the last chunk the file is written only if the
                                                    // count equals the announced size, and status 1 or 0
                                                    // reports whether writing succeeded.
                                                    if (expectedSeq == 224) {
                                                        readState = 3;
                                                        if (fileBuffer != null) {
                                                            if (readFile != null) {
                                                                boolean flag = false;
                                                                if (fileTotalLen == receivedBytes) {
                                                                    flag = true;
                                                                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(readFile))) {
                                                                        out.write(fileBuffer.array(), 0, receivedBytes);
                                                                        out.flush();
                                                                        out.close();
                                                                    }
                                                                    catch (FileNotFoundException e) {
                                                                        e.printStackTrace();
                                                                        flag = false;
                                                                    }
                                                                    catch (IOException e) {
                                                                        e.printStackTrace();
                                                                        flag = false;
                                                                    }
                                                                }
                                                                int sNum = flag ? 1 : 0;
                                                                sendStatusFor(sNum, "rstatus");
                                                                readFile = null;
                                                            }
                                                            else {
                                                                fileBuffer.array();
                                                                sendStatusFor(1, "rstatus");
                                                            }
                                                        }
                                                        readState = 0;
                                                    }
                                                }
                                                else {
                                                    // This is sent while readState is still 2, so
                                                    // besides the -11 summary a 195 packet with
                                                    // expectedChecksum goes to the device.
                                                    sendReadStatus(-11);
                                                    readState = 0;
                                                }
                                            }
                                            // Each path above that ends the read sets readState to
                                            // 0, and the transfer fields are cleared here in one
                                            // place.
                                            if (readState == 0) {
                                                fileTotalLen = 0;
                                                receivedBytes = 0;
                                                fileBuffer = null;
                                                readFile = null;
                                                expectedSeq = 0;
                                            }
                                        }
                                        break;
                                    // Write completed, counted only in writeState 2 with the
                                    // matching id. After a transfer with id 0xF000 a further
                                    // packet (channel 3, status 6, empty payload) is queued, once
                                    // the in-flight packet and its retry count have been cleared.
                                    case 131:
                                        if (writeState == 2) {
                                            int csum = PacketCodec.readId(packet.payload);
                                            if (csum == writeStatus) {
                                                processed = true;
                                                writeState = 3;
                                                if (pendingChunks != null) {
                                                    sendStatusFor(1, "wstatus");
                                                }
                                                writeState = 0;
                                                pendingChunks = null;
                                                if (writeStatus == 61440) {
                                                    byte[] init = PacketCodec.buildPacket(3, 5, 3, 6, new byte[0]).toBytes();
                                                    currentPacket = null;
                                                    currentPacketStruct = null;
                                                    syncWrAttempts = 0;
                                                    enqueue(init);
                                                }
                                            }
                                        }
                                        break;
                                    // Failure reply for the chunk stage. It ends an active write
                                    // if the id matches, and that break skips the read check;
                                    // otherwise it can end a read that is receiving data.
                                    case 195:
                                        if (writeState == 2) {
                                            byte[] payload = packet.payload;
                                            if ((payload.length == 0) || (PacketCodec.readId(payload) == writeStatus)) {
                                                processed = true;
                                                writeState = 0;
                                                pendingChunks = null;
                                                sendStatusFor(0, "wstatus");
                                                break;
                                            }
                                        }
                                        if (readState == 2) {
                                            byte[] payload = packet.payload;
                                            if ((payload.length == 0) || (PacketCodec.readId(payload) == expectedChecksum)) {
                                                // readState is cleared before sendReadStatus, so
                                                // only the -12 summary goes out and no 195 packet is
                                                // sent back.
                                                readState = 0;
                                                sendReadStatus(-12);
                                                receivedBytes = 0;
                                                fileTotalLen = 0;
                                                expectedSeq = 0;
                                                fileBuffer = null;
                                                readFile = null;
                                            }
                                        }
                                        break;
                                }
                                break;
                        }
                        // A generic ack (the status with bit 128 added, empty payload) goes only
                        // to handled requests; replies, failures and channel-11 data chunks get
                        // none. A status of 0x05 would be answered with 0x85.
                        if (processed && canSend) {
                            int group = packet.channel & 255;
                            int command = packet.status & 255;
                            boolean isDataChunk = false;
                            boolean isResponse = ((command & 128) != 0) || ((command & 64) != 0);
                            if (group != 11) {
                                isDataChunk = false;
                            }
                            else {
                                isDataChunk = command == 3;
                            }
                            boolean skipAck = isResponse || isDataChunk;
                            if (!skipAck) {
                                byte cmd = packet.status;
                                VariablePage ack = PacketCodec.buildPacket(packet.type, packet.flags, packet.channel, cmd | 128, new byte[0]);
                                String.format("processObviousData -- Send Generic Response -- command = 0x%02x", Byte.valueOf(packet.status));
                                byte[] bytes1 = PacketCodec.encode(ack);
                                enqueue(bytes1);
                            }
                        }
                    }
                    else {
                        ByteUtils.dump(data);
                        String.format("calc = %02x", Byte.valueOf((byte)calculatedChecksum));
                        String.format("nsync = %02x", Byte.valueOf(data[0]));
                        processed = false;
                    }
                }
            }
            else {
                processed = false;
            }
            if (!processed) {
                dispatchKey(key);
            }
        }
    }

    /**
     * Queues command request 4; onReset, onSuspend and onResume all send it.
     */
    public final void sendControl() {
        byte[] bytes = PacketCodec.commandRequest(4);
        enqueue(bytes);
    }

    @Override
    public void sendAbort() {
        byte[] bytes = PacketCodec.commandRequest(6);
        enqueue(bytes);
    }

    @Override
    public void sendCancel() {
        byte[] bytes = PacketCodec.commandRequest(7);
        enqueue(bytes);
    }

    @Override
    public void processBytes(final byte[] bytes) {

    }

    @Override
    public void sendFile(final File file) {
        // The length is cast to int, and an empty file is not sent at all.
        int flen = (int)file.length();
        if (flen == 0) {
            return;
        }
        byte[] fileBytes = new byte[flen];
        int readLen = 0;
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // One read call must fill the whole array; a short read, or an exception that leaves
            // readLen at 0, ends the method without sending anything.
            readLen = in.read(fileBytes);
            in.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (readLen != flen) {
            return;
        }

        int seq = 0;
        // Each frame carries at most 14 data bytes, so a 30-byte file becomes chunks of 14, 14 and
        // 2, framed as 20, 20 and 8 bytes.
        final int txLen = 14;
        ArrayList<byte[]> chunkList = new ArrayList<>();
        for (int i = 0; i < flen; i += txLen) {
            int curLen = txLen;
            if ((flen - i) < curLen) {
                curLen = flen - i;
            }
            byte[] length = new byte[] { (byte)(curLen & 0xFF) };
            byte[] chunk = new byte[curLen];
            seq = ByteUtils.nextSequence(seq, curLen, i, flen);
            System.arraycopy(fileBytes, i, chunk, 0, curLen);
            // Six header bytes come before the data; bytes 2 to 5 hold 3, 5, 11 and 3, the type,
            // flags, channel and status that receive expects of a data chunk.
            ByteBuffer buffer = ByteBuffer.allocate((length[0] & 0xFF) + 6);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte)0);
            buffer.put(length[0]); // Size
            buffer.put((byte)3);
            buffer.put((byte)5);
            buffer.put((byte)11);
            buffer.put((byte)3);
            if (((length[0] & 255) > 0 ? 1 : 0) != 0) {
                for (int n = 0; n < (length[0] & 255); ++n) {
                    buffer.put(chunk[n]);
                }
            }
            byte[] bytes = buffer.array();
            // Byte 0 is filled last, with the sequence value in its top bits and the low five bits
            // of the checksum, the split that receive tests with & 224 and & 31.
            bytes[0] = (byte)((seq & 0xff) | (ByteUtils.checksum(bytes, bytes.length - 1) & 0x1F));
            chunkList.add(bytes);
        }

        // The chunks are only stored here; they are queued one by one after the device accepts the
        // announcement with status 130.
        pendingChunks = chunkList;
        writeState = 1;
        writeStatus = 240 * 256;  // 0xF000

        // The announcement starts with writeStatus low byte first, then four zero bytes, then the
        // file length little-endian, so 4096 bytes gives 00 10 00 00.
        byte[] request = PacketCodec.buildPacket(3, 5, 11, 2, new byte[] {
                (byte)0, (byte)0xF0, 0, 0, 0, 0,
                (byte)((long)(flen >> 0) & 0xff),
                (byte)((long)(flen >> 8) & 0xff),
                (byte)((long)(flen >> 16) & 0xff),
                (byte)((long)(flen >> 24) & 0xff),
        }).toBytes();
        enqueue(request);

    }

    @Override
    public void sendTimeStatus(int status, long currentTime) {

        // The recorded time is what the reply is compared with; that reply comes back as status
        // 136, or as 200 on failure.
        deviceTime = toDeviceSeconds(currentTime);
        byte[] bytes = PacketCodec.encode(PacketCodec.buildPacket(3, 5, 0, 8, new byte[] {(byte)status}));
        enqueue(bytes);
    }

    @Override
    public void receiveFile(final File file) {}

    @Override
    public void onFileSaved(final File file) {}

    /**
     * Listeners always get the status. The device also gets a 195 packet with expectedChecksum low
     * byte first, but only while readState is 2, so 0x1234 is sent as 34 12.
     */
    public void sendReadStatus(final int status) {
        sendStatusFor(status, "rstatus");
        if (readState == 2) {
            byte payload[] = new byte[] { (byte)(expectedChecksum >> 0 & 0xff), (byte)(expectedChecksum >> 8 & 0xff) };
            byte[] bytes = PacketCodec.encode(PacketCodec.buildPacket(3, 5, 11, 195, payload));
            enqueue(bytes);
        }
    }

    /**
     * rstatus and wstatus summaries are three bytes, the status followed by the matching id low
     * byte first; any other key gets the status byte alone, so -10 becomes 0xF6.
     */
    public void sendStatusFor(final int status, final String key) {
        if ("rstatus".equals(key)) {
            byte[] bytes = new byte[] {(byte)status, (byte)(expectedChecksum & 0xff), (byte)(expectedChecksum >> 8 & 0xff)};
            writeGetSummary(bytes, key);
        }
        else if ("wstatus".equals(key)) {
            byte[] bytes = new byte[] {(byte)status, (byte)(writeStatus & 0xff), (byte)(writeStatus >> 8 & 0xff)};
            writeGetSummary(bytes, key);
        }
        else {
            writeGetSummary(new byte[] {(byte)status}, key);
        }
    }

    @Override
    public void onReset() {
        sendControl();
    }

    @Override
    public void onSuspend() {
        sendControl();
    }

    @Override
    public void onDataKey(final byte[] data, final String key) {}

    @Override
    public void onResume() {
        sendControl();
    }

    @Override
    public void onIdle() {}

    @Override
    public void onComplete() {}

    @Override
    public void onError() {}

    @Override
    public void onRetry() {}

    @Override
    public void onOpen() {}

    @Override
    public void onClose() {}

    /**
     * Completion callback for the packet in flight, in which a value of 0 counts as success.
     */
    @Override
    public void onValue(final String key, int value) {
        if (writeKey.equals(key)) {
            VariablePage err = null;
            // During a write, each completion releases the slot and lets advanceWrite queue the
            // next chunk, or end the write when value is nonzero.
            if (writeState == 2)
            {
                currentPacket = null;
                currentPacketStruct = null;
                syncWrAttempts = 0;
                clearSending();
                advanceWrite(value);
                sendNext();
            }
            else if ((currentPacket != null) && (value == 0)) {
                currentPacket = null;
                currentPacketStruct = null;
                syncWrAttempts = 0;
                clearSending();
                sendNext();
            }
            else {
                // On failure the same bytes are resent up to three times, so a packet is tried
                // four times in all, and sending stays true meanwhile.
                if (currentPacket != null) {
                    ByteUtils.dump(currentPacket);
                    if (syncWrAttempts < 3) {
                        syncWrAttempts++;
                        ((CallbackDispatcher)transport).handleBinary(readKey, writeKey, currentPacket);
                        return;
                    }
                    VariablePage packet = currentPacketStruct;
                    int command = packet.status & 255;
                    int group = packet.channel & 255;
                    byte[] payload = new byte[0];
                    // The failure reply keeps the original payload only for channel-11 statuses 1
                    // and 2; others carry an empty one, which cases 193, 194 and 195 all accept.
                    if ((group == 11) && ((command == 1) || (command == 2))) {
                        payload = currentPacketStruct.payload;
                    }
                    currentPacket = null;
                    syncWrAttempts = 0;
                    packet = currentPacketStruct;
                    // Adding bits 128 and 64 gives the failure twin a device would send, so status
                    // 0x02 becomes 0xC2 (194).
                    VariablePage coded = PacketCodec.buildPacket(packet.type, packet.flags, packet.channel, (packet.status | 128) | 64, payload);
                    err = coded;
                    currentPacketStruct = null;
                }
                clearSending();
                sendNext();
                if (err != null) {
                    byte[] bytes1 = PacketCodec.encode(err);
                    // The synthetic failure goes through receive under writeKey, the same path as
                    // data from the device.
                    receive(bytes1, writeKey);
                }
            }
        }
    }

    /**
     * Null or empty bytes, or a missing transport, are dropped silently. A copy is queued, and
     * sending starts only when it is the only entry and nothing is in flight; later entries wait
     * until onValue calls sendNext.
     */
    public void enqueue(final byte[] bytes) {
        if ((bytes != null) && (transport != null)) {
            int cnt = bytes.length;
            if (cnt > 0) {
                synchronized (transferLock) {
                    byte[] packet = bytes.clone();
                    responseQueue.add(packet);
                    if (responseQueue.size() == 1) {
                        if (!sending) {
                            sendNext();
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the next packet only when nothing is in flight, and an empty queue leaves
     * currentPacket null. The transport must be a CallbackDispatcher, or the cast throws.
     */
    public void sendNext() {
        synchronized (transferLock) {
            if (!sending) {
                currentPacket = responseQueue.pollFirst();
                syncWrAttempts = 0;
                if ((transport != null) && (currentPacket != null)) {
                    currentPacketStruct = PacketCodec.decode(currentPacket);
                    sending = true;
                    ((CallbackDispatcher)transport).handleBinary(readKey, writeKey, currentPacket);
                }
                else {
                    currentPacketStruct = null;
                }
            }
        }
    }

    /**
     * With value 0 it first lets any queued packet go out and then queues the next chunk; once no
     * chunks remain, the write waits for case 131. Any other value ends the write and reports
     * status 0 with the id.
     */
    public final void advanceWrite(final int value) {
        if (pendingChunks == null) {
            return;
        }
        if (value == 0) {
            sendNext();
            if (pendingChunks.size() > 0) {
                byte[] next = pendingChunks.remove(0);
                enqueue(next);
            }
        }
        else {
            writeState = 0;
            pendingChunks = null;
            byte[] bytes = new byte[] {(byte)0, (byte)(writeStatus & 0xff), (byte)(writeStatus >> 8 & 0xff)};
            writeGetSummary(bytes, "wstatus");
        }
    }

    public final void clearSending() {
        synchronized (transferLock) {
            sending = false;
        }
    }

    /**
     * Capacity grows to twice the old size or to what is needed, whichever is larger, capped at
     * fileTotalLen; with 100 bytes announced and 14-byte chunks it goes 0, 14, 28, 56, 100. flip
     * and put copy the received bytes and leave the position after them, so the next put appends.
     */
    private void growFileBuffer(final int needed) {
        if (fileBuffer.capacity() >= needed) {
            return;
        }
        int capacity = Math.min(fileTotalLen, Math.max(needed, fileBuffer.capacity() * 2));
        ByteBuffer grown = ByteBuffer.allocate(capacity);
        grown.order(ByteOrder.LITTLE_ENDIAN);
        fileBuffer.flip();
        grown.put(fileBuffer);
        fileBuffer = grown;
    }

}
