/*
 * Fixed-size two-dimensional byte grid stored row by row, so cells are indexed [y][x]. getCell,
 * setCell and setFlag take (x, y) and swap the order internally, and toString renders each row as
 * one line of text.
 */
package app.grid;

public final class ByteGrid {
    public final byte[][] cells;
    public final int width;
    public final int height;

    public ByteGrid(int w, int h) {
        this.cells = new byte[h][w];
        this.width = w;
        this.height = h;
    }

    public byte getCell(int x, int y) {
        return this.cells[y][x];
    }

    @Override
    public String toString() {
        // Each cell renders as two characters: 0 and 1 show as a space and the digit, and any
        // other value shows as two blanks. For example, the row {0, 5, 1} gives the line " 0   1".
        StringBuilder sb = new StringBuilder((this.width * 2 * this.height) + 2);
        for (int y = 0; y < this.height; y++) {
            for (byte cell : this.cells[y]) {
                switch (cell) {
                    case 0:
                        sb.append(" 0");
                        break;
                    case 1:
                        sb.append(" 1");
                        break;
                    default:
                        sb.append("  ");
                        break;
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public void setCell(int x, int y, int value) {
        // The int is narrowed to a byte, so a value of 300 is stored as 44.
        this.cells[y][x] = (byte)value;
    }

    public void setFlag(int x, int y, boolean flag) {
        this.cells[y][x] = (byte) (flag ? 1 : 0);
    }
}
