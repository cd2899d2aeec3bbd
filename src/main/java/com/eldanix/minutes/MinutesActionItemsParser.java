package com.eldanix.minutes;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Reads the action items out of a minutes Word file: every table whose header
 * names a task column, row by row. Owner, due date and number columns are
 * read when the header names them too.
 */
public final class MinutesActionItemsParser {

    private MinutesActionItemsParser() {
    }

    /** The file is not a readable .docx. */
    public static class InvalidDocxException extends RuntimeException {
        public InvalidDocxException(String message) {
            super(message);
        }
    }

    /**
     * One row of an action-item table.
     *
     * @param due     the due date when the cell holds one; null otherwise
     * @param dueText the due cell as written; null when empty
     */
    public record Item(String no, String text, String owner, LocalDate due, String dueText) {
    }

    public static List<Item> parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new InvalidDocxException("The file is empty");
        }
        XWPFDocument doc;
        try {
            doc = new XWPFDocument(new ByteArrayInputStream(bytes));
        } catch (Exception | LinkageError e) {
            throw new InvalidDocxException("The file is not a readable .docx");
        }
        List<Item> items = new ArrayList<>();
        try (doc) {
            for (XWPFTable table : doc.getTables()) {
                List<XWPFTableRow> rows = table.getRows();
                if (rows.isEmpty()) {
                    continue;
                }
                int no = -1, text = -1, owner = -1, due = -1;
                List<XWPFTableCell> header = rows.get(0).getTableCells();
                for (int i = 0; i < header.size(); i++) {
                    String h = header.get(i).getText().trim().toLowerCase(Locale.ROOT);
                    if (text < 0 && startsWithAny(h, "задач", "поручен", "действ", "task", "action", "what")) {
                        text = i;
                    } else if (owner < 0 && startsWithAny(h, "ответствен", "исполнител", "кто", "owner",
                            "assignee", "responsible", "who")) {
                        owner = i;
                    } else if (due < 0 && startsWithAny(h, "срок", "дата", "due", "deadline", "date", "when")) {
                        due = i;
                    } else if (no < 0 && (startsWithAny(h, "№", "#") || h.equals("no") || h.equals("no."))) {
                        no = i;
                    }
                }
                if (text < 0) {
                    continue;
                }
                for (int r = 1; r < rows.size(); r++) {
                    List<XWPFTableCell> cells = rows.get(r).getTableCells();
                    String t = cell(cells, text);
                    if (t == null) {
                        continue;
                    }
                    String d = cell(cells, due);
                    String n = cell(cells, no);
                    items.add(new Item(n == null ? String.valueOf(items.size() + 1) : n, t,
                            cell(cells, owner), MinutesDates.parse(d), d));
                }
            }
        } catch (java.io.IOException ignored) {
            // closing an in-memory document
        }
        return items;
    }

    private static String cell(List<XWPFTableCell> cells, int index) {
        if (index < 0 || index >= cells.size()) {
            return null;
        }
        String v = cells.get(index).getText().replaceAll("\\s+", " ").trim();
        return v.isEmpty() ? null : v;
    }

    private static boolean startsWithAny(String value, String... prefixes) {
        for (String p : prefixes) {
            if (value.startsWith(p)) {
                return true;
            }
        }
        return false;
    }
}
