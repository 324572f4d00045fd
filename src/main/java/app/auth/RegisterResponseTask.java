/*
 * Parses a raw server reply and reports the outcome to the FindDevicePresenter held in
 * config.listener, with the branch picked by config.requestKind: 0 marks the device registered, 1
 * marks it unregistered, 4 toggles and persists a device's marker flag, and 5 turns an array of
 * location records into DeviceRecord objects. The reply is parsed first as a JSON object and,
 * failing that, as a JSON array, and each branch reads whichever form it expects. Branches 0 and 1
 * always set requestKind to 6, while branches 4 and 5 do so only under conditions, and any other
 * kind does nothing. The service's config, with its requestKind and listener, must be set before
 * run is called, since every decision here is read from it.
 */
package app.auth;

import android.content.SharedPreferences;

import app.devices.DeviceManager;
import app.find.ui.FindDevicePresenter;

import app.util.PacketCodec;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a server reply for the request kind held in config.requestKind and reports it to
 * config.listener, which must be a FindDevicePresenter because every branch casts it.
 */
public class RegisterResponseTask implements Runnable {
    /**
     * Source of the shared ClientConfig; the config is fetched when run executes, not at
     * construction, so a change made in between is seen.
     */
    public final ApiClient service;
    /**
     * Raw reply text as received; it is parsed only inside run.
     */
    public final String response;

    /**
     * Only stores the two values; no parsing or validation happens until run.
     */
    public RegisterResponseTask(ApiClient service, String response) {
        this.service = service;
        this.response = response;
    }

