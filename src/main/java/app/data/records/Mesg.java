/*
 * Holds one message as a global number, name, local number, timestamp offset and a list of Field
 * values, found by field number or by name. Typed getters, getFieldSize and setFieldValue share
 * two subfield sentinels: 65534 asks findActiveSubfieldIndex for the subfield that applies, and
 * 65535 means the main field. When an explicit subfield exists but does not apply to this message,
 * getters return null and getFieldSize returns 0. setFieldValue fills in missing fields from the
 * MesgRegistry definition for this message number.
 */
package app.data.records;

import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgNum;

import java.util.ArrayList;

public class Mesg {
    public String name;
    public int num;
    public int localNum;
    public long timestampOffset;

    public ArrayList<Field> fields;

    /**
     * With null this yields an "unknown" message with MesgNum.INVALID, local number 0 and an empty
     * field list; otherwise it copies name, numbers and offset and makes a new Field for each kept
     * field.
     */
    public Mesg(Mesg mesg) {
        fields = new ArrayList();

        if (mesg == null) {
            this.name = "unknown";
            this.num = MesgNum.INVALID;
            this.timestampOffset = 0;
        } else {
            this.name = mesg.name;
            this.num = mesg.num;
            this.localNum = mesg.localNum;
            this.timestampOffset = mesg.timestampOffset;

            // Only copy the non-trivial fields.
            for (Field field : mesg.fields) {
                // A field whose getNumValues() is 0 is dropped, so the copy can list fewer fields
                // than the source and hasField can answer differently for it.
                if (field.getNumValues() > 0)
                    fields.add(new Field(field));
            }
        }
    }

    public Mesg(String name, int num) {
        this.name = new String(name);
        this.num = num;
        this.localNum = 0;
        this.fields = new ArrayList();
        this.timestampOffset = 0;
    }

    public void addField(Field field) {
        fields.add(field);
    }

