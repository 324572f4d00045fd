package app.data.records;

import java.util.ArrayList;

/**
 * Another reading of a field, with its own scale and offset, that applies while a reference field
 * of the message holds one of the mapped values.
 */
public class SubField {
    public String name;
    public double scale;
    public double offset;
    /** Pairs of reference field number and value. */
    public ArrayList<long[]> maps = new ArrayList<>();

    public SubField(String name, double scale, double offset) {
        this.name = name;
        this.scale = scale;
        this.offset = offset;
    }

    public boolean appliesTo(Mesg mesg) {
        for (long[] map : maps) {
            Field ref = mesg.getField((int) map[0]);
            if (ref != null && Long.valueOf(map[1]).equals(ref.getLongValue(0, null))) {
                return true;
            }
        }
        return false;
    }
}