    /**
     * Returns without any callback when the service has no config. Otherwise at most one of
     * objectReply and arrayReply ends up non-null, and the switch below decides which one it
     * reads.
     */
    @Override
    public void run()
    {
        ClientConfig config = this.service.config;

        if (config != null) {
            String response = this.response;

            JSONObject objectReply = null;

            JSONArray arrayReply = null;

            // the response is either a JSON object or a JSON array
            try {
                // Text that is a valid JSON object succeeds here; array text such as [] throws
                // JSONException and falls through to the array attempt.
                objectReply = new JSONObject(response);

                arrayReply = null

                ;

            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    // When this also fails both replies stay null; case 5 then sends no callback
                    // and leaves requestKind at 5.
                    arrayReply = new JSONArray(response);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            } catch (NullPointerException e) {
                // A NullPointerException from parsing also leaves both objectReply and arrayReply
                // null.
                e.printStackTrace();
            }

            switch(config.requestKind) {
                case 0:
                    // The kind is reset before the reply is examined, so it is already 6 even when
                    // reading a field below throws.
                    config.requestKind = 6;

                    try {

                        // Both keys must be present for the accept or reject decision;
                        // serialnumber and regmsg are then also required, and a missing one throws
                        // JSONException, which ends in the generic registering error.
                        if (objectReply.has("regstatus") && objectReply.has("pk")) {

                            int regstatus = objectReply.getInt("regstatus");

                            int pk = objectReply.getInt("pk");

                            String sn = objectReply.getString("serialnumber");

                            String regmsg = objectReply.getString("regmsg");

                            // Example: regstatus 200 with pk 7 takes this path; regstatus 200 with
                            // pk 0, or 404 with pk 7, goes to the else branch.
                            if (regstatus == 200 && pk > 0) {
                                if (config.listener != null) {

                                    FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                    if (findDevicePresenter.deviceType != null && findDevicePresenter.serialNumber != null) {
                                        // Nothing is reported when deviceType or serialNumber is
                                        // null, even though the reply passed the check above.
                                        findDevicePresenter.setRegisteredServer(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, true);

                                        // On this path the listener is handed a null message after
                                        // the registration is recorded as true.
                                        if (findDevicePresenter.listener != null) findDevicePresenter.listener.onRegisterError(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, null);
                                    }
                                }
                            } else {
                                if (config.listener != null) {
                                    FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;
                                    // The message passed is the reply's serialnumber value, not a
                                    // fixed text.
                                    findDevicePresenter.onRegisterFailed(sn);
                                }
                            }
                        } else if (objectReply.has("serialnumber")) {

                            // A reply carrying serialnumber without the regstatus and pk pair is
                            // treated as a rejection; a reply with none of these keys produces no
                            // callback.
                            String sn = objectReply.getString("serialnumber");

                            if (config.listener != null) {
                                FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;
                                findDevicePresenter.onRegisterFailed(sn);
                            }
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                        if (config.listener != null) {
                            FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;
                            findDevicePresenter.onRegisterFailed("Error registering device");
                        }
                    }

                    break;
                case 1:
                    // As in case 0, the kind is reset before any field is read.
                    config.requestKind = 6;

                    try {

                        if (objectReply.has("status")) {

                            String sn = objectReply.getString("status");

                            // Only the exact string ok counts; any other status value produces no
                            // callback.
                            if (config.listener != null && sn.equals("ok")) {

                                FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                findDevicePresenter.setRegisteredServer(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, false);

                                // Unlike case 0, deviceType and serialNumber are not null-checked
                                // before setRegisteredServer is called with false.
                                if (findDevicePresenter.listener != null) findDevicePresenter.listener.onUnregisterError(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, null);

                            }
                        } else if (objectReply.has("detail")) {

                            String detail = objectReply.getString("detail");

                            if (config.listener != null) {

                                FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                // The detail value is forwarded unchanged as the failure message.
                                findDevicePresenter.onUnregisterFailed(detail);

                            }
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                        if (config.listener != null) {

                            FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                            // A JSONException here reports through onUnregisterError with a fixed
                            // message, not through onUnregisterFailed.
                            if (findDevicePresenter.listener != null) findDevicePresenter.listener.onUnregisterError(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, "Error unregistering device");

                        }
                    }

                    break;
                // The reply body is not read. Reaching this case flips the marker flag of the
                // device whose deviceMac equals deviceType. requestKind is reset only when a
                // listener is present.
                case 4:
                    if (config.listener != null) {
                        config.requestKind = 6;

                        FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                        // PK is the value compared with deviceMac below; SN is only null-checked.
                        String PK = findDevicePresenter.deviceType;

                        String SN = findDevicePresenter.serialNumber;


                        if (findDevicePresenter.context != null && PK != null && SN != null) {

                            // toggle the marker flag of the matching device and persist it
                            if (DeviceManager.PowerDeviceInfo.deviceMac != null && DeviceManager.PowerDeviceInfo.deviceMac.equals(PK)) {

                                // PowerDeviceInfo is checked before OtherPowerDeviceInfo, so if
                                // both hold the same deviceMac only the first one flips.
                                DeviceManager.PowerDeviceInfo.markerListed = !DeviceManager.PowerDeviceInfo.markerListed;

                                // When no editor is returned the flag is flipped in memory but not
                                // saved; commit writes synchronously and its result is not
                                // checked.
                                final SharedPreferences.Editor editor = PacketCodec.getEditor(findDevicePresenter.context);
                                if (editor != null) {
                                    editor.putBoolean("PWRDEVMRKLST", DeviceManager.PowerDeviceInfo.markerListed);
                                    editor.commit();
                                }

                            } else if (DeviceManager.OtherPowerDeviceInfo.deviceMac != null && DeviceManager.OtherPowerDeviceInfo.deviceMac.equals(PK)) {

                                DeviceManager.OtherPowerDeviceInfo.markerListed = !DeviceManager.OtherPowerDeviceInfo.markerListed;

                                final SharedPreferences.Editor editor = PacketCodec.getEditor(findDevicePresenter.context);
                                if (editor != null) {
                                    editor.putBoolean("PWROTHERDEVMRKLST", DeviceManager.OtherPowerDeviceInfo.markerListed);
                                    editor.commit();
                                }

                            }
                        }


                        // Called whether or not a device matched, with a null message.
                        if (findDevicePresenter.listener != null) findDevicePresenter.listener.onDeviceUpdated(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, null);
                    }
                    break;
                case 5:
                    // An array reply is a list of location records. requestKind is reset only on
                    // this branch; the object branch below leaves it at 5.
                    if (arrayReply != null) {
                        config.requestKind = 6;

                        // An empty array counts as a failure: onDevicesLoaded gets the error text
                        // and a null list.
                        if (arrayReply.length() == 0) {
                            if (config.listener != null) {

                                FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                if (findDevicePresenter.listener != null) findDevicePresenter.listener.onDevicesLoaded(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, "Error getting device location", null);

                            }
                        } else if (config.listener != null) {
                            FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;
                            if (arrayReply.length() > 0) {
                                String address;
                                // Records keep reply order; elements that fail are skipped rather
                                // than stopping the loop.
                                final ArrayList<FindDevicePresenter.DeviceRecord> devices = new ArrayList();
                                for (int i = 0; i < arrayReply.length(); i++) {
                                    try {
                                        // A non-object element throws here and is dropped by the
                                        // outer catch.
                                        JSONObject jsonobject = arrayReply.getJSONObject(i);
                                        try {
                                            if (jsonobject.has("name")) {
                                                // The name field becomes the record's address; a
                                                // missing or unreadable name gives an empty string.
                                                address = jsonobject.getString("name");
                                            } else {
                                                address = "";
                                            }
                                        } catch (Exception ee) {
                                            ee.printStackTrace();

                                            address = "";
                                        }

                                        String datecreated = "";
                                        if (jsonobject.has("datecreated")) {
                                            try {
                                                datecreated = jsonobject.getString("datecreated");
                                            } catch (Exception ee) {
                                                ee.printStackTrace();
                                            }
                                        }

                                        // Missing or unreadable numbers default to 0, so a record
                                        // without coordinates is kept at 0,0 rather than dropped.
                                        double lon = 0;
                                        if (jsonobject.has("longitude")) {
                                            try {
                                                lon = jsonobject.getDouble("longitude");
                                            } catch (Exception ee) {
                                                ee.printStackTrace();
                                            }
                                        }

                                        double lat = 0;
                                        if (jsonobject.has("latitude")) {
                                            try {
                                                lat = jsonobject.getDouble("latitude");
                                            } catch (Exception ee) {
                                                ee.printStackTrace();
                                            }
                                        }

                                        int accuracy = 0;
                                        if (jsonobject.has("accuracy")) {
                                            try {
                                                accuracy = jsonobject.getInt("accuracy");
                                            } catch (Exception ee) {
                                                ee.printStackTrace();
                                            }
                                        }

                                        // Arguments go latitude first, then longitude, although
                                        // longitude is read first above. Example:
                                        // {"name":"Home","latitude":1.5} yields DeviceRecord(1.5,
                                        // 0, "", "Home", 0).
                                        devices.add(findDevicePresenter.new DeviceRecord(lat,lon,datecreated,address,accuracy));

                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                }

                                // The list is delivered with a null message even when every
                                // element was skipped and it is empty.
                                if (findDevicePresenter.listener != null) findDevicePresenter.listener.onDevicesLoaded(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, null, devices);

                            }
                        }


                    } else if (objectReply != null) {
                        // An object reply goes to onDevicesLoadFailed with "status" or, when that is
                        // absent, with "detail".
                        if (objectReply.has("status")) {

                            try {
                                String status = objectReply.getString("status");
                                if (config.listener != null) {
                                    FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                    // The status value itself becomes the failure message.
                                    findDevicePresenter.onDevicesLoadFailed(status);
                                }
                            } catch (JSONException e) {

                                e.printStackTrace();

                                if (config.listener != null) {

                                    FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                    // A read failure here, and below a reply with neither status
                                    // nor detail, both report through onUnregisterError with the
                                    // location error text.
                                    if (findDevicePresenter.listener != null) findDevicePresenter.listener.onUnregisterError(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, "Error getting device location");
                                }
                            }

                        } else if (objectReply.has("detail")) {

                            try {
                                // Reached only when status is absent; detail is forwarded the same
                                // way.
                                String status = objectReply.getString("detail");
                                if (config.listener != null) {
                                    FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                    findDevicePresenter.onDevicesLoadFailed(status);
                                }
                            } catch (JSONException e) {

                                e.printStackTrace();

                                if (config.listener != null) {

                                    FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                    if (findDevicePresenter.listener != null) findDevicePresenter.listener.onUnregisterError(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, "Error getting device location");
                                }
                            }
                        } else {
                            if (config.listener != null) {

                                FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                                if (findDevicePresenter.listener != null) findDevicePresenter.listener.onUnregisterError(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, "Error getting device location");
                            }
                        }
                    }



                    break;
            }


        }
    }
}
