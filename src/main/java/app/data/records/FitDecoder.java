package app.data.records;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgListener;

import java.io.InputStream;

/**
 * Reads a FIT file with the served FIT SDK's decoder and hands each message on as the app's own
 * Mesg, its fields holding the raw values as written.
 */
public class FitDecoder {

    /**
     * Returns the SDK's result: true when the whole file was read; a damaged file throws the SDK's
     * FitRuntimeException.
     */
    public boolean read(InputStream input, final MessageListener listener) {
        return new Decode().read(input, new MesgListener() {
            @Override
            public void onMesg(com.garmin.fit.Mesg mesg) {
                listener.onMessage(toMesg(mesg));
            }
        });
    }

    private static Mesg toMesg(com.garmin.fit.Mesg source) {
        Mesg mesg = new Mesg(source.getName(), source.getNum());
        for (com.garmin.fit.Field field : source.getFields()) {
            Field copy = new ProfileMesgs.Definition(field).toField();
            for (int i = 0; i < field.getNumValues(); i++) {
                copy.values.add(field.getRawValue(i));
            }
            mesg.addField(copy);
        }
        return mesg;
    }
}
