/*
 * Drives two step-by-step state machines over a device session: updateState reads the device
 * identity and versions and then either asks the server for the latest version or hands connection
 * info to a waiting install callback, while dlState reads the same data, downloads the firmware
 * file and transfers it to the device while reporting progress. Each step makes one transport call
 * or HTTP request and returns; onData, onResult and onResponse advance the machines when the
 * device or server answers. Both machines share firmwareInfo, serialNumber and productId, which
 * reset() and startTimeout() clear, and one Handler timeout that progress events push back.
 * Results go out through listener objects cast to FirmwareUpdatePresenter.
 */
package app.store;

import android.os.Handler;

import com.galmetix.app.gearconfig.R;

import app.ble.gatt.bridge.BleEventListener;
import app.ble.gatt.bridge.FirmwareUpdatePresenter;
import app.device.sync.BaseSession;
import app.device.sync.DeviceSession;
import app.device.sync.FirmwareUploader;
import app.device.sync.ResultListener;
import app.flight.settings.FlightSettingsView;
import app.flight.settings.WheelSettingsHandler;
import app.store.api.ApiCallback;
import app.store.api.ApiRequest;
import app.store.memory.DataListener;
import app.store.memory.DataSource;
import app.vendor.sdk.UpdateListener;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the firmware information from the device, asks the update server
 * for a newer version, downloads it and transfers it to the device.
 */
public final class FirmwareUpdater implements ApiCallback, DataListener, ResultListener {

    /**
     * Idle value for updateState; dlState uses a literal 0 for the same meaning.
     */
    private static final int ST_IDLE = 0;

    /**
     * Delay re-posted on transfer progress and connection events, pushing the pending timeout back
     * while the device keeps responding.
     */
    private static final int POST_TRANSFER_TIMEOUT_MS = 50000;

    private static final String API_BASE_STAGING =
            "https://portal.vendor.example/api/v1";

    static final String API_BASE_PRODUCTION =
            "https://portal.vendor.example/api/v1";

    // --- Firmware info keys ---
    private static final String KEY_FW_VER  = "firmwareversion";
    private static final String KEY_FW_CODE = "firmwarecode";
    private static final String KEY_BL_VER  = "blversion";
    private static final String KEY_SD_VER  = "sdversion";

    /**
     * Marker for no known version: resetFirmwareInfo puts it under all four firmwareInfo keys, a
     * firmware code equal to it is sent to the server as "0.0.0", and showVersion receives it when
     * no version could be determined.
     */
    private static final long DEFAULT_VER_CODE = 1_000_000_000L;

    // ========================================================================

    public final HashMap<String, String> firmwareInfo;

    /**
     * Session used for every device step; the constructor sets it to a FirmwareUploader that has
     * this updater in its listener list.
     */
    public DeviceSession transport;

    /**
     * Receiver for the result of a version check; it is cleared once given a version in
     * advanceStep state 6, onStepDone or abortUpdate.
     */
    public EntryTypes manualUpdateCallback;
    /**
     * Latest version parsed from the server reply; state 6 offers it only when its code differs
     * from the installed one.
     */
    public EntryTypes.Entry pendingReleaseNotes;
    /**
     * Callback waiting for connection info when the update machine runs in blackout mode; it
     * receives the info, or null from abortUpdate.
     */
    public ConnectionCallback pendingInstall;

    /**
     * State of the version-check machine, advanced by advanceStep; ST_IDLE means it is not
     * running.
     */
    public int updateState;
    /**
     * Which HTTP request is outstanding: 1 for the version check, 2 for the firmware download, 0
     * for none; onResponse and onStepDone branch on it.
     */
    public int requestKind;
    /**
     * Device serial read through onData; null until read and again after reset or startTimeout.
     */
    public String serialNumber;
    public String pendingSessionToken;
    public String appVersionCode;
    public File downloadedFile;
    public String cacheDirectory;
    /**
     * Set when the download machine is entered at state 9: the downloaded file then goes to
     * transferCallback instead of to the device.
     */
    public boolean fileTransferRequested;
    /**
     * -1 means the product id has not been read yet; requests then fall back to the session id
     * from identityProvider.
     */
    public int productId = -1;
    /**
     * Set when the update machine is entered at state 9: state 5 then reports ConnectionInfo to
     * pendingInstall instead of querying the server.
     */
    public boolean blackoutActive;

