package app.data.records;

/**
 * A part of a field's value, bits wide, that stands for field num with its own scale and offset.
 */
public class BitField {
    public int num;
    public boolean accumulate;
    public int bits;
    public double scale;
    public double offset;

    public BitField(int num, boolean accumulate, int bits, double scale, double offset) {
        this.num = num;
        this.accumulate = accumulate;
        this.bits = bits;
        this.scale = scale;
        this.offset = offset;
    }
}
