/*
 * Stores each value in its raw written form and converts at both ends. setValue turns a read value
 * into raw, and the getters undo it through getValue. Both use a subfield's scale and offset when
 * one is passed, and the field's own otherwise. The values list grows on demand, and null slots or
 * non-numeric entries read back as null.
 */
package app.data.records;

import java.util.ArrayList;

/**
 * A field of a FIT message: its definition and its values. Numbers are kept raw, as they are
 * written: the value read is raw / scale - offset, with the scale and offset of the subfield when
 * one is given.
 */
public class Field {
    public String name;
    public int num;
    public int type;
    public double scale;
    public double offset;
    public String units;
    public boolean accumulated;
    /**
     * Entries written by setValue are Long, or Double for the float base types. Other objects are
     * stored unchanged, and padding slots are null.
     */
    public ArrayList<Object> values = new ArrayList<>();
    public ArrayList<SubField> subFields = new ArrayList<>();
    public ArrayList<BitField> bitFields = new ArrayList<>();

    public Field(String name, int num, int type, double scale, double offset, String units, boolean accumulated) {
        this.name = name;
        this.num = num;
        this.type = type;
        this.scale = scale;
        this.offset = offset;
        this.units = units;
        this.accumulated = accumulated;
    }

    /**
     * Copies definition and values; a null field gives an "unknown" field number 255.
     */
    public Field(Field field) {
        // A null field gets scale 1 and offset 0, so reads of the copy return raw numbers
        // unchanged.
        this(field == null ? "unknown" : field.name, field == null ? 255 : field.num, field == null ? 0 : field.type,
                field == null ? 1 : field.scale, field == null ? 0 : field.offset, field == null ? "" : field.units,
                field != null && field.accumulated);
        // The lists are new, but they hold the same SubField and BitField objects as the source's,
        // so a change to one of those shows in both fields.
        if (field != null) {
            values.addAll(field.values);
            subFields.addAll(field.subFields);
            bitFields.addAll(field.bitFields);
        }
    }

    public int getNumValues() {
        return values.size();
    }

    /**
     * Null for an index that names no subfield, such as 65535 for the main field.
     */
    public SubField getSubField(int index) {
        return (index >= 0 && index < subFields.size()) ? subFields.get(index) : null;
    }

    public void setValue(int index, Object value, SubField subField) {
        // Pads with nulls up to index: index 3 on an empty list adds four nulls before the set.
        while (values.size() <= index) {
            values.add(null);
        }
        if (value instanceof Number) {
            // Worked: with scale 5 and offset 500, a value of 100 is stored as (100 + 500) * 5 =
            // 3000, which getValue reads back as 3000 / 5 - 500 = 100.
            double scaled = (((Number) value).doubleValue() + offsetOf(subField)) * scaleOf(subField);
            boolean floating = type == com.garmin.fit.Fit.BASE_TYPE_FLOAT32 || type == com.garmin.fit.Fit.BASE_TYPE_FLOAT64;
            // Integer base types round to a Long, so a fractional value is stored only to the
            // nearest raw step.
            value = floating ? (Object) scaled : (Object) Math.round(scaled);
        }
        values.set(index, value);
    }

    public Float getFloatValue(int index, int subFieldIndex) {
        Double value = getValue(index, getSubField(subFieldIndex));
        return value == null ? null : value.floatValue();
    }

    public Short getShortValue(int index, int subFieldIndex) {
        Double value = getValue(index, getSubField(subFieldIndex));
        return value == null ? null : (short) Math.round(value);
    }

    public Integer getIntegerValue(int index, SubField subField) {
        Double value = getValue(index, subField);
        return value == null ? null : (int) Math.round(value);
    }

    public Long getLongValue(int index, SubField subField) {
        Double value = getValue(index, subField);
        return value == null ? null : Math.round(value);
    }

    private Double getValue(int index, SubField subField) {
        // An out-of-range index, a null slot or a non-numeric value all give null, which every
        // getter passes on as null.
        if (index < 0 || index >= values.size() || !(values.get(index) instanceof Number)) {
            return null;
        }
        return ((Number) values.get(index)).doubleValue() / scaleOf(subField) - offsetOf(subField);
    }

    private double scaleOf(SubField subField) {
        return subField == null ? scale : subField.scale;
    }

    private double offsetOf(SubField subField) {
        return subField == null ? offset : subField.offset;
    }
}