    /**
     * Shared by both machines and holding at most one pending timeout; scheduleTimeout can only
     * re-post it once both fields have been set.
     */
    public Handler timeoutHandler;
    public Runnable timeoutCallback;

    public ApiRequest httpClient;
    public CallbackDispatcher identityProvider;

    /**
     * State of the download and transfer machine, advanced by advanceDownloadStep; 0 means idle
     * and 11 means waiting for the product id.
     */
    public int dlState;

    /** Percentage value from the most recent wpercent DataSource update. */
    public int dlCurrentPercent;

    /**
     * Receives the downloaded file, or onComplete on failure, while fileTransferRequested is set.
     */
    public FileReceiver transferCallback;

    public UpdateListener listener;

    // ========================================================================

    public FirmwareUpdater(boolean isDevBuild) {
        // The uploader is registered only once, so this updater is not listed twice.
        FirmwareUploader usbUploader = new FirmwareUploader();
        if (!usbUploader.listeners.contains(this)) {
            usbUploader.listeners.add(this);
        }
        this.transport = usbUploader;

        this.firmwareInfo = new HashMap<>();
        this.listener = null;

        if (isDevBuild) {
            this.httpClient = new ApiRequest(API_BASE_STAGING, this);
        } else {
            this.httpClient = new ApiRequest(API_BASE_PRODUCTION, this);
        }
        this.httpClient.listener = this;

        // Fills firmwareInfo with the placeholder codes so later Long.valueOf calls on the
        // firmware code have a number to parse.
        resetFirmwareInfo();
    }

