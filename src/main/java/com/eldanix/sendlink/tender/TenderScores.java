package com.eldanix.sendlink.tender;

import java.util.Arrays;

/**
 * The evaluation panel's scoring grid: 3 evaluators × 6 criteria × 5 suppliers.
 *
 * <p>Every cell is nullable; null means unfilled. The grid is mutable.
 */
public final class TenderScores {

    /** {@code cells[evaluator][criterion][supplier]}; null means unfilled. */
    private final Integer[][][] cells = new Integer[3][6][5];

    /** An empty grid — every cell unfilled. */
    public static TenderScores empty() {
        return new TenderScores();
    }

    /**
     * The criterion index is the position in panelCriteria(), not in all criteria. An index beyond
     * 3, 6 or 5 throws ArrayIndexOutOfBoundsException.
     */
    public Integer get(int evaluator, int criterion, int supplier) {
        return cells[evaluator][criterion][supplier];
    }

    /** Sets one cell (null clears it) and returns this grid. */
    public TenderScores set(int evaluator, int criterion, int supplier, Integer score) {
        // The score value is not range-checked here.
        cells[evaluator][criterion][supplier] = score;
        return this;
    }

    /** True when no cell is filled. */
    public boolean isEmpty() {
        for (Integer[][] evaluator : cells) {
            for (Integer[] criterion : evaluator) {
                for (Integer cell : criterion) {
                    if (cell != null) return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Compares cell contents, so grids with the same filled scores are equal. The grid is
        // mutable, so changing it while it is held in a hash set breaks the lookup.
        return o instanceof TenderScores other && Arrays.deepEquals(cells, other.cells);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(cells);
    }
}
