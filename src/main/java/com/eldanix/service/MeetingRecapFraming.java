package com.eldanix.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * How much of the meeting's screen each person takes in a short.
 *
 * A face gets a band only when it can be placed on the grid most faces agree
 * on; anything that cannot be placed is answered with the whole frame.
 *
 * Pure.
 */
public final class MeetingRecapFraming {

    /** The most crops stacked into one frame. */
    public static final int MAX_BANDS = 3;

    /**
     * Rooms of up to this many people show the whole frame; crops are only
     * laid out from the next person on.
     */
    public static final int WHOLE_FRAME_UP_TO = 2;

    private MeetingRecapFraming() {
    }

    /**
     * Someone to frame, and where they sat in the grid.
     *
     * {@code spokenMs} drives which faces win a band. {@code gridRows} and
     * {@code gridCols} are per face; the face counts only when it agrees with
     * the room, and a face whose grid is zero can never be cropped.
     */
    public record Face(UUID personId, String name, int tileIndex, int gridRows,
                       int gridCols, long spokenMs, Double faceX, Double faceY) {
        public Face(UUID personId, String name, int tileIndex, int gridRows, int gridCols, long spokenMs) {
            this(personId, name, tileIndex, gridRows, gridCols, spokenMs, null, null);
        }

        /**
         * Guards the divisions in row() and col(). A zero grid, or a tile index outside rows times
         * cols, never reaches them.
         */
        public boolean isPlaceable() {
            return personId != null && gridRows > 0 && gridCols > 0
                    && tileIndex >= 0 && tileIndex < gridRows * gridCols;
        }

        /**
         * For example, tile 5 on a 2 by 3 grid sits in row 1, column 2.
         */
        public int row() {
            return tileIndex / gridCols;
        }

        public int col() {
            return tileIndex % gridCols;
        }
    }

    /**
     * One stacked crop: where in the grid the person sat.
     */
    public record Band(UUID personId, String name, int tileIndex, int gridRows, int gridCols,
                       Double faceX, Double faceY) {
        public Band(UUID personId, String name, int tileIndex, int gridRows, int gridCols) {
            this(personId, name, tileIndex, gridRows, gridCols, null, null);
        }

        /**
         * Bands built by lay come only from placeable faces, so gridCols is never zero for them.
         */
        public int row() {
            return tileIndex / gridCols;
        }

        public int col() {
            return tileIndex % gridCols;
        }
    }

    /**
     * The stack to render, and the account of who did not make it in.
     *
     * {@code hidden} is people in the room without a tile on the agreed grid.
     * {@code overflow} is faces on that grid the band cap turned away.
     */
    public record Layout(List<Band> bands, int hidden, int overflow) {
        public static final Layout WHOLE = new Layout(List.of(), 0, 0);

        public boolean isWholeFrame() {
            return bands.isEmpty();
        }

        public boolean hasNotes() {
            return hidden > 0 || overflow > 0;
        }
    }

    /**
     * Lay the screen out. {@code peopleInRoom} is everyone there, not only who
     * was on camera.
     *
     * Anything that cannot be placed is answered with {@link Layout#WHOLE}.
     */
    public static Layout lay(List<Face> visible, int peopleInRoom) {
        List<Face> placeable = new ArrayList<>();
        Set<UUID> seen = new LinkedHashSet<>();
        if (visible != null) {
            for (Face face : visible) {
                // The first entry per person wins and later duplicates are ignored.
                if (face != null && face.isPlaceable() && seen.add(face.personId())) {
                    placeable.add(face);
                }
            }
        }

        // A crop adds something over the whole frame only past two people, and
        // only when there is something to crop.
        if (peopleInRoom <= WHOLE_FRAME_UP_TO || placeable.isEmpty()) {
            return Layout.WHOLE;
        }

        // The grid most faces agree on; faces on another grid are dropped.
        int rows = commonestGridRows(placeable);
        int cols = commonestGridCols(placeable, rows);

        List<Face> agreeing = placeable.stream()
                .filter(f -> f.gridRows() == rows && f.gridCols() == cols)
                .toList();
        if (agreeing.isEmpty()) {
            return Layout.WHOLE;
        }

        // Most spoken first, then tile order.
        List<Face> ordered = new ArrayList<>(agreeing);
        // reversed applies only to spokenMs, so ties go to the lower tile index.
        ordered.sort(Comparator.comparingLong(Face::spokenMs).reversed()
                .thenComparingInt(Face::tileIndex));

        List<Band> bands = new ArrayList<>();
        for (Face face : ordered) {
            if (bands.size() == MAX_BANDS) {
                break;
            }
            bands.add(new Band(face.personId(), face.name(), face.tileIndex(),
                    face.gridRows(), face.gridCols(), face.faceX(), face.faceY()));
        }

        // People in the room without a tile on the agreed grid.
        int hidden = Math.max(0, peopleInRoom - agreeing.size());
        // For example, with 6 in the room and 5 faces on the agreed grid, there are 3 bands, an
        // overflow of 2 and 1 hidden.
        int overflow = Math.max(0, agreeing.size() - bands.size());
        return new Layout(List.copyOf(bands), hidden, overflow);
    }

    /**
     * For example, one face on 2 rows and one on 3 rows picks 3. With no faces it falls back to 0,
     * and no placeable face matches that.
     */
    private static int commonestGridRows(List<Face> faces) {
        return faces.stream()
                .collect(Collectors.groupingBy(Face::gridRows, Collectors.counting()))
                .entrySet().stream()
                // Ties break to the larger number, never to whichever face was
                // listed first.
                .max(Map.Entry.<Integer, Long>comparingByValue()
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey)
                .orElse(0);
    }

    private static int commonestGridCols(List<Face> faces, int rows) {
        return faces.stream()
                .filter(f -> f.gridRows() == rows)
                .collect(Collectors.groupingBy(Face::gridCols, Collectors.counting()))
                .entrySet().stream()
                .max(Map.Entry.<Integer, Long>comparingByValue()
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey)
                .orElse(0);
    }
}
