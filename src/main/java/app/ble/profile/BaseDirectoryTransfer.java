/*
 * Runs a framed request/response protocol over one characteristic pair. Outgoing frames wait in
 * sendQueue and QueuePump sends them one at a time, each written up to three times until an answer
 * arrives. Incoming notifications are checksummed, matched against the frame in flight, dispatched
 * by channel and, where needed, acknowledged. Channel 11 carries file reads: a length, then
 * numbered chunks into a buffer that is written to a file, kept in memory or parsed as a directory
 * of 16-byte entries. It also carries file writes fed from writeQueue, one chunk per write result.
 * transferState and writeState track one read and one write, while state, RetryListener and the id
 * 61440 drive a separate queue-drain exchange; outcomes go out as byte arrays through emitData
 * under event names such as "rstatus", "wstatus" and "rpercent".
 */
package app.ble.profile;

import android.os.Handler;

import app.motion.codec.PacketCodec;
import app.motion.device.ByteUtils;
import app.motion.device.DataPage;
import app.motion.device.SettingsPage;
import app.motion.device.VariablePage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Subclasses must supply handleRequest12, onTransferReset and onTransferResult; every other
 * channel handler defaults to reporting the frame as not handled.
 */
public abstract class BaseDirectoryTransfer extends BleService implements DataCallback, ErrorListener, app.ble.profile.ServiceFoundListener {
    /**
     * Time of the previous timeoutTask scheduling in onFailure, used to keep the spacing between
     * drain ticks close to timeoutMs.
     */
    public long lastTickTime = 0;
    /**
     * Spacing in milliseconds between drain ticks; -1 means 10 ms.
     */
    public long timeoutMs = -1;
    public boolean paused = false;
    public Runnable pendingAction = null;
    public Runnable timeoutTask = null;
    public boolean finished = false;
    /**
     * True while the 61440 queue drain runs; processIncoming then ignores every channel except 11,
     * and onFailure paces timeoutTask.
     */
    public boolean awaitingAck = false;
    public Handler handler = null;
    public ResultListener pendingListener = null;
    /**
     * 0 is idle; RetryListener moves it from 1 to 2 to 3, and 61440 transfers set 3 directly;
     * getValueListener only hands out pendingListener in states 1 and 2.
     */
    public int state = 0;
    public int delay = 0;
    public int mode = 0;
    /**
     * When non-null, a 130 or 131 frame for id 61440 starts or ends the queue drain instead of a
     * file write.
     */
    public ArrayList<byte[]> readQueue = null;
    public int targetId = 0;
    /**
     * Chunks of the write in progress, sent one per successful write result while writeState is 2.
     */
    public ArrayList<byte[]> writeQueue = null;
    /**
     * Write progress: 0 idle, 1 requested, 2 sending chunks, 3 briefly while completion is
     * reported.
     */
    public byte writeState = 0;
    /**
     * Id of the read in progress; 0 selects directory handling in finishReceive and the
     * "rddstatus" event in sendStatus.
     */
    public int fileId = 0;
    /**
     * Sized exactly to the announced length, so a chunk that does not fit is detected by
     * remaining().
     */
    public ByteBuffer fileBuffer = null;
    /**
     * Holds a finished read of a nonzero fileId when no target file was given.
     */
    public byte[] pendingData2 = null;
    public int expectedLength = 0;
    public int receivedLength = 0;
    /**
     * Expected sequence value, compared with the top three bits of each chunk's pageNumber; 224
     * marks the last chunk.
     */
    public int crc = 0;
    /**
     * Read progress: 0 idle, 1 requested, 2 receiving chunks, 3 only while finishReceive runs.
     */
    public byte transferState = 0;
    public File targetFile = null;
    /**
     * Used instead of opening targetFile only when it is set and the file's name is empty.
     */
    public OutputStream targetStream = null;
    public boolean sendEnabled = true;
    public Runnable sendTask = null;
    /**
     * The frame in flight and its decoded form; both null means the pump may take the next queued
     * frame.
     */
    public byte[] currentFrame = null;
    public VariablePage currentPacket = null;
    /**
     * Writes already made for the frame in flight; 0 means no answer is awaited.
     */
    public int frameRetries = 0;
    /**
     * Also the lock that guards the queue and the start of the pump.
     */
    public final ArrayList<byte[]> sendQueue = new ArrayList<>();
    /**
     * Resend spacing in milliseconds; -1 means 2500 ms.
     */
    public int retryDelay = -1;
    public byte[] header = null;
    public byte[] directoryData = null;
    public int directoryIndex = -1;
    /**
     * Static, so the entry size computed once by getEntryCount is shared by every instance.
     */
    public static int cachedHeaderSize = -1;
    /**
     * Last result of countFilesByType and the flags/type pair it was computed for.
     */
    public int cachedCount = 0;
    public int cachedTypeA = 0;
    public int cachedTypeB = 0;
    public String primaryKey = "";
    public String secondaryKey = "";
    public boolean unusedFlag = false;
    /**
     * When false, no generic acknowledgements are sent and no frame is resent.
     */
    public boolean running = true;
    /**
     * When true, time frames (channel 8, status 1) are written once with no resend.
     */
    public boolean allowRetry = false;
    /**
     * An "afstatus" value earlier than this gets a first byte of 0.
     */
    public long referenceTime = 0;

