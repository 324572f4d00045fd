/*
 * Runs a device session that writes and reads one settings record under file id 61441 and collects
 * device codes. setPairingMode turns packetSet into a little-endian record, queues it as frames
 * through PacketCodec and sends a header. handleCommand starts the frame sending when the device
 * answers 0x82 and ends the transfer on 0x83, 0xc2 or 0xc3, with sendPending sending one frame per
 * call. finishReceive decodes an incoming record with the same layout back into packetSet. Codes
 * pack a type in the upper 16 bits and a value in the lower 16: handleRequest3 gathers them in
 * selectedCodes, flushSelectedCodes hands their names to pendingCallback and records them in
 * codeByName, and pairDevice and applyCode map a name or code back onto packetSet.
 */
package app.ble.profile;

import app.motion.device.ConfigRecord;
import app.motion.device.Counters;
import app.motion.device.PageCodec;
import app.motion.device.Sample;
import app.motion.device.SerialPage;
import app.motion.device.Snapshot;
import app.motion.device.Summary;
import app.motion.device.Timing;
import app.motion.device.Totals;
import app.motion.device.VariablePage;
import app.motion.protocol.DataSource;
import app.motion.protocol.StatusData;
import app.motion.codec.PacketCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class DeviceSession2 extends BaseDirectoryTransfer {

    /**
     * Receives the name list once in flushSelectedCodes and is then cleared, so each registration
     * gets a single reply.
     */
    public UuidListCallback pendingCallback = null;
    public boolean supportedVersion = false;
    public boolean legacyTimeFormat = false;

    @Override
    public void onError(String reason, int level) {
    }

    @Override
    public void onFailure(String errorCode, int level) {
        super.onFailure(errorCode, level);

        // When the failure code matches secondaryKey during a bulk send, the level becomes
        // sendPending's status: 0 sends the next frame, and any other level abandons the queue.
        if (secondaryKey.equals(errorCode)) {
            if (waiting == true) {
                sendPending(level);
            }
        }
    }

    /**
     * Set values by descriptor name/specification
     * @param specification the name or specification to use for lookup
     */
    public boolean pairDevice(String specification) {
        int specifier = 0;
        // A name already recorded by flushSelectedCodes maps straight to its stored code.
        if ((codeByName != null) && (codeByName.containsKey(specification) == true)) {
            return applyCode(codeByName.get(specification));
        }
        String number = "";
        if (codeByName != null && codeByName.containsKey(specification)) {
            specifier = codeByName.get(specification);
        } else {
            if (specification != null) {
                // Otherwise the specification is read as a device name followed by a decimal
                // number; e.g. if deviceNames maps key "11" to name N, then N followed by "7"
                // gives (11 << 16) | 7 = 0x000B0007, which applyCode turns into the distance
                // sample with value 7.
                for(Map.Entry<String, String> entry : PageCodec.deviceNames.entrySet()) {
                    String key = entry.getKey();
                    String name = entry.getValue();
                    if (specification.startsWith(name)) {
                        try {
                            number = specification.substring(name.length());
                            specifier = (((Integer.parseInt(key) & 0xffff) << 16)
                                | (Integer.parseInt(number) & 0xffff));
                            break;
                        } catch (NumberFormatException ex) {
                            continue;
                        }
                    }
                }
            }
        }
        return applyCode( specifier);
    }

    /**
     * Load a DataSource from the latest (live) device value data.
     * @return a data source, or null if there is no data.
     */
    @Override
    public DataSource getDefaultResult() {
        // Reparses pendingData into the single shared protocolCodec on every call, so callers
        // holding the earlier result see the new values too.
        if (pendingData == null) return null;
        protocolCodec.parseCharacteristics(pendingData);
        return protocolCodec;
    }

    /**
     * sends the next packet on the link, removing it from the queue
     */
    public final void sendPending(int status) {
        // A null queue means no bulk send is in progress, so the call does nothing.
        if (pendingFrames == null)
            return;

        // Each successful call sends at most one frame; an empty queue sends nothing but leaves
        // waiting set.
        if (status == 0) {
            if (pendingFrames.size() > 0) {
                byte[] frame = pendingFrames.remove(0);
                sendPacket(frame);
            }
        } else {
            // Any nonzero status abandons the transfer.
            waiting = false;
            pendingFrames = null;
        }
    }

    /**
     * Set a sample value from a short code
     * @param key the short code, with the type in the bottom byte
     * @return false if the type is unknown
     */
    public boolean selectProfile(int key) {
        // The short code's low byte becomes the type in bits 16-23 and the value is 0; e.g. 0x7b
        // gives 0x007B0000, which sets the speed sample to 0.
        return applyCode((key & 0xff) << 16 & 0xff0000);
    }

    /**
     * Set a sample value from a code
     * @param key the code, with type in top 16 bits and value in bottom 16 bits
     * @return false if the type is unknown
     */
    public boolean applyCode(int key) {
        Sample value = null;
        // The cast keeps bits 16-23 as a signed byte type, and bits 0-15 become the value as a
        // signed short.
        byte type = (byte) (key >> 16 & 0xffff);
        short param = (short) (key >> 0 & 0xffff);

        // Created on demand, so a code can be applied before any record has been built or
        // received.
        if (packetSet == null) {
            packetSet = createPacketSet();
        }

        switch (type) {
            case 120:
                value = packetSet.summary.power;
                break;
            case 121:
                value = packetSet.summary.time;
                break;
            case 122:
                value = packetSet.summary.cadence;
                break;
            case 123:
                value = packetSet.summary.speed;
                break;
            case 124:
                value = packetSet.summary.calories;
                break;
            case 11:
                value = packetSet.summary.distance;
                break;
            case 16:
                value = packetSet.status.sample;
                break;
            // Type 100 sets the status limit directly instead of a sample, yet still counts as
            // handled.
            case 100:
                packetSet.status.limit = param;
                value = null;
                break;
            default:
                return false;
        }

        // The sample gets the code's type as well as its value; e.g. code 0x00790005 sets the time
        // sample to type 121, value 5.
        if (value != null) {
            value.type = type;
            value.value = param;
        }

        return true;
    }

    /**
     * Last values passed to setIdle and setAwakeState respectively.
     */
    public Boolean flag1=false;
    public Boolean flag2=false;

    /**
     * Handle idle notification by setting field for pending actions
     *
     * @param isIdle the idle status
     */
    @Override
    public void setIdle(Boolean isIdle) {
        flag1 = isIdle;
    }

    /**
     * Handle awake state notification by setting field for pending actions
     *
     * @param isIdle the awake state
     */
    @Override
    public void setAwakeState(Boolean isIdle) {
        flag2 = isIdle;
    }

    /* track status of a bulk send operation */
    public boolean waiting = false;
    /**
     * Frames still to send for the record built by setPairingMode; null when no bulk send is
     * active.
     */
    public ArrayList<byte[]> pendingFrames = null; // outbound packet set
    /**
     * Current settings record: built by createPacketSet, edited by applyCode, sent by
     * setPairingMode and replaced by finishReceive.
     */
    public Snapshot packetSet = null;

    /**
     * Single instance reused and returned by getDefaultResult.
     */
    public StatusData protocolCodec = new StatusData();
    /**
     * Codes gathered by handleRequest3, which adds to it only while it is non-null and skips codes
     * already present.
     */
    public ArrayList<Integer> selectedCodes = null;
    /**
     * Name-to-code map filled by flushSelectedCodes and read by pairDevice.
     */
    public HashMap<String, Integer> codeByName = null;
    /**
     * Gate for flushSelectedCodes, cleared after each flush.
     */
    public boolean flushPending = false;

    public DeviceSession2(MonitorClient session0, String deviceAddr, String deviceName) {
        super(session0, deviceAddr, deviceName);

        // The base class's sender, listener and error listener all point back at this object.
        sender = this;
        listener = this;
        errorListener = this;
    }

    /**
     * Encodes all processing for a settings flush to a device into one method.
     *
     * @param sequence the transport header sequence to use
     */
    public void setPairingMode(int sequence) {
        // Settings never set are sent as the createPacketSet defaults.
        if (packetSet == null) {
            packetSet = this.createPacketSet();
        }
        /* write a binary record to response buffer in LittleEndian order */
        Summary sum = packetSet.summary;
        // Each summary sample serializes itself, and acc sums their lengths to size the record.
        byte[] powerBuf = sum.power.toBytes();
        int acc = powerBuf.length;
        byte[] speedBuf = sum.speed.toBytes();
        acc += speedBuf.length;
        byte[] cadenceBuf = sum.cadence.toBytes();
        acc += cadenceBuf.length;
        byte[] distBuf = sum.distance.toBytes();
        acc += distBuf.length;
        byte[]  calBuf = sum.calories.toBytes();
        acc += calBuf.length;
        byte[]  timeBuf = sum.time.toBytes();
        acc += timeBuf.length;

        // b1 only fixes acc at the summed summary length; b3 later writes the same summary bytes
        // into the full record.
        ByteBuffer b1 = ByteBuffer.allocate(acc);
        b1.order(ByteOrder.LITTLE_ENDIAN);
        b1.put(powerBuf);
        b1.put(speedBuf);
        b1.put(cadenceBuf);
        b1.put(distBuf);
        b1.put(calBuf);
        b1.put(timeBuf);
        byte[] buffer0 = b1.array();
        acc = buffer0.length;
        /** 4 bytes */
        Counters counters = packetSet.counters;
        // Counters are two shorts, 4 bytes.
        ByteBuffer bc = ByteBuffer.allocate(4);
        bc.order(ByteOrder.LITTLE_ENDIAN);
        bc.putShort(counters.count);
        bc.putShort(counters.elapsed);
        byte[] countByteBuf = bc.array();
        acc += countByteBuf.length;

        /** 24 bytes plus the sample */
        ConfigRecord status = packetSet.status;
        byte[] sampleBuf = status.sample.toBytes();
        // Status has 10 bytes of fields before the sample (a short, two bytes, three shorts) and
        // 14 after it (seven shorts), hence 24 plus the sample length.
        int statusLen = 24 + sampleBuf.length ;
        ByteBuffer b2 = ByteBuffer.allocate(statusLen);
        b2.order(ByteOrder.LITTLE_ENDIAN);
        b2.putShort(status.sampleRate);
        // unitType and range are cut to one byte each.
        b2.put((byte)(status.unitType));
        b2.put((byte)(status.range));
        b2.putShort((status.zeroOffset));
        b2.putShort((status.scale));
        b2.putShort((status.limit));
        b2.put(sampleBuf);
        b2.putShort((status.alarmLow));
        b2.putShort((status.alarmHigh));
        b2.putShort((status.thresholdA));
        b2.putShort((status.thresholdB));
        b2.putShort((status.hysteresis));
        b2.putShort((status.delay));
        b2.putShort((status.window));
        byte[] statusBuf = b2.array();
        acc += statusBuf.length;
        /** 6 bytes */
        Timing timing = packetSet.timing;
        ByteBuffer bt = ByteBuffer.allocate(6);
        bt.order(ByteOrder.LITTLE_ENDIAN);
        bt.putShort(timing.minimum);
        bt.putShort(timing.maximum);
        bt.putShort(timing.average);
        byte[] timingBuf = bt.array();
        acc += timingBuf.length;

        /** 12 bytes */
        Totals totals = packetSet.stats;
        // Totals are four shorts, two single bytes and one short, making 12 bytes.
        ByteBuffer bs = ByteBuffer.allocate(12);
        bs.order(ByteOrder.LITTLE_ENDIAN);
        bs.putShort(totals.speed);
        bs.putShort(totals.distance);
        bs.putShort(totals.cadence);
        bs.putShort(totals.time);
        bs.put(totals.flags);
        bs.put(totals.reserved);
        bs.putShort(totals.power);
        byte[] totalsBuf = bs.array();
        acc += totalsBuf.length;

        // The full record is written in this exact order, and finishReceive reads it back field by
        // field in the same order, so both must change together.
        ByteBuffer b3 = ByteBuffer.allocate(acc);
        b3.order(ByteOrder.LITTLE_ENDIAN);
        b3.put(powerBuf);
        b3.put(speedBuf);
        b3.put(cadenceBuf);
        b3.put(distBuf);
        b3.put(calBuf);
        b3.put(timeBuf);
        b3.put(countByteBuf);

        b3.put(statusBuf);
        b3.put(timingBuf);
        b3.put(totalsBuf);
        byte[] results0 = b3.array();

        acc = results0.length;
        // The record becomes the outbound frame queue before the header goes out, so the queue
        // already exists when the device answers 0x82 and handleCommand starts sending.
        pendingFrames = PacketCodec.readValue(results0, sequence);

        // The header carries the total record length and file id 61441, the id that handleCommand
        // and finishReceive check for.
        sendPacket(PacketCodec.buildHeader(acc, 61441, sequence));
    }

    /**
     * finish a session receive operation from the connected device to save to file
     */
    @Override
    public void finishReceive() {
        // Only a finished receive (state 3) of file 61441 is decoded here; anything else goes to
        // the base class.
        if ((transferState == 3) && (fileBuffer != null) && (fileId == 61441)) {
            byte[] xferBuf = fileBuffer.array();

            /* read the fields from the binary buffer */

            Snapshot page = new Snapshot();
            // The get calls read from the buffer's current position, so fields come out in
            // setPairingMode's write order; a record too short for this layout throws
            // BufferUnderflowException.
            ByteBuffer summaryBuf = ByteBuffer.wrap(xferBuf);
            summaryBuf.order(ByteOrder.LITTLE_ENDIAN);
            Summary sum = page.summary;
            sum.power.readFrom(summaryBuf, 0);
            sum.speed.readFrom(summaryBuf, 0);
            sum.cadence.readFrom(summaryBuf, 0);
            sum.distance.readFrom(summaryBuf, 0);
            sum.calories.readFrom(summaryBuf, 0);
            sum.time.readFrom(summaryBuf, 0);
            /** 2 words */
            Counters counters = page.counters;
            counters.count = summaryBuf.getShort();
            counters.elapsed = summaryBuf.getShort();
            ConfigRecord status = page.status;
            status.sampleRate = summaryBuf.getShort();
            status.unitType = summaryBuf.get();
            status.range = summaryBuf.get();
            status.zeroOffset = summaryBuf.getShort();
            status.scale = summaryBuf.getShort();
            status.limit = summaryBuf.getShort();
            status.sample.readFrom(summaryBuf, 0);
            status.alarmLow = summaryBuf.getShort();
            status.alarmHigh = summaryBuf.getShort();
            status.thresholdA = summaryBuf.getShort();
            status.thresholdB = summaryBuf.getShort();
            status.hysteresis = summaryBuf.getShort();
            status.delay = summaryBuf.getShort();
            status.window = summaryBuf.getShort();
            /** 3 words */
            Timing timing = page.timing;
            timing.minimum = summaryBuf.getShort();
            timing.maximum = summaryBuf.getShort();
            timing.average = summaryBuf.getShort();
            Totals totals = page.stats;
            totals.speed = summaryBuf.getShort();
            totals.distance = summaryBuf.getShort();
            totals.cadence = summaryBuf.getShort();
            totals.time = summaryBuf.getShort();
            totals.flags = summaryBuf.get();
            totals.reserved = summaryBuf.get();
            totals.power = summaryBuf.getShort();

            // The decoded record replaces packetSet, and then sendStatus is called with 1 and
            // "rstatus".
            packetSet = page;
            sendStatus(1, "rstatus");
        } else {
            super.finishReceive();
        }
    }

    /**
     * Creates a snapshot filled with default settings.
     *
     * @return the default snapshot
     */
    public final Snapshot createPacketSet() {
        Snapshot page = new Snapshot();
        // 0xffff fits a short only as -1.
        page.status.sampleRate = (short) 0xffff;
        /** 2 words */
        Counters counters = page.counters;
        counters.count = 128;
        counters.elapsed = 2000;
        /** 3 words */
        Timing timing = page.timing;
        timing.minimum = 100;
        timing.maximum = 120;
        timing.average = 0;
        Totals totals = page.stats;
        totals.speed = 2070;
        totals.distance = 10000;
        totals.cadence = 2;
        totals.time = 0x0f;

        totals.flags = 0x05;
        totals.reserved = 0x7f;
        totals.power = 100;

        return page;
    }
    public void flushSelectedCodes() {
        // Runs only when flushPending was set; PendingFlushRunnable calls this method.
        if (flushPending == false) {
            return;
        }
        // The large request is sent even when no callback is waiting.
        sendPacket(PageCodec.buildRequestLarge());
        /* pass the list of supported serials */
        if (pendingCallback != null) {
            ArrayList<String> strings = new ArrayList<>();
            int pair;
            int value1;
            String name;

            if (selectedCodes != null) {
                for(Iterator<Integer> it = selectedCodes.iterator(); it.hasNext(); ) {
                    pair = it.next();
                    // Bits 16-31 pick the device name and bits 0-15 the index; e.g. 0x00100005
                    // looks up key "16" with index 5.
                    value1 = pair >> 16 & 0xffff; // 16-31
                    String port = PageCodec.deviceNames.get(Integer.toString(value1));
                    int leaf = pair >> 0 & 0xffff; // 0-15
                    name = String.format(Locale.getDefault(), "", port, leaf);
                    strings.add(name);
                    // Storing the formatted name lets pairDevice map it back to this exact code;
                    // codeByName must already exist whenever selectedCodes has entries.
                    codeByName.put(name, pair);
                }
            }
            // The callback is invoked once and dropped, so later flushes only send the request.
            pendingCallback.onUuidsFound(strings);
            pendingCallback = null;
        }
        flushPending = false;
    }

    @Override
    public void onTransferResult(int fileId) {
        // Nothing is sent without a GATT connection or while transferState is 2.
        if (gatt == null) return;
        if (transferState == 2) return;
        // The file id goes out as two little-endian bytes; e.g. 61441 (0xF001) becomes {0x01,
        // 0xF0}.
        VariablePage post = PacketCodec.buildPacket(3, 1, 11, 0x04, new byte[]{(byte) fileId, (byte) (fileId >> 8)});
        byte[] response = PacketCodec.encode(post);
        sendPacket(response);
    }

    /**
     * Handle a locate status page received from the device.
     *
     * @return true
     */
    @Override
    public boolean handleRequest3(VariablePage page) {
        // The base class gets first chance; this method returns true for every status, even ones
        // it ignores.
        if (super.handleRequest3(page)) {
            return true;
        }
        int ucStatus = (page.status & 0xff);
        String message = String.format("", ucStatus);
        Boolean flag;
        switch (ucStatus) {
            // Statuses 10 and 11 both report "fefound" with an empty payload.
            case 10:
                emitData(new byte[0], "fefound");
                break;
            case 11:
                emitData(new byte[0], "fefound");
                break;
            case 1:
                SerialPage parsed = PageCodec.parsePage(page.payload);
                flag = (parsed.serial[0] == 0x43);
                int column1 = 0;
                int column0 = 0;
                if (flag) {
                    column1 = parsed.serial[5] & 0x00ff;
                    column0 = parsed.serial[4] & 0x00ff;
                    int column3 = parsed.serial[7] & 0x00ff;
                    int column2 = parsed.serial[6] & 0x00ff;
                }
                // Only revisions found in deviceNames produce a code.
                int revision = parsed.revision;
                String xmlKey;
                message = String.format("", revision);
                xmlKey = PageCodec.deviceNames.get(Integer.toString(revision));
                if (xmlKey != null) {
                    message = String.format( "", xmlKey, parsed.duration, parsed.duration);

                    // For revision 16 with serial[0] equal to 0x50, bytes 4-7 must hold the
                    // little-endian words 0x33 and 0x0002, e.g. bytes 33 00 02 00; other known
                    // revisions pass unconditionally.
                    if ((revision == 16) && (parsed.serial[0] == 0x50)) {
                        column1 = parsed.serial[5] & 0x00ff;
                        column0 = parsed.serial[4] & 0x00ff;
                        int column3 = parsed.serial[7] & 0x00ff;
                        int column2 = parsed.serial[6] & 0x00ff;
                        // little-endian words from bytes 4-5 and 6-7
                        int word0 = column0 | column1 << 8;
                        int word1 = column2 | column3 << 8;
                        message = String.format("", word0, word1);
                        flag = ((word0 == 0x33) && (word1 == 0x0002));
                    } else {
                        flag = true;
                    }
                    // duration word and revision form the code to add to the list
                    int tuple0 = (parsed.duration & 0xffff);
                    int tuple1 = (revision & 0xffff);
                    int tuple = tuple1 << 16 | tuple0;
                    if (flag && (selectedCodes != null) && (!selectedCodes.contains(tuple))) {
                        selectedCodes.add(tuple);
                    }
                }
                // build a list of codes as they are encountered
                sendEnabled = false;
                break;
        }

        return true;
    }

    /**
     * Handle a control command or datum received with a device.
     *
     * @param page the page containing the header content and payload
     * @return true if handled
     */
    @Override
    public boolean handleCommand(VariablePage page) {
        // Base class handling wins, so only unhandled pages reach the file 61441 transfer checks.
        boolean found = super.handleCommand(page);
        if (found) {
            return true;
        }

        // 0x82 for file 61441 starts the bulk send: waiting is set and the first queued frame goes
        // out; for any other id the page is left unhandled.
        if ((page.status & 0xff) == 0x82) {
            int typeCode = PacketCodec.readId(page.payload);
            if (typeCode == 61441) {
                waiting = true;
                sendPending(0);
                return true;
            }
        } else if ((page.status & 0xff) == 0xc2) {
            // 0xc2 aborts with "wstatus" 0 when a queue exists, without reading the id, or else
            // when the id is 61441.
            if ((pendingFrames != null) || (PacketCodec.readId(page.payload) == 61441)) {
                waiting = false;
                pendingFrames = null;
                emitData(new byte[]{0}, "wstatus");
                return true;
            }
        } else if ((page.status & 0xff) == 0x83) {
            // 0x83 for file 61441 ends the transfer with "wstatus" 1.
            if (PacketCodec.readId(page.payload) == 61441) {
                waiting = false;
                pendingFrames = null;
                emitData(new byte[]{1}, "wstatus");
                return true;
            }
        } else if ((page.status & 0xff) == 0xc3) {
            // 0xc3 aborts only during a send for file 61441; a payload too short to hold an id is
            // treated as an abort as well.
            try {
                if (waiting && (PacketCodec.readId(page.payload) == 61441)) {
                    waiting = false;
                    pendingFrames = null;
                    emitData(new byte[]{0}, "wstatus");
                    return true;
                }
            } catch (ArrayIndexOutOfBoundsException exx) {
                waiting = false;
                pendingFrames = null;
                emitData(new byte[]{0}, "wstatus");
                return true;
            }
        } else if ((page.status & 0xff) == 0x84) {
            // 0x84 is consumed without any status.
            return true;
        } else if ((page.status & 0xff) == 0x05) {
            // 0x05 reports "rmstatus" 1, while 0x45 and 0xc4 report 0.
            emitData(new byte[]{1}, "rmstatus");
            return true;
        } else if ((page.status & 0xff) == 0x45) {
            emitData(new byte[]{0}, "rmstatus");
            return true;
        } else if ((page.status & 0xff) == 0xc4) {
            emitData(new byte[]{0}, "rmstatus");
            return true;
        }
        return false;
    }

    /**
     * Signal a transfer reset to the connected device.
     */
    @Override
    public void onTransferReset() {
        // Skipped without a GATT connection or while transferState is 2.
        if (gatt == null) return;
        if (transferState == 2) return;

        byte[] payload = new byte[0];
        VariablePage post = PacketCodec.buildPacket(3,1, 12, 0x12, payload);
        // "estatus" is emitted before the reset packet is sent.
        emitData(new byte[0], "estatus");
        byte[] response = PacketCodec.encode(post);
        sendPacket(response);
    }

    /**
     * Handle a reset response, posting estatus to the UI where applicable
     *
     * @param page the page
     * @return true if handled
     */
    @Override
    public boolean handleRequest12(VariablePage page) {
        // Any status with bit 0x40 set, e.g. 0x52 or 0xd2, posts "estatus"; 0x92 lacks that bit
        // and is accepted silently.
        if ((page.status & 0xff & 0x40) > 0) {
            emitData(new byte[0], "estatus");
        } else if ((page.status & 0xff) == 0x92) {
            // handled without posting a status
        } else if ((page.status & 0xff) == 0x14) {
            emitData(new byte[0], "estatus");
        } else {
            // Other statuses are left for the caller.
            return false;
        }
        return true;
    }

    /**
     * Drops the pairings set so far: the settings start again from their defaults.
     */
    public void clearPairings() {
        // Replacing the record means the next setPairingMode sends the defaults.
        packetSet = createPacketSet();
    }

}
