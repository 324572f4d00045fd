package app.motion.protocol;

import java.util.HashMap;

/**
 * What a power meter reports over the paged protocol: the version keys that VersionInfo reads,
 * and every other stored key (acdata, pxadc, datgauge, ...) listed with its raw bytes.
 */
public class DeviceInfo extends VersionInfo {

    @Override
    public void parseCharacteristics(HashMap<String, byte[]> values) {
        super.parseCharacteristics(values);
        supportedKeys.addAll(characteristics.keySet());
    }
}
