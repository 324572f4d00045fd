/*
 * Walks a device's cached file directory and downloads or erases the matching entries one at a
 * time, showing progress and result dialogs along the way. onDataChanged receives status keys from
 * the device: a directory result ("rddata") leads to a prompt or straight to downloadNext, and
 * each per-file status ("rstatus", "rmstatus") calls downloadNext or confirmErase again, so the
 * walk moves one entry per callback. The walk state lives in the device's public fields
 * (directoryIndex, directoryData, transferState, stream targets), which this class both reads and
 * resets. The mode byte picks the behaviour: 0 downloads, 3 hands each entry to onTransferResult
 * instead of reading it, and 4 re-requests the directory until it is large enough. When the walk
 * runs out, the progress dialog closes, a media scan runs and onFinished fires.
 */
package app.ble.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;
import app.motion.codec.PacketCodec;
import app.motion.device.Record;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public class FileSaver implements DataListener {
    /**
     * Transfer object shared with this listener; its public walk and transfer fields are read and
     * reset directly from here.
     */
    public BaseDirectoryTransfer device = null;
    public Context context = null;
    /**
     * Created lazily by showProgress or the mode 4 branch, and set back to null after each dismiss
     * so that the next call builds a fresh dialog.
     */
    public ProgressDialog progressDialog = null;
    public Drawable progressDrawable = null;
    /**
     * Holds the outcome of the last batch: cleared on any error path and set to !aborted when the
     * walk ends normally.
     */
    public boolean completed = false;
    public boolean running = false;
    /**
     * Set only by the Abort button; it is acted on at the next downloadNext call, which then ends
     * the batch.
     */
    public boolean aborted = false;
    /**
     * Non-null while a media scan connection is open; scanFiles returns early in that case, so
     * only one scan runs at a time.
     */
    public MediaScannerConnection scanner = null;
    /**
     * Static list shared by every instance, created on the first queueForDelete call.
     */
    public static ArrayList<File> pendingFiles;

    /**
     * When null, file names are built from the timestamp field and the hex file id; otherwise from
     * this prefix and the running download count.
     */
    public String filePrefix = null;
    public String fileExtension = ".fit";
    /**
     * Only when this is set are the directory header and data bytes written to this path.
     */
    public String outputPath = null;
    public byte[] readData = null;
    public byte[] headerData = null;
    /**
     * Entry count that mode 4 keeps polling the directory for.
     */
    public int targetDirCount = 0;
    /**
     * Class whose static int fields are looked up by name in lookupString to get string resource
     * ids; null makes lookupString return the key itself.
     */
    public Class<?> resourceClass = null;
    public Runnable onFinished = null;
    /**
     * An entry is downloaded only when the device's selected flags and type equal these;
     * countFilesByType also uses them for the totals shown to the user.
     */
    public int fileGroup = 0x80, fileSubgroup = 4;

    /**
     * Does nothing for a missing file; otherwise deletes it and records it in the shared
     * pendingFiles list.
     */
    public static void queueForDelete(File file) {
        if (!file.exists()) return;
        file.delete();
        if (pendingFiles == null) {
            pendingFiles = new ArrayList<>();
        }
        pendingFiles.add(file);
    }

    /**
     * Same folder as the MediaStore RELATIVE_PATH used in downloadNext, so files land in one place
     * on every API level.
     */
    public static File downloadDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "viiiiva");
    }

    /**
     * Each dialog listener below resets this to null when its dialog closes.
     */
    public AlertDialog dialog = null;

    /**
     * Unregisters from the device, clears running and fires onFinished; completed is left as is,
     * so callers set it first.
     */
    public final void finish() {
        if (device.resultListeners.contains(this)) {
            device.resultListeners.remove(this);
        }
        running = false;
        if (onFinished != null) onFinished.run();
    }

    /**
     * Returns without action when no entry is current (-1) or the id is 0xf001. Mode 1 asks per
     * file, mode 3 just continues the walk, and every other mode hands the id straight to
     * onTransferResult.
     */
    public final void confirmErase() {
        if (fileId == -1 || fileId == 0xf001) return;

        if (mode == 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(lookupString("filesave_erase_title"))
                    .setMessage(String.format(
                            Locale.getDefault(),
                            lookupString("filesave_erase_prompt"),
                            fileId)
                    )
                    .setCancelable(false);

            builder.setPositiveButton(
                    lookupString("filesave_erase_prompt_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming hands the id to the device but does not advance the walk
                            // here; only the cancel path below calls downloadNext directly.
                            device.onTransferResult(fileId);
                            dialog = null;
                        }
                    }
            );
            builder.setNegativeButton(
                    lookupString("filesave_erase_prompt_cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // cancel() fires the OnCancelListener set below, which is what moves
                            // the walk on to the next entry.
                            dialogInterface.cancel();
                            dialog = null;
                        }
                    }
            );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (dialogInterface != null) dialogInterface.dismiss();
                    downloadNext();
                    dialog = null;
                }
            });

            builder.show();
        } else if (mode == 3) {
            downloadNext();
        } else {
            device.onTransferResult(fileId);
        }
    }

    /**
     * Builds the dialog at most once per batch, and only when a context exists; later calls only
     * replace the message. For fileId 0x12, downloadedCount 3 and 7 matching files, the message is
     * "File id 0x0012 (3 of 7)".
     */
    public final void showProgress() {
        synchronized (this) {
            final String message = String.format(Locale.getDefault(), "File id 0x%04x (%d of %d)",
                    fileId, downloadedCount, device.countFilesByType(fileGroup, fileSubgroup)
            );

            if (progressDialog == null && context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                if (progressDrawable != null) {
                    progressDialog.setProgressDrawable(progressDrawable);
                }

                progressDialog.setMax(100);
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, lookupString("filesave_download_abort"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (context != null) {
                                    // Setting this flag is not enough on its own: the reset below
                                    // returns the device to idle, and the batch ends at the next
                                    // downloadNext call, which sees the flag.
                                    aborted = true;
                                    // Stop a running transfer and reset its state
                                    if (device.transferState != 0) {
                                        device.sendFileId(0);
                                        device.transferState = 0;
                                        device.receivedLength = 0;
                                        device.expectedLength = 0;
                                        device.crc = 0;
                                        device.fileBuffer = null;
                                        device.targetFile = null;
                                        device.targetStream = null;
                                    }
                                }
                            }
                        }
                );

                // Mode 3 walks the same directory to erase entries, so it gets the erase title.
                if (mode != 3) {
                    progressDialog.setTitle(lookupString("filesave_download_title"));
                } else {
                    progressDialog.setTitle(lookupString("filesave_erase_title"));
                }
                progressDialog.setMessage(message);
                progressDialog.show();
            } else if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        }
    }

    /**
     * Reads the static int field named key on resourceClass, then resolves it through
     * context.getString. A missing or inaccessible field yields a fixed error string instead of an
     * exception.
     */
    public final String lookupString(final String key) {
        if (resourceClass == null) return key;

        String result = "not found error";
        try {
            // getInt ignores its argument for a static field, so passing the Class object works
            // here.
            final int id = resourceClass.getField(key).getInt(resourceClass);
            result = context.getString(id);
        } catch (IllegalAccessException ex) {
            result = "access error";
        } catch (NoSuchFieldException ex) {
            result = "not found error";
        } catch (IllegalArgumentException ex) {
            result = "argument error";
        }
        return result;
    }

    /**
     * fileId is -1 when no entry is current; downloadedCount is only incremented here, once per
     * matching entry, and feeds the progress text and prefixed file names.
     */
    public int fileId = -1, downloadedCount = 0;
    public long timestamp = 0;
    public byte mode = 0;
    /**
     * When true, a directory result shows a download or erase prompt before the walk starts; when
     * false, the walk starts at once.
     */
    public boolean confirmFirst = true;

    /**
     * Only stores the two references; every other field keeps its default until it is assigned.
     */
    public FileSaver(final Context context, final BaseDirectoryTransfer device) {
        this.device = device;
        this.context = context;
    }

    /**
     * Runs until one matching read is started or the directory is exhausted. The outer loop keeps
     * advancing while the device's selected flags or type differ from fileGroup and fileSubgroup;
     * fileId set to -1 leaves the loop early and leads to the end-of-batch block.
     */
    public final void downloadNext() {

        running = true;

        do {
            if (aborted) {
                fileId = -1;

                break;
            }

            // Advance to the next directory entry that holds a file
            int nextId;
            // Without cached directory data there is nothing to walk, so fileId becomes -1 and the
            // batch ends.
            if (device.directoryData != null) {
                final int count = device.getEntryCount();
                Record record = null;
                nextId = -1;
                do {
                    // Pre-increment relies on directoryIndex being -1 before the first entry, so
                    // the walk starts at index 0. Entry 3 starts at byte 3 * cachedHeaderSize.
                    final int index = ++device.directoryIndex;
                    // Past the last entry the whole directory state is cleared, and directoryIndex
                    // returns to -1 so that the next walk starts again at index 0. For example,
                    // with count 5, index 5 lands here.
                    if (index < count) {
                        final int offset = index * BaseDirectoryTransfer.cachedHeaderSize;
                        final byte[] data = device.directoryData;
                        // An offset beyond the cached bytes leaves record null, so the inner loop
                        // tries the next index.
                        if (offset < data.length) {
                            record = PacketCodec.parseEntry(
                                    Arrays.copyOfRange(data, offset, BaseDirectoryTransfer.cachedHeaderSize + offset));
                            // Masking to 16 bits keeps a parsed id in 0..65535, so it can never
                            // collide with the -1 end marker.
                            nextId = record.settings.interval & 0xffff;
                        }
                    } else {
                        device.directoryIndex = -1;
                        device.directoryData = null;
                        device.header = null;
                        device.expectedLength = 0;
                        device.receivedLength = 0;
                        device.crc = 0;
                        nextId = -1;
                    }
                } while (record == null && nextId == -1 && device.directoryIndex != -1);
            } else {
                nextId = -1;
            }
            fileId = nextId;

            // End of the directory: the block after the loop closes the batch.
            if (fileId == -1) break;

            String.format("next fileId = %04x", fileId);

            if (fileId != -1 && device.getSelectedFlags() == fileGroup && device.getSelectedType() == fileSubgroup) {
                downloadedCount++;
                final File root = downloadDir();

                // Needed for the direct file path used below API 29 or when MediaStore insertion
                // fails.
                if (!root.exists()) root.mkdirs();

                String.format("start download %04x", fileId);

                showProgress();

                // Mode 3 reads nothing. The progress bar counts matched entries instead, for
                // example 2 of 5 matching files.
                if (mode == 3) {
                    if (progressDialog != null) {
                        progressDialog.setMax(device.countFilesByType(fileGroup, fileSubgroup));
                        progressDialog.setProgress(downloadedCount);
                    }
                    device.onTransferResult(fileId);
                } else {
                    // An entry whose timestamp and revision are both zero is not read. Its
                    // progress jumps to 100 and its id goes to onTransferResult instead.
                    int systemTime = 0;
                    if (device.directoryData != null && device.directoryIndex != -1) {
                        final int offset = device.directoryIndex * BaseDirectoryTransfer.cachedHeaderSize;
                        systemTime = PacketCodec.parseEntry(Arrays.copyOfRange(device.directoryData,
                                offset, BaseDirectoryTransfer.cachedHeaderSize + offset)).timestamp;
                    }
                    if (systemTime == 0) {
                        int fileRevision = 0;
                        if (device.directoryData != null && device.directoryIndex != -1) {
                            final int offset = device.directoryIndex * BaseDirectoryTransfer.cachedHeaderSize;
                            fileRevision = PacketCodec.parseEntry(Arrays.copyOfRange(device.directoryData,
                                    offset, BaseDirectoryTransfer.cachedHeaderSize + offset)).revision;
                        }
                        if (fileRevision == 0) {
                            if (progressDialog != null) {
                                progressDialog.setProgress(100);
                            }
                            device.onTransferResult(fileId);
                            // In a do-while, continue jumps to the loop condition. For a matching
                            // entry that condition is false, so the method returns here without
                            // starting a read.
                            continue;
                        }
                    }

                    if (progressDialog != null) {
                        progressDialog.setProgress(0);
                    }

                    final String filename;

                    // With a null prefix, fileId 0x2a gives "yyyyMMdd-HHmmss-002a.fit", formatted
                    // from the timestamp field. With prefix "ride" and downloadedCount 3, the name
                    // is "ride-3.fit".
                    if (filePrefix == null) {
                        filename = String.format(
                                Locale.getDefault(),
                                "%s-%04x%s",
                                DateFormat.format("yyyyMMdd-HHmmss", timestamp),
                                fileId,
                                fileExtension
                        );
                    } else {
                        filename = String.format(
                                Locale.getDefault(),
                                "%s-%d%s",
                                filePrefix,
                                downloadedCount,
                                fileExtension
                        );
                    }

                    final File outfile = new File(root, filename);

                    // From API 29 the file is written through MediaStore Downloads. A null URI or
                    // a FileNotFoundException falls back to beginReceive with the plain File.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final ContentValues values = new ContentValues();

                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/viiiiva");
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");

                        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
                        final Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        try {
                            if (uri != null) {
                                final OutputStream stream = resolver.openOutputStream(uri);
                                // A read is only started while transferState is 0, the idle value
                                // the abort handler also restores. The device then writes into the
                                // MediaStore stream instead of its own file.
                                if (device.transferState == 0) {
                                    device.transferState = 1;
                                    device.targetFile = new File("");
                                    device.targetStream = stream;
                                    device.fileId = fileId;
                                    device.sendPacket(PacketCodec.readRequest(fileId));
                                }
                            } else {
                                device.beginReceive(outfile, fileId);
                            }
                        } catch (FileNotFoundException ex) {
                            device.beginReceive(outfile, fileId);
                        }
                    } else {
                        device.beginReceive(outfile, fileId);
                    }
                }
            }
        } while (device.getSelectedFlags() != fileGroup || device.getSelectedType() != fileSubgroup);

        // Reached only when the directory is exhausted or the batch was aborted: the progress
        // dialog closes, the whole download folder is scanned, the listener unregisters and the
        // batch reports !aborted as completed.
        if (fileId == -1) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            scanFiles(null);

            if (aborted) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(lookupString("filesave_download_title"))
                        .setMessage(lookupString("filesave_download_abort_msg"))
                        .setCancelable(true);

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                });

                builder.show();
            }

            if (device.resultListeners.contains(this)) {
                device.resultListeners.remove(this);
            }
            completed = aborted ? false : true;
            running = false;
            if (onFinished != null) onFinished.run();
        }
    }

    /**
     * A null list scans every entry of downloadDir. A given list is copied and then cleared, so
     * the caller's list is emptied.
     */
    public final void scanFiles(final ArrayList<File> fileList) {
        if (scanner != null) return;

        if (context == null) return;

        scanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            public int pendingScans = 0;

            @Override
            public void onMediaScannerConnected() {
                ArrayList<File> files;

                if (fileList == null) {
                    final File[] listed = downloadDir().listFiles();
                    files = listed != null ? new ArrayList<>(Arrays.asList(listed)) : new ArrayList<File>();
                } else {
                    files = new ArrayList<>(fileList);
                    fileList.clear();
                }

                // Counts down once per finished scan; the connection is closed when it reaches
                // zero.
                pendingScans = files.size();

                if (pendingScans > 0) {
                    for (File file : files) {
                        final String path = file.getAbsolutePath();
                        // Directories are not scanned and are counted off at once. Paths that no
                        // longer exist are still passed to the scanner.
                        if (file.isFile() || !file.exists()) {
                            scanner.scanFile(path, null);
                        } else {
                            synchronized (this) {
                                pendingScans--;
                            }
                        }
                    }
                } else {
                    // Nothing to scan: the connection is closed at once, any thread waiting on the
                    // scanner object is woken, and the field is cleared so a later scanFiles call
                    // can run.
                    scanner.disconnect();
                    synchronized (scanner) {
                        scanner.notifyAll();
                    }
                    scanner = null;
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The same counter is changed in onMediaScannerConnected, so both updates use the
                // client's monitor.
                synchronized (this) {
                    if (--pendingScans <= 0) {
                        scanner.disconnect();
                        scanner = null;
                    }
                }
            }
        });
        scanner.connect();
    }

    @Override
    public void onDataChanged(final DataSource context) {
        final Set<String> keys = context.getKeys();

        // A directory read status of zero or less means failure. "rddata" is dropped from the key
        // set so the directory branch below does not run in the same call.
        if (keys.contains("rddstatus")) {
            if (context.getInt("rddstatus") <= 0) {
                keys.remove("rddata");
                completed = false;
                running = false;
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

                builder.setTitle(lookupString("filesave_download_title"))
                        .setMessage(lookupString("filesave_download_dir_error"))
                        .setCancelable(true);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                });

                builder.show();

                if (onFinished != null) onFinished.run();
            }
        }

        if (keys.contains("rdhdata") && outputPath != null) {
            // The bytes are cloned, so later changes on the data source do not alter the stored
            // header.
            headerData = context.getBytes("rdhdata").clone();
        }

        if (keys.contains("rddata")) {
            if (outputPath != null) {
                readData = context.getBytes("rddata").clone();

                // Any existing file is replaced with header then data. Write errors are only
                // printed, and the finally block still flushes and closes whatever stream was
                // opened.
                if (outputPath != null) {
                    final File file = new File(outputPath);
                    if (file.exists()) file.delete();
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(new FileOutputStream(file));
                        if (headerData != null) stream.write(headerData);
                        if (readData != null) stream.write(readData);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.flush();
                                stream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Mode 4 polls: while the entry count is below targetDirCount, for example 4 of 10, it
            // shows the count and asks for the directory again 1250 ms later. The request is sent
            // only if the device is idle, and each new "rddata" repeats the check.
            if (mode == 4) {
                if (device.getEntryCount() < targetDirCount) {
                    if (progressDialog == null) progressDialog = ProgressDialog.show(this.context, null, "...", true, false);
                    if (progressDialog != null) progressDialog.setMessage(String.format("Current directory count %d", device.getEntryCount()));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (device.transferState == 0) {
                                device.beginTransfer(0);
                            }
                        }
                    }, 1250);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            } else {
                final int systemTime = device.header != null
                        ? PacketCodec.parseHeader(device.header).accumulatedPower
                        : 0;
                String.format("ViiiivaFitnessDevice.READDIRDATA system time %d", systemTime);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                // Zero matching files finishes at once with completed set to true; otherwise the
                // user is prompted or the walk starts.
                final int count = device.countFilesByType(fileGroup, fileSubgroup);

                if (count > 0) {
                    if (confirmFirst) {
                        String titleKey = "filesave_manager_title",
                                messageKey, positiveKey, negativeKey;
                        String message, positiveCaption, negativeCaption;

                        if (mode == 3) {
                            // The singular or plural message is picked by count and formatted with
                            // it, so three files use the "many" key with 3.
                            messageKey = count == 1 ? "filesave_erase_prompt_one" : "filesave_erase_prompt_many";
                            positiveKey = "filesave_erase_prompt_ok";
                            negativeKey = "filesave_download_cancel";
                            message = String.format(
                                    Locale.getDefault(),
                                    lookupString(messageKey),
                                    count
                            );
                            positiveCaption = lookupString(positiveKey);
                            negativeCaption = lookupString(negativeKey);
                        } else {
                            messageKey = count == 1 ? "filesave_download_prompt_one" : "filesave_download_prompt_many";
                            positiveKey = "filesave_download_ok";
                            negativeKey = "filesave_download_cancel";
                            message = String.format(
                                    Locale.getDefault(),
                                    lookupString(messageKey),
                                    count
                            );
                            positiveCaption = lookupString(positiveKey);
                            negativeCaption = lookupString(negativeKey);
                        }

                        builder.setTitle(lookupString(titleKey))
                                .setMessage(message)
                                .setCancelable(false);

                        // Each handler receives this instance, so it can drive the walk once the
                        // user chooses.
                        builder.setPositiveButton(positiveCaption, new ActionClickListener(this));
                        builder.setNegativeButton(negativeCaption, new FileSelectClickListener(this));
                        builder.setOnCancelListener(new DialogCancelListener(this));
                        builder.show();
                    } else {
                        downloadNext();
                    }
                } else {
                    completed = true;
                    finish();
                }
            }
        }

        if (keys.contains("rpercent")) {
            // Progress from the device creates the dialog on demand, but only while a batch is
            // running.
            if (progressDialog == null && this.context != null && running) showProgress();
            if (progressDialog != null) {
                final int progress = context.getInt("rpercent");
                progressDialog.setProgress(progress);
            }
        }

        if (keys.contains("rstatus")) {
            String.format("ViiiivaFitnessDevice.READSTATUS status = %d", context.getInt("rstatus"));
            // -1 means no result yet. A positive value means success: mode 0 moves on to the next
            // file, and other modes go through confirmErase, which may prompt, continue or hand
            // the id to the device.
            if (context.getInt("rstatus") != -1) {
                if (context.getInt("rstatus") > 0) {
                    if (mode == 0) downloadNext(); else confirmErase();
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // After an abort, the failed transfer is not reported; downloadNext sees the
                    // flag and closes the batch.
                    if (!aborted) {
                        String reason;
                        // This local shadows the field: the id is read again from the entry at
                        // directoryIndex, or is -1 when the directory has been cleared.
                        final int fileId;
                        if (device.directoryData != null && device.directoryIndex != -1) {
                            final int offset = device.directoryIndex * BaseDirectoryTransfer.cachedHeaderSize;
                            fileId = PacketCodec.parseEntry(Arrays.copyOfRange(device.directoryData,
                                    offset, BaseDirectoryTransfer.cachedHeaderSize + offset)).settings.interval & 0xffff;
                        } else {
                            fileId = -1;
                        }

                        // Negative codes other than -10, -11 and -12 give an empty reason string.
                        switch (context.getInt("rstatus")) {
                            case 0:
                                reason = lookupString("filesave_download_file_error_cancel");
                                break;
                            case -10:
                                reason = lookupString("filesave_download_file_error_start");
                                break;
                            case -11:
                                reason = lookupString("filesave_download_file_error_nsync");
                                break;
                            case -12:
                                reason = lookupString("filesave_download_file_error_transport");
                                break;
                            default:
                                reason = "";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                        builder.setTitle(lookupString("filesave_download_title"))
                                .setMessage(String.format(
                                        Locale.getDefault(),
                                        lookupString("filesave_download_file_error"),
                                        fileId,
                                        reason
                                ))
                                .setCancelable(true);

                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialog = null;
                            }
                        });

                        builder.show();

                        // A failed file ends the whole batch: the listener unregisters and
                        // completed stays false.
                        if (device.resultListeners.contains(this)) {
                            device.resultListeners.remove(this);
                        }
                        completed = false;
                        running = false;
                        if (onFinished != null) onFinished.run();
                    } else {
                        downloadNext();
                    }
                }
            }
        }

        // -1 is ignored. A positive value marks success, and onFinished runs before any result
        // dialog is shown.
        if (keys.contains("estatus") && context.getInt("estatus") != -1) {
            final int value = context.getInt("estatus");
            completed = value > 0;
            running = false;
            if (onFinished != null) onFinished.run();

            if (value > 0) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Mode 2 suppresses both the success and the failure dialogs.
                if (this.context != null && mode != 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

                    builder.setTitle(lookupString("filesave_flash_title"))
                            .setMessage(lookupString("filesave_flash_complete"))
                            .setCancelable(true);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialog = null;
                        }
                    });
                    builder.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (this.context != null && mode != 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

                    builder.setTitle(lookupString("filesave_flash_title"))
                            .setMessage(lookupString("filesave_flash_failed"))
                            .setCancelable(true);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialog = null;
                        }
                    });
                    builder.show();
                }
            }
            if (device.resultListeners.contains(this)) {
                device.resultListeners.remove(this);
            }
        }

        // On success, mode 3 goes through confirmErase, which itself continues the walk in that
        // mode; every other mode calls downloadNext directly.
        if (keys.contains("rmstatus") && context.getInt("rmstatus") != -1) {
            if (context.getInt("rmstatus") > 0) {
                if (mode == 3) {
                    confirmErase();
                } else {
                    downloadNext();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On failure, the message is formatted with the field fileId, the entry that was
                // current when the erase was requested.
                if (this.context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

                    builder.setTitle(lookupString("filesave_erase_title"))
                            .setMessage(String.format(
                                    Locale.getDefault(),
                                    lookupString("filesave_erase_failed"),
                                    fileId)
                            )
                            .setCancelable(true);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialog = null;
                        }
                    });
                    builder.show();
                }
                if (device.resultListeners.contains(this)) {
                    device.resultListeners.remove(this);
                }
                // An erase failure ends the batch the same way a download failure does.
                completed = false;
                running = false;
                running = false;
                if (onFinished != null) onFinished.run();
            }
        }
    }
}