    /**
     * Only status 17 is consumed: a payload of at least two bytes emits its second byte as
     * "atfound" when the first byte is 1, else "atlost"; shorter payloads still count as handled,
     * so they are acknowledged.
     */
    public boolean handleRequest3(VariablePage packet) {
        int command = packet.status & 255;
        boolean handled = false;
        if (command == 17) {
            byte[] payload = packet.payload;
            if (payload.length >= 2) {
                emitData(new byte[]{payload[1]}, payload[0] == 1 ? "atfound" : "atlost");
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Returning false makes processIncoming skip the generic acknowledgement; subclasses override
     * the channels they use.
     */
    public boolean handleRequest6(VariablePage packet) {
        return false;
    }

    public boolean handleRequest7(VariablePage packet) {
        return false;
    }

    public boolean handleRequest9(VariablePage packet) {
        return false;
    }

    public boolean handleRequest10(VariablePage packet) {
        return false;
    }

    public abstract boolean handleRequest12(VariablePage packet);

    public boolean handleRequest16(VariablePage packet) {
        return false;
    }

    public boolean handleRequest18(VariablePage packet) {
        return false;
    }

    public boolean handleRequest19(VariablePage packet) {
        return false;
    }

    public abstract void onTransferReset();

    public abstract void onTransferResult(int status);

    public BaseDirectoryTransfer(MonitorClient gatt, String event) {
        super(gatt, event);
    }

    public BaseDirectoryTransfer(MonitorClient gatt, String service, String handler) {
        super(gatt, service, handler);
    }

    @Override
    public boolean disconnect() {
        boolean result = super.disconnect();
        synchronized (this.sendQueue) {
            this.gatt.cancelTask(this.sendTask);
            this.sendTask = null;
            this.currentFrame = null;
            this.currentPacket = null;
            this.frameRetries = 0;
            this.sendQueue.clear();
        }
        return result;
    }

    @Override
    public void onFailure(String characteristic, int error) {
        if (this.secondaryKey.equals(characteristic)) {
            if (this.awaitingAck) {
                if (error == 0) {
                    if (!this.finished) {
                        long current_time = System.currentTimeMillis();
                        long delayTime = this.timeoutMs;
                        if (delayTime == -1) {
                            delayTime = 10;
                        }
                        // Worked example: timeoutMs -1 gives 10; with 4 ms since the last tick the
                        // wait is 1+10-4 = 7 ms; with 20 ms it clamps to 0; it never exceeds 10.
                        long delayTime2 = Math.min(Math.max(1 + delayTime - (current_time - this.lastTickTime), 0L), delayTime);
                        this.handler.postDelayed(this.timeoutTask, delayTime2);
                        this.lastTickTime = current_time;
                    }
                } else {
                    this.readQueue.size();
                    this.handler.postDelayed(new ServiceDiscoveryTask(this), 1L);
                    this.finished = true;
                    this.awaitingAck = false;
                    this.state = 0;
                    this.pendingListener = null;
                    this.delay = -1;
                }
                // pendingAction is posted after every write result; once the drain has stopped it
                // is cleared together with handler, so it stops firing.
                if (this.pendingAction != null) {
                    this.handler.post(this.pendingAction);
                    if (!this.awaitingAck) {
                        this.pendingAction = null;
                        this.handler = null;
                        this.state = 0;
                        this.pendingListener = null;
                    }
                }
            } else if (this.writeState == 2) {
                sendNextOrAbort(error);
            }
        }
    }

    /**
     * Handles channel 11 transfer statuses; false tells processIncoming not to acknowledge. For
     * reads, 129 gives the length, 3 carries chunks, and 193 and 195 end the read with a negative
     * status. For writes, 130 starts chunking, 194 and 195 end it with "wstatus" 0, and 131 ends
     * it with "wstatus" 1. For id 61440 with a readQueue, 130 starts the drain and 131 or 195 end
     * it.
     */
    public boolean handleCommand(VariablePage packet) {
        int command = packet.status & 255;
        if (command == 129) {
            if (this.transferState != 1) {
                return false;
            }
            // A reply for an id other than the one requested is left unhandled.
            if (PacketCodec.readId(packet.payload) != this.fileId) {
                return false;
            }
            // The length is a little-endian int in payload bytes 6 to 9, e.g. 00 04 00 00 gives
            // 1024; a payload under ten bytes, or a length with the top bit set, ends the read.
            int announcedLength = packet.payload.length < 10 ? -1 : ((packet.payload[6] & 255) << 0) | ((packet.payload[7] & 255) << 8) | ((packet.payload[8] & 255) << 16) | ((packet.payload[9] & 255) << 24);
            if (announcedLength < 0) {
                this.expectedLength = 0;
                this.receivedLength = 0;
                this.fileBuffer = null;
                this.targetFile = null;
                this.targetStream = null;
                this.pendingData2 = null;
                // transferState is still 1 here, so sendFileId only emits the -10 status and no
                // cancel frame goes out.
                sendFileId(-10);
                this.transferState = (byte) 0;
                return true;
            }
            this.expectedLength = announcedLength;
            this.receivedLength = 0;
            this.transferState = (byte) 2;
            this.fileBuffer = ByteBuffer.allocate(this.expectedLength);
            this.fileBuffer.order(ByteOrder.LITTLE_ENDIAN);
            this.pendingData2 = null;
        } else if (command == 193) {
            if (this.transferState != 1) {
                return false;
            }
            // An empty payload is taken as referring to the current read.
            if (packet.payload.length != 0 && PacketCodec.readId(packet.payload) != this.fileId) {
                return false;
            }
            this.expectedLength = 0;
            this.receivedLength = 0;
            this.fileBuffer = null;
            this.targetFile = null;
            this.targetStream = null;
            this.pendingData2 = null;
            sendFileId(-10);
            this.transferState = (byte) 0;
        } else if (command == 130) {
            int requestedId = PacketCodec.readId(packet.payload);
            // Starting the drain runs the first QueueDrainTask tick inline; later ticks are
            // scheduled from onFailure as each write result arrives.
            if (requestedId == 61440 && this.readQueue != null) {
                this.state = 3;
                this.pendingListener = null;
                this.finished = false;
                this.awaitingAck = true;
                this.timeoutTask = new QueueDrainTask(this);
                this.timeoutTask.run();
            } else if (this.writeState != 1) {
                return false;
            } else if (requestedId != this.targetId) {
                return false;
            } else {
                // State 3 makes getValueListener return valueListener for the rest of this write.
                if (this.targetId == 61440) {
                    this.state = 3;
                    this.pendingListener = null;
                }
                // With writeState 2, onFailure feeds the following chunks; the first goes out
                // right away.
                this.writeState = (byte) 2;
                sendNextOrAbort(0);
            }
        } else if (command == 194) {
            if (this.writeState != 1) {
                return false;
            }
            this.writeState = (byte) 0;
            this.writeQueue = null;
            sendStatus(0, "wstatus");
            this.targetId = 0;
        } else if (command == 3) {
            if (this.transferState != 2) {
                return false;
            }
            // The next expected sequence value comes from ByteUtils.nextSequence, given the
            // previous value, this chunk's length and the byte counts.
            this.crc = ByteUtils.nextSequence(this.crc, packet.payload.length, this.receivedLength, this.expectedLength);
            // An announced length of 0 finishes on the first data frame; receivedLength can only
            // grow when expectedLength is nonzero, so the percentage below never divides by zero.
            if (this.expectedLength == 0 && this.receivedLength == 0) {
                sendStatus(1, "rstatus");
                this.transferState = (byte) 0;
            } else if ((packet.pageNumber & 224) != this.crc || this.fileBuffer == null || packet.payload.length > this.fileBuffer.remaining()) {
                sendFileId(-11);
                this.transferState = (byte) 0;
            } else {
                this.fileBuffer.put(packet.payload);
                this.receivedLength += packet.payload.length;
                // Example: 300 of 1200 bytes gives 25, sent as a one-byte "rpercent" event.
                int perc = (this.receivedLength * 100) / this.expectedLength;
                emitData(new byte[]{(byte) perc}, "rpercent");
                if (this.crc == 224) {
                    // finishReceive only acts in state 3, so the state is set just before the call
                    // and cleared right after.
                    this.transferState = (byte) 3;
                    finishReceive();
                    this.transferState = (byte) 0;
                }
            }
            // Every path that ended the read clears the buffer, counters and target, so the next
            // beginReceive starts clean.
            if (this.transferState == 0) {
                this.receivedLength = 0;
                this.expectedLength = 0;
                this.crc = 0;
                this.fileBuffer = null;
                this.targetStream = null;
                this.targetFile = null;
            }
        } else if (command == 131) {
            // Ends the drain normally: delay 200, pendingAction posted once, then an abort frame
            // is queued.
            if (PacketCodec.readId(packet.payload) == 61440 && this.readQueue != null) {
                this.state = 0;
                this.pendingListener = null;
                this.awaitingAck = false;
                this.finished = false;
                this.readQueue = null;
                this.timeoutTask = null;
                this.delay = 200;
                this.handler.post(this.pendingAction);
                this.pendingAction = null;
                sendAbort();
            } else if (this.writeState != 2 || PacketCodec.readId(packet.payload) != this.targetId) {
                return false;
            } else {
                this.writeState = (byte) 3;
                // "wstatus" 1 is emitted only if the chunk list still exists.
                if (this.writeQueue != null) {
                    sendStatus(1, "wstatus");
                }
                this.writeState = (byte) 0;
                this.writeQueue = null;
                // A 61440 write without a readQueue also resets state and releases handler before
                // the abort frame.
                if (this.targetId == 61440 && this.readQueue == null) {
                    this.state = 0;
                    this.pendingListener = null;
                    this.handler = null;
                    sendAbort();
                }
            }
        } else if (command == 195) {
            int size = packet.payload.length;
            ByteUtils.toHex(packet.payload);
            // An empty or ten-byte 195 ends the drain with delay -1. Otherwise it ends a streaming
            // write (empty payload or matching id), or failing that an active read.
            if ((packet.payload.length == 0 || packet.payload.length == 10) && this.awaitingAck) {
                this.readQueue.size();
                this.state = 0;
                this.pendingListener = null;
                this.finished = true;
                this.awaitingAck = false;
                this.readQueue = null;
                this.timeoutTask = null;
                this.delay = -1;
                this.handler.post(this.pendingAction);
                this.pendingAction = null;
                sendAbort();
            } else if (this.writeState == 2 && (packet.payload.length == 0 || PacketCodec.readId(packet.payload) == this.targetId)) {
                this.writeState = (byte) 0;
                this.writeQueue = null;
                if (this.targetId == 61440) {
                    this.state = 0;
                    this.pendingListener = null;
                    this.handler = null;
                }
                sendStatus(0, "wstatus");
            } else if (this.transferState != 2) {
                return false;
            } else {
                if (packet.payload.length != 0 && PacketCodec.readId(packet.payload) != this.fileId) {
                    return false;
                }
                // transferState is cleared before sendFileId, so only the -12 status is emitted
                // and no cancel frame is sent; false also suppresses the acknowledgement.
                this.transferState = (byte) 0;
                sendFileId(-12);
                this.receivedLength = 0;
                this.expectedLength = 0;
                this.crc = 0;
                this.fileBuffer = null;
                this.targetStream = null;
                this.targetFile = null;
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Parses the last notification stored for secondaryKey by onData. It returns false when
     * nothing is stored, the checksum fails or no handler claims the frame, and onData then
     * notifies listeners with the default result.
     */
    public boolean processIncoming() {
        byte[] data;
        String characteristic = this.secondaryKey;
        if (this.pendingData == null || this.pendingData.get(characteristic) == null) {
            data = null;
        } else {
            data = (byte[]) this.pendingData.get(characteristic).clone();
        }
        if (data == null || data.length == 0) {
            return false;
        }
        VariablePage packet = PacketCodec.decode(data);
        // Only flags 1 or 3 and types 2 or 3 are protocol frames; anything else is reported as
        // handled and gets no further work.
        if (packet.flags != 1) {
            if (packet.flags != 3) {
                return true;
            }
        }
        if (packet.type != 2 && packet.type != 3) {
            return true;
        }
        byte[] payload = data;
        int length = payload.length;
        // ByteUtils.checksum over the frame with length minus one, cut to a byte, must equal the
        // low five bits of the first byte.
        byte calc = (byte) (ByteUtils.checksum(payload, length - 1) & 0xFF);
        if (calc != (payload[0] & 31)) {
            String.format("calc = %02x", Byte.valueOf(calc));
            String.format("nsync = %02x", Byte.valueOf(payload[0]));
            return false;
        }
        // an answer (or error answer) to the frame in flight stops its retries
        if (this.currentFrame != null && this.currentPacket != null) {
            // A reply keeps the channel and sets bit 128 on the status, an error reply also bit
            // 64; for request status 0x05 both 0x85 and 0xC5 match.
            int responseStatus = (this.currentPacket.status | 128) & 255;
            int errorStatus = (responseStatus | 64) & 255;
            if ((this.currentPacket.channel & 255) == (packet.channel & 255) && (responseStatus == (packet.status & 255) || errorStatus == (packet.status & 255))) {
                this.gatt.cancelTask(this.sendTask);
                this.currentFrame = null;
                this.currentPacket = null;
                this.frameRetries = 0;
                synchronized (this.sendQueue) {
                    if (this.sendQueue.size() > 0) {
                        // The next queued frame is pumped 1 ms later.
                        this.gatt.runDelayed(this.sendTask, 1L);
                    }
                }
            }
        }
        // While the drain runs, other channels return handled before the acknowledgement step, so
        // they get no ack.
        if (this.awaitingAck && (packet.channel & 255) != 11) {
            return true;
        }
        // Re-armed for every frame; the acknowledgement step below runs only while it is true.
        this.sendEnabled = true;
        boolean result = true;
        int command = packet.channel & 255;
        if (command == 0) {
            // One flag byte followed by up to four payload bytes for "afstatus".
            byte[] payloadData = new byte[5];
            int command2 = packet.status & 255;
            // 202 is 138 with bit 64 set, and 195 to 200 mirror 131 to 136 the same way; those
            // error forms carry an empty payload.
            if (command2 == 138) {
                storeAndNotify(packet.payload, "soem");
            } else if (command2 == 202) {
                storeAndNotify(new byte[0], "soem");
            } else {
                switch (command2) {
                    case 131:
                        storeAndNotify(packet.payload, "");
                        break;
                    case 132:
                        storeAndNotify(packet.payload, "");
                        break;
                    case 133:
                        storeAndNotify(packet.payload, "");
                        break;
                    case 134:
                        storeAndNotify(packet.payload, "");
                        break;
                    case 135:
                        storeAndNotify(packet.payload, "cmac");
                        break;
                    case 136:
                        // The four bytes form a little-endian int that is sign-extended into the
                        // long, so FF FF FF FF gives -1 and any top-bit value is negative; other
                        // lengths leave 0.
                        long j = 0;
                        byte[] payload2 = packet.payload;
                        if (payload2.length == 4) {
                            j = ((payload2[3] & 255) << 24) | (payload2[0] & 255) | ((payload2[1] & 255) << 8) | ((payload2[2] & 255) << 16);
                        }
                        // The flag is 0 when the value is not -1 and below referenceTime, else 1;
                        // e.g. 100 against 500 gives 0. The copy after it fits payloads of up to
                        // four bytes.
                        payloadData[0] = (byte) (j != -1 && j < this.referenceTime ? 0 : 1);
                        byte[] payload3 = packet.payload;
                        System.arraycopy(payload3, 0, payloadData, 1, payload3.length);
                        emitData(payloadData, "afstatus");
                        break;
                    default:
                        switch (command2) {
                            case 195:
                                storeAndNotify(new byte[0], "");
                                break;
                            case 196:
                                storeAndNotify(new byte[0], "");
                                break;
                            case 197:
                                storeAndNotify(new byte[0], "");
                                break;
                            case 198:
                                storeAndNotify(new byte[0], "");
                                break;
                            case 199:
                                storeAndNotify(new byte[0], "cmac");
                                break;
                            case 200:
                                payloadData[0] = 0;
                                payloadData[1] = 0;
                                payloadData[2] = 0;
                                payloadData[3] = 0;
                                payloadData[4] = 0;
                                emitData(payloadData, "afstatus");
                                break;
                            default:
                                result = false;
                                break;
                        }
                }
            }
        } else if (command == 3) {
            result = handleRequest3(packet);
        } else if (command == 16) {
            result = handleRequest16(packet);
        } else if (command == 9) {
            result = handleRequest9(packet);
        } else if (command == 10) {
            result = handleRequest10(packet);
        } else {
            switch (command) {
                case 6:
                    result = handleRequest6(packet);
                    break;
                case 7:
                    result = handleRequest7(packet);
                    break;
                case 11:
                    // During the drain every channel 11 frame counts as handled.
                    result = handleCommand(packet);
                    if (this.awaitingAck) {
                        result = true;
                    }
                    break;
                case 12:
                    result = handleRequest12(packet);
                    break;
                case 13:
                    // Channel 13 frames are never acknowledged.
                    int errorCode = packet.status & 255;
                    result = false;
                    break;
                default:
                    switch (command) {
                        case 18:
                            result = handleRequest18(packet);
                            break;
                        case 19:
                            result = handleRequest19(packet);
                            break;
                        default:
                            result = false;
                            break;
                    }
            }
        }
        // Frames already carrying bit 128 or 64, plus the pairs 6/1, 10/7 and 11/3, get no
        // acknowledgement. Others get an empty reply with bit 128 added, e.g. channel 3 status 17
        // is answered with status 145.
        if (result && this.running && this.sendEnabled) {
            int channel = packet.channel & 255;
            int status = packet.status & 255;
            boolean ack = (status & 128) != 0;
            if ((status & 64) != 0 || ((channel == 6 && status == 1) || ((channel == 10 && status == 7) || (channel == 11 && status == 3)))) {
                ack = true;
            }
            if (!ack) {
                VariablePage response = PacketCodec.buildPacket(packet.type, packet.flags, packet.channel, packet.status | 128, new byte[0]);
                String.format("process4iiiiData -- Send Generic Response -- command = 0x%02x", Byte.valueOf(packet.status));
                sendPacket(PacketCodec.encode(response));
            }
        }
        return result;
    }

    /**
     * Runs once when a write is accepted and then on each write result. Error 0 sends the next
     * chunk, or nothing once the list is empty since a 131 frame reports completion; any other
     * error ends the write with "wstatus" 0 and the id.
     */
    public final void sendNextOrAbort(int error) {
        if (this.writeQueue != null) {
            if (error == 0) {
                if (this.writeQueue.size() > 0) {
                    sendPacket(this.writeQueue.remove(0));
                }
            } else {
                this.writeState = (byte) 0;
                this.writeQueue = null;
                byte[] res = new byte[3];
                res[0] = 0;
                res[1] = (byte) (this.targetId & 255);
                res[2] = (byte) ((this.targetId >> 8) & 255);
                emitData(res, "wstatus");
            }
        }
    }

    /**
     * "rstatus" becomes "rddstatus" when fileId is 0. "wstatus" carries the error and then
     * targetId little-endian, so 61440 (0xF000) follows the error byte as 00 F0. Negative codes
     * such as -10 are cast to a single byte.
     */
    public void sendStatus(int error, String event) {
        if ("rstatus".equals(event)) {
            if (this.fileId != 0) {
                emitData(new byte[]{(byte) error}, event);
            } else {
                emitData(new byte[]{(byte) error}, "rddstatus");
            }
        } else if ("wstatus".equals(event)) {
            byte[] res = new byte[3];
            res[0] = (byte) (error & 255);
            res[1] = (byte) (this.targetId & 255);
            res[2] = (byte) ((this.targetId >> 8) & 255);
            emitData(res, event);
        } else {
            emitData(new byte[]{(byte) error }, event);
        }
    }

    /**
     * The cancel frame (channel 11, status 195, id as two little-endian bytes) is sent only while
     * chunks are being received.
     */
    public void sendFileId(int status) {
        sendStatus(status, "rstatus");
        if (this.transferState == 2) {
            int file_id = this.fileId;
            sendPacket(PacketCodec.encode(PacketCodec.buildPacket(3, 1, 11, 195, new byte[]{(byte) ((file_id >> 0) & 255), (byte) ((file_id >> 8) & 255)})));
        }
    }

    public final void sendAbort() {
        sendPacket(PacketCodec.buildPacket(3, 1, 3, 6, new byte[0]).toBytes());
    }

    public void sendRequest() {
        sendPacket(PacketCodec.commandRequest(7));
    }

    /**
     * The frame is copied, so the caller may reuse its array. The pump is started only when this
     * is the sole queued frame and none awaits an answer; otherwise an answer or the pump itself
     * sends it later.
     */
    public void sendPacket(byte[] data) {
        if (this.sendTask == null) {
            this.sendTask = new QueuePump(null);
        }
        synchronized (this.sendQueue) {
            this.sendQueue.add(data.clone());
            // a frame still waiting for its answer keeps its retries; the answer sends the next
            if (this.sendQueue.size() == 1 && this.frameRetries == 0) {
                this.currentFrame = null;
                this.currentPacket = null;
                this.gatt.runDelayed(this.sendTask, 1L);
            }
        }
    }

    /**
     * Ignored while a read is active; the device's 129 reply then supplies the length that sizes
     * the buffer.
     */
    public void beginReceive(File file, int id) {
        if (this.transferState == 0) {
            this.transferState = (byte) 1;
            this.targetFile = file;
            this.targetStream = null;
            this.fileId = id;
            sendPacket(PacketCodec.readRequest(id));
        }
    }

    /**
     * Like beginReceive but with no file: a nonzero id ends in pendingData2, and id 0 is parsed as
     * a directory.
     */
    public void beginTransfer(int id) {
        if (this.transferState == 0) {
            this.transferState = (byte) 1;
            this.targetFile = null;
            this.targetStream = null;
            this.fileId = id;
            sendPacket(PacketCodec.readRequest(id));
        }
    }

    public final void sendTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar months count from 0, so 11 is December.
        calendar.set(1989, 11, 31, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // seconds since 1989-12-31 00:00 UTC
        int seconds = (int) ((time - calendar.getTimeInMillis()) / 1000L);
        // Example: 1000 seconds after that epoch is sent as E8 03 00 00 on channel 8, status 1.
        sendPacket(PacketCodec.encode(PacketCodec.buildPacket(3, 1, 8, 1, new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)})));
    }

    /**
     * Acts only in transferState 3 with a buffer. With a targetFile the buffer is written out and
     * "rstatus" 1 or 0 reported; with a nonzero fileId the bytes stay in pendingData2; with fileId
     * 0 they are split into an optional header and directory entries.
     */
    public void finishReceive() {
        if (this.transferState == 3 && this.fileBuffer != null) {
            if (this.targetFile != null) {
                boolean success = true;
                // A length mismatch is reported as failure without writing anything.
                if (this.expectedLength == this.receivedLength) {
                    try {
                        // Opening targetFile by name replaces its contents; closing the writer
                        // also closes a supplied targetStream.
                        BufferedOutputStream writer = (this.targetStream == null || this.targetFile.getName().length() != 0) ? new BufferedOutputStream(new FileOutputStream(this.targetFile)) : new BufferedOutputStream(this.targetStream);
                        writer.write(this.fileBuffer.array(), 0, this.receivedLength);
                        writer.flush();
                        writer.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        success = false;
                    }
                } else {
                    success = false;
                }
                sendStatus(success ? 1 : 0, "rstatus");
                this.targetFile = null;
                this.targetStream = null;
                this.pendingData2 = null;
                return;
            }
            byte[] fileData = this.fileBuffer.array();
            if (this.fileId != 0) {
                this.pendingData2 = this.fileBuffer.array();
                sendStatus(1, "rstatus");
                return;
            }
            // The header size is the serialized length of a default DataPage.
            DataPage parsedHeader = new DataPage();
            int dataLength = fileData.length;
            int headerLength = parsedHeader.toBytes().length;
            // One zero entry of 8 bytes of short/byte fields plus two ints, 16 bytes in all; only
            // its length is used.
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putShort((short) 0);
            buf.put((byte) 0);
            buf.put((byte) 0);
            buf.putShort((short) 0);
            buf.put((byte) 0);
            buf.put((byte) 0);
            byte[] entryPrefix = buf.array();
            ByteBuffer entry = ByteBuffer.allocate(entryPrefix.length + 8);
            entry.order(ByteOrder.LITTLE_ENDIAN);
            entry.put(entryPrefix);
            entry.putInt(0);
            entry.putInt(0);
            // needs at least a header and one directory entry
            if (dataLength < headerLength + entry.array().length) {
                sendStatus(0, "rstatus");
                return;
            }
            this.header = Arrays.copyOf(fileData, parsedHeader.toBytes().length);
            DataPage fileHeader = PacketCodec.parseHeader(this.header);
            // The prefix counts as a header only if eventCount equals the header length,
            // pageNumber is nonzero and every other listed field is zero; otherwise the whole file
            // is directory data.
            if (fileHeader.eventCount != this.header.length || fileHeader.pageNumber == 0 || fileHeader.flags != 0 || fileHeader.fieldA != 0 || fileHeader.fieldB != 0 || fileHeader.fieldC != 0 || fileHeader.fieldD != 0 || fileHeader.fieldE != 0 || fileHeader.accumulatedTime != 0) {
                String.format("\tDirectory with out header (%d)", Integer.valueOf(fileData.length));
                this.header = null;
                this.directoryData = fileData;
            } else {
                String.format("\tDirectory with header (%d, %d)", Byte.valueOf(fileHeader.eventCount), Integer.valueOf(fileData.length - fileHeader.eventCount));
                // The header goes out as "rdhdata", and the entries start right after it.
                this.directoryData = Arrays.copyOfRange(fileData, this.header.length, fileData.length);
                emitData(this.header, "rdhdata");
            }
            // a new directory: the count cached from the last one no longer holds
            this.cachedTypeA = -1;
            emitData(this.directoryData, "rddata");
            return;
        }
        this.pendingData2 = null;
    }

    /**
     * Entries are 16 bytes, and a trailing remainder is ignored, e.g. 100 bytes give 6 entries.
     * getSelectedFlags and getSelectedType use cachedHeaderSize, so this must have run first.
     */
    public int getEntryCount() {
        if (this.directoryData == null) {
            return 0;
        }
        if (cachedHeaderSize == -1) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putShort((short) 0);
            buf.put((byte) 0);
            buf.put((byte) 0);
            buf.putShort((short) 0);
            buf.put((byte) 0);
            buf.put((byte) 0);
            byte[] data = buf.array();
            ByteBuffer results = ByteBuffer.allocate(data.length + 8);
            results.order(ByteOrder.LITTLE_ENDIAN);
            results.put(data);
            results.putInt(0);
            results.putInt(0);
            cachedHeaderSize = results.array().length;
        }
        return this.directoryData.length / cachedHeaderSize;
    }

    public int getSelectedFlags() {
        if (this.directoryData != null && this.directoryIndex != -1) {
            // Entry n starts at n×16, e.g. index 2 covers bytes 32 to 47.
            int offset = this.directoryIndex * cachedHeaderSize;
            SettingsPage event = PacketCodec.parseEntry(Arrays.copyOfRange(this.directoryData, offset, cachedHeaderSize + offset)).settings;
            return event.flags & 255;
        }
        return -1;
    }

    public int getSelectedType() {
        if (this.directoryData != null && this.directoryIndex != -1) {
            int offset = this.directoryIndex * cachedHeaderSize;
            SettingsPage event = PacketCodec.parseEntry(Arrays.copyOfRange(this.directoryData, offset, cachedHeaderSize + offset)).settings;
            return event.type & 255;
        }
        return -1;
    }

    /**
     * Counts entries whose settings flags and type equal the arguments. The last pair and its
     * count are cached, and finishReceive sets cachedTypeA to -1 so a new directory is counted
     * again.
     */
    public int countFilesByType(int bundleType, int errorCheck) {
        if (this.directoryData == null) {
            return 0;
        }
        if (bundleType == this.cachedTypeA && errorCheck == this.cachedTypeB) {
            return this.cachedCount;
        }
        int count = 0;
        int headers = getEntryCount();
        for (int i = 0; i < headers; i++) {
            if (cachedHeaderSize * i < this.directoryData.length) {
                SettingsPage event = PacketCodec.parseEntry(Arrays.copyOfRange(this.directoryData, cachedHeaderSize * i, (cachedHeaderSize * i) + cachedHeaderSize)).settings;
                if ((event.flags & 255) == bundleType && (event.type & 255) == errorCheck) {
                    count++;
                }
            }
        }
        this.cachedCount = count;
        this.cachedTypeA = bundleType;
        this.cachedTypeB = errorCheck;
        String.format("getFileDirCountByType new count = %d", Integer.valueOf(count));
        return this.cachedCount;
    }

    @Override
    public void initUuids() {
        if (this.primaryKey == null || this.secondaryKey == null) {
            this.primaryKey = "";
            this.secondaryKey = "";
        }
        this.serviceCharacteristics = new HashMap();
        this.serviceCharacteristics.put(this.primaryKey, new String[]{this.secondaryKey});
        this.serviceCharacteristics.put("", new String[]{""});
        this.serviceCharacteristics.put("", new String[]{""});
        this.serviceCharacteristics.put("", new String[]{"", "", ""});
        this.serviceCharacteristics.put("", new String[]{"", "", "", ""});
    }

    /**
     * Writes the frame in flight, or takes the next from sendQueue, and decides whether to await
     * an answer. A frame is written at most three times; on the next run without an answer an
     * error reply is synthesized instead.
     */
    public class QueuePump implements Runnable {
        public QueuePump(QueueDrainTask args) { }

        @Override
        public void run() {
            // Both null means nothing is in flight; pending posts of this pump are removed, so
            // only one run stays scheduled.
            if (BaseDirectoryTransfer.this.currentFrame == null || BaseDirectoryTransfer.this.currentPacket == null) {
                Handler handler = BaseDirectoryTransfer.this.gatt.handler;
                if (handler != null) {
                    handler.removeCallbacks(this);
                }
                synchronized (BaseDirectoryTransfer.this.sendQueue) {
                    if (BaseDirectoryTransfer.this.sendQueue.size() <= 0) {
                        return;
                    }
                    BaseDirectoryTransfer.this.currentFrame = BaseDirectoryTransfer.this.sendQueue.remove(0);
                    BaseDirectoryTransfer.this.currentPacket = PacketCodec.decode(BaseDirectoryTransfer.this.currentFrame);
                    BaseDirectoryTransfer.this.frameRetries = 0;
                    BaseDirectoryTransfer.this.sendQueue.size();
                }
            }
            VariablePage packet = BaseDirectoryTransfer.this.currentPacket;
            int status = packet.status & 255;
            int channel = packet.channel & 255;
            int retries = BaseDirectoryTransfer.this.frameRetries;
            // Runs seeing 0, 1 and 2 write and arm a resend; the run seeing 3 gives up, so an
            // unanswered frame is written three times, retryDelay apart.
            if (retries < 3) {
                BaseDirectoryTransfer.this.frameRetries = retries + 1;
                // Responses, data chunks (11/3), the abort (3/6), channel 11 frames in states 1
                // and 2, time frames when allowRetry is set and every frame once running is false
                // get frameRetries 0, so the next frame follows at once.
                if (BaseDirectoryTransfer.this.running && (packet.status & 255 & 128) == 0 && (channel != 11 || status != 3)) {
                    int currentState;
                    if (channel == 11 && (currentState = BaseDirectoryTransfer.this.state) != 0 && currentState != 3) {
                        BaseDirectoryTransfer.this.frameRetries = 0;
                    } else if ((channel != 3 || status != 6) && (channel != 8 || status != 1 || !BaseDirectoryTransfer.this.allowRetry)) {
                        // schedule a resend in case no answer arrives
                        int retryDelay = BaseDirectoryTransfer.this.retryDelay;
                        long retryTime = retryDelay == -1 ? 2500L : retryDelay;
                        Handler handler = BaseDirectoryTransfer.this.gatt.handler;
                        if (handler != null) {
                            handler.postDelayed(this, retryTime);
                        }
                    } else {
                        BaseDirectoryTransfer.this.frameRetries = 0;
                    }
                } else {
                    BaseDirectoryTransfer.this.frameRetries = 0;
                }
                BaseDirectoryTransfer.this.gatt.writeCharacteristic(BaseDirectoryTransfer.this, BaseDirectoryTransfer.this.currentFrame, BaseDirectoryTransfer.this.primaryKey, BaseDirectoryTransfer.this.secondaryKey);
            } else {
                BaseDirectoryTransfer.this.frameRetries = 0;
                byte[] empty = new byte[0];
                // Channel 11 statuses 1, 2 and 4 and channel 10 status 18 keep their payload in
                // the synthesized error reply; it is passed through onData as if received.
                byte[] copy = (channel == 11 && (status == 1 || status == 2 || status == 4)) || (channel == 10 && status == 18) ? BaseDirectoryTransfer.this.currentPacket.payload : empty;
                VariablePage current = BaseDirectoryTransfer.this.currentPacket;
                byte flags = current.flags;
                VariablePage pa = PacketCodec.buildPacket(current.type, flags, current.channel, current.status | 128 | 64, copy);
                BaseDirectoryTransfer.this.onData(PacketCodec.encode(pa), BaseDirectoryTransfer.this.secondaryKey);
            }
            // When no answer is awaited, the next queued frame is pumped 1 ms later.
            if (BaseDirectoryTransfer.this.frameRetries == 0 && BaseDirectoryTransfer.this.sendQueue.size() > 0) {
                BaseDirectoryTransfer.this.currentFrame = null;
                BaseDirectoryTransfer.this.currentPacket = null;
                BaseDirectoryTransfer.this.frameRetries = 0;
                Handler handler2 = BaseDirectoryTransfer.this.gatt.handler;
                if (handler2 != null) {
                    handler2.postDelayed(this, 1L);
                }
            }
        }
    }

    /**
     * Replaces valueListener while state is 1 or 2. Error 0 in state 1 stops sending, emits 1 and
     * moves to state 2. Error 2 with errorCheck 0 in state 2 emits 2, moves to state 3 and writes
     * a connect request after 1 s, and other error 2 results in state 2 wait another 750 ms. Any
     * other result resets state and goes to valueListener.
     */
    public class RetryListener implements ResultListener {
        public final BaseDirectoryTransfer owner = BaseDirectoryTransfer.this;
        public final Handler callbackHandler;
        public final int fileIndex;

        public RetryListener(int event) {
            this.fileIndex = event;
            // A Handler built with no arguments binds to the constructing thread's Looper, so this
            // must be created on a thread that has one.
            this.callbackHandler = new Handler();
        }

        @Override
        public void onValues(int errorCheck, int error) {
            if (BaseDirectoryTransfer.this.pendingListener == null) {
                return;
            }
            if (error == 0) {
                if (BaseDirectoryTransfer.this.state == 1 && (BaseDirectoryTransfer.this.readQueue != null || (BaseDirectoryTransfer.this.writeQueue != null && BaseDirectoryTransfer.this.targetId == 61440))) {
                    BaseDirectoryTransfer.this.gatt.cancelTask(BaseDirectoryTransfer.this.sendTask);
                    BaseDirectoryTransfer.this.currentFrame = null;
                    BaseDirectoryTransfer.this.currentPacket = null;
                    BaseDirectoryTransfer.this.frameRetries = 0;
                    BaseDirectoryTransfer.this.emitData(new byte[]{(byte) 1}, "");
                    BaseDirectoryTransfer.this.state = 2;
                    this.callbackHandler.postDelayed(new CallbackNotifyTask(this), 750L);
                    return;
                }
            } else if (error == 2) {
                if (errorCheck == 0) {
                    if (BaseDirectoryTransfer.this.state == 2 && (BaseDirectoryTransfer.this.readQueue != null || (BaseDirectoryTransfer.this.writeQueue != null && BaseDirectoryTransfer.this.targetId == 61440))) {
                        BaseDirectoryTransfer.this.emitData(new byte[]{(byte) 2}, "");
                        BaseDirectoryTransfer.this.state = 3;
                        BaseDirectoryTransfer.this.pendingListener = null;
                        // Given the check above, both branches name 61440: directly with a
                        // readQueue, else through targetId.
                        byte[] connectPacket = BaseDirectoryTransfer.this.readQueue != null ? PacketCodec.connectRequest(this.fileIndex, 61440) : PacketCodec.connectRequest(this.fileIndex, BaseDirectoryTransfer.this.targetId);
                        this.callbackHandler.postDelayed(new DataWriteTask(this, connectPacket), 1000L);
                        return;
                    }
                } else if (BaseDirectoryTransfer.this.state == 2) {
                    this.callbackHandler.postDelayed(new CallbackNotifyTask(this), 750L);
                    return;
                }
            }
            BaseDirectoryTransfer.this.state = 0;
            BaseDirectoryTransfer.this.pendingListener = null;
            BaseDirectoryTransfer.this.valueListener.onValues(errorCheck, error);
        }
    }

    @Override
    public ResultListener getValueListener() {
        // pendingListener is returned only in states 1 and 2; state 3 already hands results back
        // to valueListener.
        return (this.pendingListener == null || this.state == 0 || this.state == 3) ? this.valueListener : this.pendingListener;
    }

    @Override
    public void onData(byte[] data, String event) {
        // Notifications on secondaryKey are stored as a copy and parsed, and listeners get the
        // default result when processIncoming returns false; other characteristics are stored and
        // notified unchanged.
        if (this.secondaryKey.equals(event)) {
            if (this.pendingData == null) {
                this.pendingData = new HashMap();
            }
            ((HashMap) this.pendingData).put(event, data.clone());
            if (!processIncoming()) {
                if (event != null) {
                    notifyListeners(getDefaultResult());
                } else {
                    notifyListeners(getDefaultResult());
                }
            }
        } else {
            storeAndNotify(data, event);
        }
    }
}