    /**
     * Linear scan that returns the first field with this number, or null; a later field with the
     * same number is never reached.
     */
    public Field getField(int fieldNum) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).num == fieldNum)
                return fields.get(i);
        }

        return null;
    }

    public boolean hasField(int fieldNum) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).num == fieldNum) {
                return true;
            }
        }
        return false;
    }

    /**
     * An explicit index whose subfield exists but does not apply to this message yields null,
     * while an index with no matching subfield is passed on to Field.getShortValue unchanged.
     */
    public Short getFieldShortValue(int fieldNum, int index, int subfieldIndex) {
        Field field = getField(fieldNum);

        if (field == null)
            return null;

        // 65534 selects the currently active subfield
        if (subfieldIndex == 65534)
            return field.getShortValue(index, findActiveSubfieldIndex(fieldNum));
        else {
            // Check for a dynamic field override
            SubField sub = field.getSubField(subfieldIndex);

            if ((sub != null) && (!sub.appliesTo(this)))
                return null;
            else
                return field.getShortValue(index, subfieldIndex);
        }
    }

    /**
     * Returns the owning Field, not the SubField, when the name matches a subfield that applies to
     * this message; a matching subfield that does not apply is skipped and the scan goes on to
     * later fields.
     */
    public Field getFieldByName(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if ((fields.get(i).name).equals(name))
                return fields.get(i);
            // Look through the field's sub-fields as well.
            else {
                for (int j = 0; j < fields.get(i).subFields.size(); j++) {
                    if (((fields.get(i).subFields.get(j).name).equals(name)) &&
                            (fields.get(i).subFields.get(j).appliesTo(this)))
                        return fields.get(i);
                }
            }
        }

        return null;
    }

    public Long getFieldLongValue(int fieldNum, int index, int subfieldIndex) {
        Field field = getField(fieldNum);

        if (field == null)
            return null;

        // Unlike the short and float getters, the long and integer getters turn the index into a
        // SubField through getSubField before reading the value.
        if (subfieldIndex == 65534)
            return field.getLongValue(index, field.getSubField(findActiveSubfieldIndex(fieldNum)));
        else {
            // Check for a dynamic field override
            SubField s = field.getSubField(subfieldIndex);

            if ((s != null) && (!s.appliesTo(this)))
                return null;
            else
                return field.getLongValue(index, field.getSubField(subfieldIndex));
        }
    }

    public Integer getFieldIntegerValue(int fieldNum, int index, int subfieldIndex) {
        Field field = getField(fieldNum);

        if (field == null) {
            return null;
        }

        if (subfieldIndex == 65534) {
            return field.getIntegerValue(index, field.getSubField(findActiveSubfieldIndex(fieldNum)));
        } else {
            // Check for a dynamic field override
            SubField s = field.getSubField(subfieldIndex);

            if ((s != null) && (!s.appliesTo(this))) {
                return null;
            } else {
                return field.getIntegerValue(index, field.getSubField(subfieldIndex));
            }
        }

    }

    /**
     * Values of 16 or more throw FitRuntimeException before localNum is assigned, so a failed call
     * keeps the old number.
     */
    public void setLocalNum(int num) {
        if (num >= 16)
            throw new FitRuntimeException("Invalid local message number " + num + ".  Local message number must be < 16.");

        this.localNum = num;
    }

    /**
     * Tests subfields in list order and returns the first that applies to this message; with two
     * subfields where only index 1 applies it returns 1, and with none applying it returns 65535.
     * The definition comes from the registry, so subfields are checked even when this message
     * holds no copy of the field.
     */
    public int findActiveSubfieldIndex(int fieldNum) {
        // Use the registered field definition to determine
        // which subfield would be active.
        Field field = MesgRegistry.createField(this.num, fieldNum);

        for (int i = 0; i < field.subFields.size(); i++) {
            if (field.subFields.get(i).appliesTo(this)) {
                return i;
            }
        }

        // 65535 stands for the main field
        return 65535;
    }

    public int getFieldSize(int fieldNum, int subFieldIndex) {
        Field field = getField(fieldNum);

        if (field == null)
            return 0;

        // With 65534 the count is returned without checking which subfield is active.
        if (subFieldIndex == 65534) {
            return field.getNumValues();
        } else {
            // Check for a dynamic field override
            SubField s = field.getSubField(subFieldIndex);

            if ((s != null) && (!s.appliesTo(this)))
                return 0;
            else
                return field.getNumValues();
        }
    }

    public void setFieldValue(int fieldNum, int index, Object value, int subFieldIndex) {
        SubField si;
        Field field;

        // The sentinel is resolved first, so the subfield check below sees either a real index or
        // 65535.
        if (subFieldIndex == 65534)
            subFieldIndex = findActiveSubfieldIndex(fieldNum);

        field = getField(fieldNum);

        // A missing field is copied from the registry definition for this message number and
        // appended, so later getField calls find it.
        if (field == null) {
            field = MesgRegistry.createField(this.num, fieldNum);
            fields.add(field);
        }

        si = null;
        // 65535 leaves si null so the value goes to the main field; any other index must name an
        // existing subfield or the call throws before anything is set, though a field created just
        // above stays in the list.
        if (subFieldIndex != 65535) {
            si = field.getSubField(subFieldIndex);
            if (si == null)
                throw new FitRuntimeException("com.garmin.fit.Field.setValue(): " + subFieldIndex + " is not a valid subfield index of " + field.name + ".");
        }
        field.setValue(index, value, si);
    }

    public Float getFieldFloatValue(int fieldNum, int index, int subFieldIndex) {
        Field field = getField(fieldNum);

        if (field == null) {
            return null;
        }

        if (subFieldIndex == 65534) {
            return field.getFloatValue(index, findActiveSubfieldIndex(fieldNum));
        } else {
            // Check for a dynamic field override
            SubField s = field.getSubField(subFieldIndex);

            if ((s != null) && (!s.appliesTo(this))) {
                return null;
            } else {
                return field.getFloatValue(index, subFieldIndex);
            }
        }
    }

    /**
     * Null yields null. Values below 0x10000000 get timestampOffset added, so 500 with an offset
     * of 1000000 becomes 1000500, while values from 0x10000000 up are kept as they are.
     */
    public DateTime toDateTime(Long timestamp) {

        if (timestamp == null)
            return null;

        DateTime dt = new DateTime(timestamp);
        // Timestamps below this value are relative to the message's timestamp offset
        long maxRolloverTimestamp = 0x10000000;

        if (dt.timestamp < maxRolloverTimestamp)
            dt.timestamp += this.timestampOffset;

        return dt;
    }

}