    /**
     * Advances the connect / version-check state machine by one step.
     * Called from {@link #onResponse} and {@link #onData}.
     */
    public final void advanceStep() {
        // Each call performs one step and returns; the next call comes from onData when device
        // properties arrive or from onResponse after the HTTP request.
        int prevState = updateState;

        switch (prevState) {
            // Entry states: 9 runs in blackout mode, 2 in version-check mode. With productId
            // already known the code falls through to the serial check; otherwise onError is
            // called and the machine waits in state 8 until onData receives a product id.
            case 2:
            case 9:
                blackoutActive = (prevState == 9);
                updateState = 8;
                if (productId == -1) {
                    transport.onError();
                    break;
                }
                // falls through
            case 8:
                // Same pattern for the serial: when it is known the code falls through to state 1,
                // otherwise sendAbort is called and the next s422 property advances the machine.
                updateState = 1;
                if (serialNumber == null) {
                    transport.sendAbort();
                    break;
                }
                // falls through
            case 1:
                // States 1, 3 and 4 each make one transport call (onReset, onSuspend, onResume)
                // and wait for the next property update before moving on.
                updateState = 3;
                transport.onReset();
                break;

            case 3:
                updateState = 4;
                transport.onSuspend();
                break;

            case 4:
                updateState = 5;
                transport.onResume();
                break;

            // Every device step is done here, so the machine either finishes blackout mode or
            // sends the version request.
            case 5: {
                if (blackoutActive) {
                    updateState = ST_IDLE;
                    ConnectionCallback pending = pendingInstall;
                    // Blackout mode ends here: the pending timeout is cancelled and the machine
                    // goes idle before the callback runs.
                    if (timeoutHandler != null && timeoutCallback != null) {
                        timeoutHandler.removeCallbacks(timeoutCallback);
                    }
                    timeoutHandler = null;
                    timeoutCallback = null;
                    blackoutActive = false;
                    pendingInstall = pending;
                    if (pending == null) break;

                    CallbackDispatcher id = identityProvider;
                    String sessionId = (id != null) ? id.getSessionId() : null;
                    // Connection info needs the serial plus either the product id or a session id;
                    // the product id wins when both exist.
                    if (serialNumber != null && (productId != -1 || sessionId != null)) {
                        pendingInstall = null;
                        ConnectionInfo info = new ConnectionInfo(
                                serialNumber,
                                productId != -1 ? String.valueOf(productId) : sessionId,
                                firmwareInfo.get(KEY_FW_VER),
                                firmwareInfo.get("blversion"),
                                firmwareInfo.get("sdversion"));
                        pending.onConnected(info);
                    } else {
                        // Without enough identity, startTimeout clears serial and product id and
                        // arms the 25-second abort, and UpdaterState9Task then runs on a new
                        // thread; pendingInstall stays set for a later result.
                        startTimeout();
                        new Thread(new UpdaterState9Task(this)).start();
                    }
                    break;
                }

                // The request goes out with requestKind 1, so onResponse parses the reply as a
                // version entry and calls advanceStep into state 6.
                updateState = 6;
                // The key holds a parseable number here because resetFirmwareInfo and onData store
                // only digit strings under it.
                long fwVersionCode = Long.valueOf(firmwareInfo.get(KEY_FW_CODE)).longValue();
                requestKind = 1;
                HashMap<String, String> params = new HashMap<>();
                // With productId unknown the session id is used, so identityProvider must be set
                // in that case.
                params.put("prodid", productId != -1 ? String.valueOf(productId) : identityProvider.getSessionId());
                params.put("serialnumber", serialNumber);
                params.put("userid", "");
                params.put("androidappversion", appVersionCode);
                // A firmware code still equal to DEFAULT_VER_CODE means no version was read, so
                // the server is told "0.0.0"; a code of 1002003 instead sends the stored version
                // string.
                String fwVersion = "0.0.0";
                if (fwVersionCode != DEFAULT_VER_CODE) {
                    fwVersion = firmwareInfo.get("firmwareversion");
                }
                params.put("firmwareversion", fwVersion);
                params.put("blversion", firmwareInfo.get("blversion"));
                params.put("sdversion", firmwareInfo.get("sdversion"));
                params.put("modelnum", "");
                // The session token is copied onto the shared client right before each request.
                httpClient.sessionToken = pendingSessionToken;
                ApiRequest request = httpClient;
                String prodId = params.get("prodid");
                // The product id is substituted into versionUrlFormat, with "0" used when neither
                // id is available.
                request.send("GET",
                        String.format(request.versionUrlFormat, prodId != null ? prodId : "0"),
                        params,
                        null);
                break;
            }

            case 6: {
                // Reached from onResponse after the version request; the machine goes idle and the
                // timeout is dropped before the result is shown.
                updateState = ST_IDLE;
                Handler handler = timeoutHandler;
                if (handler != null && timeoutCallback != null) {
                    handler.removeCallbacks(timeoutCallback);
                }
                timeoutHandler = null;
                timeoutCallback = null;
                if (manualUpdateCallback != null) {
                    String codeStr = this.firmwareInfo.get(KEY_FW_CODE);
                    if (codeStr == null) {
                        ((FirmwareUpdatePresenter) manualUpdateCallback).showVersion(DEFAULT_VER_CODE, null);
                    } else {
                        long installedVer = Long.valueOf(codeStr).longValue();
                        EntryTypes.Entry entry = null;
                        if (pendingReleaseNotes != null) {
                            long availableVer = pendingReleaseNotes.timestamp;
                            // An update is offered only if the server code differs from the
                            // installed one and is not the placeholder: installed 1002003 with
                            // server 1002004 passes the entry, while equal codes pass null.
                            if (installedVer != availableVer && availableVer != DEFAULT_VER_CODE) {
                                entry = pendingReleaseNotes;
                            }
                        }
                        ((FirmwareUpdatePresenter) manualUpdateCallback).showVersion(installedVer, entry);
                    }
                    manualUpdateCallback = null;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Advances the firmware download / transfer state machine by one step.
     * Each call handles one step; the next one is triggered by a device or
     * server callback.
     */
    public final void advanceDownloadStep() {
        // Same step-per-call pattern as advanceStep, but state 11 waits for the product id and
        // state 5 requests the firmware file instead of the version.
        int prevState = dlState;
        switch (prevState) {
            // Entry at 9 fetches a file for transferCallback; entry at 2, as set by
            // StartUpdateTask, transfers the file to the device.
            case 2:
            case 9:
                fileTransferRequested = (prevState == 9);
                dlState = 11;
                if (productId == -1) {
                    transport.onError();
                    break;
                }
                // falls through
            case 11:
                dlState = 1;
                if (serialNumber == null) {
                    transport.sendAbort();
                    break;
                }
                // falls through
            case 1:
                dlState = 3;
                transport.onReset();
                break;

            case 3:
                dlState = 4;
                transport.onSuspend();
                break;

            case 4:
                dlState = 5;
                transport.onResume();
                break;

            case 5:
                // requestKind 2 makes onResponse treat the reply as the download result: it stores
                // the file named in the status field and calls back into state 6.
                dlState = 6;

                if (httpClient != null) {

                    long fwVersionCode = Long.valueOf(this.firmwareInfo.get(KEY_FW_CODE)).longValue();

                    this.requestKind = 2;

                    HashMap<String, String> dlParams = new HashMap<>();
                    dlParams.put("prodid", this.productId != -1 ? String.valueOf(this.productId) : this.identityProvider.getSessionId());
                    dlParams.put("serialnumber", this.serialNumber);
                    dlParams.put("userid", "");
                    dlParams.put("androidappversion", this.appVersionCode);
                    dlParams.put("firmwareversion", fwVersionCode != DEFAULT_VER_CODE ? this.firmwareInfo.get(KEY_FW_VER) : "0.0.0");
                    dlParams.put("blversion", this.firmwareInfo.get(KEY_BL_VER));
                    dlParams.put("sdversion", this.firmwareInfo.get(KEY_SD_VER));
                    dlParams.put("modelnum", "");

                    this.httpClient.sessionToken = this.pendingSessionToken;
                    ApiRequest requestDl = this.httpClient;
                    // The cache directory is passed to send together with the query parameters.
                    String serialStr = this.cacheDirectory;
                    String dlProdId = dlParams.get("prodid");
                    String dlUrl = String.format(requestDl.downloadUrlFormat, dlProdId != null ? dlProdId : "0");
                    requestDl.send("GET", dlUrl, dlParams, serialStr);
                } else {
                    onStepDone("Unable to download firmware");
                }
                break;

            case 6:
                // File-only mode: the reference is taken out before reset(), which would otherwise
                // delete the file that is then handed to transferCallback.
                if (fileTransferRequested) {
                    File fSave = this.downloadedFile;
                    this.downloadedFile = null;
                    reset();
                    FileReceiver cb = this.transferCallback;
                    if (cb != null) {
                        cb.onFile(fSave);
                        this.transferCallback = null;
                    }
                    this.fileTransferRequested = false;
                    break;
                }

                // State 7 covers the transfer: a missing or empty file fails and drops to the
                // reset below, while a hand-off to receiveFile breaks out and waits for wpercent
                // updates.
                this.dlState = 7;
                if (!this.downloadedFile.exists() || this.downloadedFile.length() == 0) {
                    UpdateListener cbFail = this.listener;
                    if (cbFail != null) {
                        ((FirmwareUpdatePresenter) cbFail).onFirmwareDownloadFailed();
                    }
                } else {
                    if (this.transport != null) {
                        this.transport.receiveFile(this.downloadedFile);
                        break;
                    } else {
                        UpdateListener cbFail = this.listener;
                        if (cbFail != null) {
                            ((FirmwareUpdatePresenter) cbFail).onFirmwareUpdateFailed();
                        }
                    }
                }
                reset();
                break;

            case 7: {
                // 200 is the completion value: the machine moves to state 8 and reports it as
                // progress. A raw byte of 255 casts to -1, is stored as -1, and is reported both
                // as progress and as a failed update.
                if (this.dlCurrentPercent == 200) {
                    this.dlState = 8;
                    UpdateListener cb = this.listener;
                    if (cb != null) {
                        String serial = this.serialNumber;
                        ((FirmwareUpdatePresenter) cb).onTransferProgress(serial, 200);
                    }
                } else if ((byte) this.dlCurrentPercent == -1) {
                    this.dlCurrentPercent = -1;
                    this.dlState = 8;
                    UpdateListener cb = this.listener;
                    if (cb != null) {
                        String serial = this.serialNumber;
                        ((FirmwareUpdatePresenter) cb).onTransferProgress(serial, -1);
                    }
                    UpdateListener cbFail = this.listener;
                    if (cbFail != null) {
                        ((FirmwareUpdatePresenter) cbFail).onFirmwareUpdateFailed();
                    }
                    break;
                }
                // Reached for every value except -1; a raw 37, for example, is reported as
                // progress 37.
                UpdateListener cb = this.listener;
                if (cb != null) {
                    String serial = this.serialNumber;
                    ((FirmwareUpdatePresenter) cb).onTransferProgress(serial, this.dlCurrentPercent);
                }
                break;
            }

            case 8: {
                // Entered from onResult on the (0, 2) event; the timeout is cleared and the
                // download side reset before the listener is told.
                this.dlState = 0;
                Handler handler = this.timeoutHandler;
                if (handler != null) {
                    Runnable timeout = this.timeoutCallback;
                    if (timeout != null) {
                        handler.removeCallbacks(timeout);
                    }
                }
                this.timeoutHandler = null;
                this.timeoutCallback = null;
                reset();
                UpdateListener cb = this.listener;
                if (cb != null) {
                    // Success closes the progress display, shows the success message, turns
                    // keep-screen-on off and pops the settings screen; the -1 code reports a
                    // failed update instead.
                    if (this.dlCurrentPercent == 200) {
                        FirmwareUpdatePresenter fp = (FirmwareUpdatePresenter) cb;
                        String.format("Firmware update successful");

                        BleEventListener firmwareView = fp.firmwareView;
                        if (firmwareView != null) {
                            WheelSettingsHandler wheelSettingsHandler = (WheelSettingsHandler) firmwareView;
                            if (wheelSettingsHandler.presenter != null && wheelSettingsHandler.fragment != null) {
                                ((FlightSettingsView) wheelSettingsHandler.presenter).dismissFirmwareProgress();
                                ((FlightSettingsView) wheelSettingsHandler.presenter).showToast(wheelSettingsHandler.fragment.getString(R.string.flight_settings_fw_successful_msg));
                                ((FlightSettingsView) wheelSettingsHandler.presenter).setKeepScreenOn(false);
                            }

                            if (wheelSettingsHandler.fragment != null) {
                                wheelSettingsHandler.fragment.getFragmentManager().popBackStackImmediate();
                            }
                        }
                    } else if ((byte) this.dlCurrentPercent == -1) {
                        ((FirmwareUpdatePresenter) cb).onFirmwareUpdateFailed();
                    }
                }
                break;
            }

            default:
                // Unknown states, including 0 after a reset, leave the machine idle.
                this.dlState = 0;
                break;
        }
    }

    /**
     * Returns the download side to idle: deletes an existing downloaded file, detaches this
     * updater as the transport's result listener, restores placeholder versions and forgets the
     * device identity; updateState is left unchanged.
     */
    public final void reset() {
        if (this.downloadedFile != null && this.downloadedFile.exists()) {
            this.downloadedFile.delete();
            this.downloadedFile = null;
        }
        BaseSession uploader = this.transport;
        if (uploader != null) {
            uploader.resultListener = null;
        }
        resetFirmwareInfo();
        this.serialNumber = null;
        this.productId = -1;
        this.dlState = 0;
    }

    /**
     * After this the version key holds the placeholder digit string rather than a dotted version
     * until onData replaces it.
     */
    public final void resetFirmwareInfo() {
        this.firmwareInfo.clear();
        this.firmwareInfo.put(KEY_FW_VER,  String.valueOf(DEFAULT_VER_CODE));
        this.firmwareInfo.put(KEY_FW_CODE, String.valueOf(DEFAULT_VER_CODE));
        this.firmwareInfo.put(KEY_BL_VER,  String.valueOf(DEFAULT_VER_CODE));
        this.firmwareInfo.put(KEY_SD_VER,  String.valueOf(DEFAULT_VER_CODE));
    }

    /**
     * Restarts the pending timeout with a new delay; does nothing when no timeout has been set up.
     */
    public final void scheduleTimeout(int delayMs) {
        Handler handler = this.timeoutHandler;
        if (handler != null && this.timeoutCallback != null) {
            handler.removeCallbacks(this.timeoutCallback);
            this.timeoutHandler.postDelayed(this.timeoutCallback, delayMs);
        }
    }

    // ====================================================================
    //  ResultListener (BaseSession callbacks)
    // ====================================================================

    /**
     * Called by the transport when the device connection state changes.
     */
    @Override
    public void onResult(int callbackType, int data) {
        // The (0, 2) event pushes the timeout back and, in state 8, finishes the transfer.
        if (callbackType == 0 && data == 2) {
            if (this.dlState == 8) {
                advanceDownloadStep();
            }
            scheduleTimeout(POST_TRANSFER_TIMEOUT_MS);
        } else if ((callbackType == 0 && data == 0)
                || (callbackType != 0 && data == 2)
                || callbackType == 133
                || callbackType == 8
                || callbackType == 19) {

            // For the other listed events a finished transfer disconnects through
            // identityProvider; otherwise the timeout is pushed back.
            if (this.dlState == 8) {
                if (this.identityProvider != null) {
                    this.identityProvider.disconnect();
                }
            } else {
                scheduleTimeout(POST_TRANSFER_TIMEOUT_MS);
            }
        }
    }

    /**
     * Called when DataSource properties are received from the device.
     * Stores each property and advances whichever state machine is running.
     */
    @Override
    public void onData(DataSource devSvc) {
        // Keys are handled in the order the key set returns them, and each recognised one can
        // advance a machine by one step, so a single update may move several steps.
        Set<String> propKeys = devSvc.getKeys();
        for (String key : propKeys) {
            if (key.equals("authsentinel")) {
                continue;
            } else if (key.equals("prodId")) {
                // The product id only advances a machine that is waiting for it, in update state 8
                // or download state 11.
                this.productId = (int) devSvc.getLong("prodId");
                if (this.updateState == 8) {
                    advanceStep();
                } else if (this.dlState == 11) {
                    advanceDownloadStep();
                }
            } else if (key.equals("s422")) {
                this.serialNumber = devSvc.getString("s422");
                // The update machine takes priority when both machines are running.
                if (this.updateState != ST_IDLE) {
                    advanceStep();
                } else if (this.dlState != 0) {
                    advanceDownloadStep();
                }
            } else if (key.equals("v422")) {
                this.firmwareInfo.put(KEY_FW_VER, devSvc.getString("v422"));
                // The same property is stored both as text for the version string and as a long
                // for the numeric code compared with the server.
                this.firmwareInfo.put(KEY_FW_CODE, String.valueOf(devSvc.getLong("v422")));
                if (this.updateState != ST_IDLE) {
                    advanceStep();
                } else if (this.dlState != 0) {
                    advanceDownloadStep();
                }
            } else if (key.equals("bl422")) {
                this.firmwareInfo.put("blversion", devSvc.getString("bl422"));
                if (this.updateState != ST_IDLE) {
                    advanceStep();
                } else if (this.dlState != 0) {
                    advanceDownloadStep();
                }
            } else if (key.equals("sd422")) {
                this.firmwareInfo.put("sdversion", devSvc.getString("sd422"));
                if (this.updateState != ST_IDLE) {
                    advanceStep();
                } else if (this.dlState != 0) {
                    advanceDownloadStep();
                }
            } else if (key.equals("wstatus")) {
                int wStatus = devSvc.getUnsignedByte(key);
                // Any status other than 1 during the transfer fails it and resets the download
                // side.
                if (wStatus != 1 && this.dlState == 7) {
                    UpdateListener cb = this.listener;
                    if (cb != null) {
                        ((FirmwareUpdatePresenter) cb).onFirmwareUpdateFailed();
                    }
                    reset();
                }
            } else if (key.equals("wpercent")) {
                // Progress is ignored outside the transfer state.
                if (this.dlState != 7) continue;
                this.dlCurrentPercent = devSvc.getUnsignedByte(key);
                // Bytes 255 and 254 cast to -1 and -2 and are stored as those codes; a raw 254
                // becomes -2.
                byte pct = (byte) this.dlCurrentPercent;
                if (pct == -1) {
                    this.dlCurrentPercent = -1;
                } else if (pct == -2) {
                    this.dlCurrentPercent = -2;
                }
                pct = (byte) this.dlCurrentPercent;
                // The timeout is pushed back on every tenth percent and on any negative code: 40
                // reschedules, 37 does not, and 200, which casts to -56, does.
                if (pct % 10 == 0 || pct < 0)
                    scheduleTimeout(POST_TRANSFER_TIMEOUT_MS);
                advanceDownloadStep();
            } else if (key.equals("derr")) {
                // A device error during a download resets and reports by mode; otherwise it aborts
                // a running version check.
                if (this.dlState != 0) {
                    reset();
                    UpdateListener cb = this.listener;
                    if (cb != null) {
                        boolean report = this.fileTransferRequested;
                        FirmwareUpdatePresenter fp = (FirmwareUpdatePresenter) cb;
                        if (report) {
                            fp.onFirmwareDownloadFailed();
                        } else {
                            fp.onFirmwareUpdateFailed();
                        }
                    }
                } else if (this.updateState != 0) {
                    abortUpdate();
                }
            }
        }
    }

    @Override
    public void onStepDone(String error) {
        // Handles a failed request by kind: a download reports through transferCallback or the
        // listener, only while the download machine is running, then resets; a version check shows
        // the placeholder version if the update machine is active.
        if (this.requestKind == 2) {
            if (this.fileTransferRequested) {
                FileReceiver fc = this.transferCallback;
                if (fc != null && this.dlState != 0) {
                    fc.onComplete();
                    this.transferCallback = null;
                }
                this.fileTransferRequested = false;
            } else {
                UpdateListener fwVw = this.listener;
                if (fwVw != null && this.dlState != 0) {
                    ((FirmwareUpdatePresenter) fwVw).onFirmwareDownloadFailed();
                }
            }
            reset();
        } else if (this.requestKind == 1) {
            EntryTypes cb = this.manualUpdateCallback;
            if (cb != null && this.updateState != 0) {
                ((FirmwareUpdatePresenter) cb).showVersion(DEFAULT_VER_CODE, null);
                this.manualUpdateCallback = null;
                this.pendingReleaseNotes = null;
            }
        }
    }

    @Override
    public void onResponse(String response) {

        // A reply that is not a JSON object leaves json null and is treated as a failure of
        // whichever request was outstanding.
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            if (this.requestKind == 2) {
                UpdateListener uv = this.listener;
                if (uv != null) {
                    ((FirmwareUpdatePresenter) uv).onFirmwareDownloadFailed();
                }
                reset();
            } else if (this.requestKind == 1) {
                this.pendingReleaseNotes = null;
                advanceStep();
            }
            this.requestKind = 0;
            return;
        }

        // requestKind is cleared before dispatch, so a step triggered below can issue a new
        // request with its own kind.
        int returnCode = this.requestKind;
        this.requestKind = 0;

        if (returnCode != 1) {
            if (returnCode == 2) {
                try {
                    String status = json.getString("status");
                    // The status field carries the path of the downloaded file; if setDownloadFile
                    // rejects it and resets, the following advanceDownloadStep finds state 0 and
                    // stays idle.
                    setDownloadFile(status);
                    advanceDownloadStep();
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (this.fileTransferRequested) {
                        FileReceiver fc = this.transferCallback;
                        if (fc != null) {
                            fc.onComplete();
                            this.transferCallback = null;
                        }
                        this.fileTransferRequested = false;
                    } else {
                        UpdateListener cb = this.listener;
                        if (cb != null) {
                            ((FirmwareUpdatePresenter) cb).onFirmwareDownloadFailed();
                        }
                    }

                    reset();
                }
            }
        } else {
            try {
                EntryTypes.Entry entry = new EntryTypes.Entry();
                entry.name = json.getString("version");
                // A missing versioncode leaves the placeholder, which triggers the fallback below.
                entry.timestamp = json.optLong("versioncode", DEFAULT_VER_CODE);
                // Without a version code, derive one from the dotted version string
                if (entry.name != null && entry.timestamp == DEFAULT_VER_CODE) {
                    entry.timestamp = 0L;
                    try {
                        String[] verParts = entry.name.split("\\.", 3);
                        for (String part : verParts) {
                            if (part.equals("")) {
                                throw new NumberFormatException();
                            }
                            entry.timestamp *= 1000L;
                            entry.timestamp += Long.valueOf(part).longValue();
                        }
                    } catch (NumberFormatException e3) {
                        entry.timestamp = DEFAULT_VER_CODE;
                    }
                }
                this.pendingReleaseNotes = entry;
            } catch (JSONException e2) {
                e2.printStackTrace();
                // A reply without a version string clears any earlier entry, so state 6 offers no
                // update.
                this.pendingReleaseNotes = null;
            }
            advanceStep();
        }
    }

    /**
     * Stores the downloaded file, deleting any previous download, and
     * reports a failure if the new file is missing or empty.
     */
    public final void setDownloadFile(String filePath) {
        if (this.downloadedFile != null && this.downloadedFile.exists()) {
            try {
                this.downloadedFile.delete();
            } catch (SecurityException ex1) {
                // If the old file cannot be deleted, the reference is dropped before it is
                // replaced.
                this.downloadedFile = null;
            }
        }
        this.downloadedFile = new File(filePath);
        if (!this.downloadedFile.exists() || this.downloadedFile.length() == 0) {
            UpdateListener updateListener = this.listener;
            if (updateListener != null) {
                ((FirmwareUpdatePresenter) updateListener).onFirmwareDownloadFailed();
            }
            reset();
        }
    }

    // ====================================================================
    //  Timeout / abort logic
    // ====================================================================

    /**
     * Starts a 25-second timeout that aborts the connection attempt and
     * clears the device identity read so far.
     */
    public final void startTimeout() {
        Handler handler = this.timeoutHandler;
        // Any earlier timeout is cancelled so only one abort is pending.
        if (handler != null && this.timeoutCallback != null) {
            handler.removeCallbacks(this.timeoutCallback);
            this.timeoutHandler = null;
            this.timeoutCallback = null;
        }
        this.timeoutCallback = new Runnable() {
            @Override
            public void run() {
                FirmwareUpdater.this.abortUpdate();
            }
        };
        // new Handler() binds to the calling thread's Looper, so the abort runs on that thread.
        this.timeoutHandler = new Handler();
        this.timeoutHandler.postDelayed(this.timeoutCallback, 25000);
        // The identity is cleared so the next read starts fresh, and updateState goes idle so
        // onData stops advancing the update machine meanwhile.
        this.serialNumber = null;
        this.productId = -1;
        this.updateState = ST_IDLE;
    }

    /**
     * Cancels the pending timeout and reports the failure to whichever
     * callback is waiting.
     */
    public final void abortUpdate() {
        Handler handler = this.timeoutHandler;
        if (handler != null && this.timeoutCallback != null) {
            handler.removeCallbacks(this.timeoutCallback);
        }
        this.timeoutHandler = null;
        this.timeoutCallback = null;
        this.updateState = ST_IDLE;

        // In blackout mode the waiting install callback gets null; otherwise a pending version
        // check gets the placeholder version.
        if (this.blackoutActive) {
            this.blackoutActive = false;
            ConnectionCallback cb = this.pendingInstall;
            if (cb != null) {
                this.pendingInstall = null;
                cb.onConnected(null);
            }
        } else {
            EntryTypes cb = this.manualUpdateCallback;
            if (cb != null) {
                ((FirmwareUpdatePresenter) cb).showVersion(DEFAULT_VER_CODE, null);
                this.manualUpdateCallback = null;
            }
        }
    }

    /**
     * Creates the dispatcher on first use, bound to the current transport, and reuses it
     * afterwards; returns null while there is no transport.
     */
    public CallbackDispatcher getIdentityProvider() {
        if (this.transport == null) return null;
        if (this.identityProvider == null) {
            this.identityProvider = new CallbackDispatcher(this.transport);
        }
        return this.identityProvider;
    }
}
