package app.grid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteGridTest {

    @Test
    public void cellsAreRowMajorAndPrintAsZerosAndOnes() {
        ByteGrid grid = new ByteGrid(3, 2);
        grid.setFlag(2, 0, true);
        grid.setCell(0, 1, 257);
        grid.setCell(1, 1, 5);
        assertEquals(1, grid.cells[0][2]);
        assertEquals(1, grid.getCell(0, 1));
        assertEquals(" 0 0 1\n 1   0\n", grid.toString());
    }
}
