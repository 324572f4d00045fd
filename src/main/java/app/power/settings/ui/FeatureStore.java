package app.power.settings.ui;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import app.util.PacketCodec;

/**
 * Remembers, per meter address, the firmware version whose feature list was last synced.
 */
public class FeatureStore {
    public final Context context;

    public FeatureStore(Context context) {
        this.context = context;
    }

    /**
     * True when a feature list was synced for a meter with a serial number and the version is not
     * the one recorded for its address.
     */
    public boolean needsUpdate(List<HashMap<String, Object>> features, String serialNumber, String address, String version) {
        return !features.isEmpty() && !serialNumber.isEmpty() && version != null
                && !version.equals(PacketCodec.getPreferences(this.context).getString("FEATVER" + address, null));
    }

    public void markUpdated(String address, String version) {
        PacketCodec.getEditor(this.context).putString("FEATVER" + address, version).apply();
    }
}
