package com.eldanix.service.portrait;

/**
 * The layout of the tile grid over the frame: a near-square matrix of cells.
 *
 * @param frameWidth  frame width in pixels
 * @param frameHeight frame height in pixels
 * @param rows        number of rows in the matrix
 * @param cols        number of columns in the matrix
 */
public record GridLayout(int rows, int cols, int frameWidth, int frameHeight) {

    /**
     * A grid cell.
     *
     * @param index ordinal number, 0..rows*cols-1, counted row by row
     * @param row   row number
     * @param col   column number
     * @param x     left edge of the cell in the frame in pixels
     * @param y     top edge in the frame in pixels
     * @param width  width in pixels
     * @param height height in pixels
     */
    public record Cell(int index, int row, int col, int x, int y, int width, int height) {
    }

    /**
     * A layout for the given number of tiles and frame dimensions. Nine tiles in a frame of 1600×900
     * give a three-by-three matrix with cells of about 533×300 pixels.
     */
    public static GridLayout forTiles(int tiles, int frameWidth, int frameHeight) {
        // Zero tiles would give zero columns, and cell() would then divide by zero.
        if (tiles <= 0 || frameWidth <= 0 || frameHeight <= 0) {
            throw new IllegalArgumentException("a layout needs at least one tile and a frame");
        }
        // Columns are the rounded-up square root and rows cover the rest: 5 tiles give 3 columns
        // by 2 rows, 10 give 4 by 3, so some cells may stay unused.
        int cols = (int) Math.ceil(Math.sqrt(tiles));
        int rows = (int) Math.ceil((double) tiles / cols);
        return new GridLayout(rows, cols, frameWidth, frameHeight);
    }

    /**
     * This can exceed the tile count, as with 6 cells for 5 tiles.
     */
    public int cellCount() {
        return rows * cols;
    }

    /** The cell with the given ordinal number. */
    public Cell cell(int index) {
        if (index < 0 || index >= cellCount()) {
            throw new IndexOutOfBoundsException("no cell " + index + " in a " + rows + "x" + cols);
        }
        int row = index / cols;
        int col = index % cols;
        // 1600 pixels over three columns give widths 533, 533 and 534.
        int width = frameWidth / cols;
        int height = frameHeight / rows;
        int x = col * width;
        int y = row * height;
        // The remainder of the integer division goes to the last row and column, so the cells
        // cover the whole frame.
        if (col == cols - 1) {
            width = frameWidth - x;
        }
        if (row == rows - 1) {
            height = frameHeight - y;
        }
        return new Cell(index, row, col, x, y, width, height);
    }
}
