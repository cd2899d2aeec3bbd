package com.eldanix.minutes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Renders meeting minutes as a Word document: title and date, participants,
 * summary, topics, decisions and a table of action items (number, task, owner,
 * due date) that {@link MinutesActionItemsParser} reads back.
 */
public final class MinutesDocx {

    private static final DateTimeFormatter RU_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter EN_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);

    private MinutesDocx() {
    }

    /** What goes into the document; any list may be empty and any text null. */
    public record Content(String lang, String title, LocalDate date, List<String> participants,
                          String summary, List<String> topics, List<String> decisions,
                          List<MinutesActionItem> actionItems) {
    }

    public static boolean russian(String lang) {
        return lang != null && lang.trim().toLowerCase(Locale.ROOT).startsWith("ru");
    }

    /** 15.03.2026 in Russian, Mar 15, 2026 otherwise. */
    public static String formatDue(LocalDate date, String lang) {
        return date == null ? "" : date.format(russian(lang) ? RU_DATE : EN_DATE);
    }

    public static byte[] render(Content c) {
        boolean ru = russian(c.lang());
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String heading = ru ? "Протокол встречи" : "Meeting minutes";
            paragraph(doc, blank(c.title()) ? heading : c.title().trim(), true, 18);
            if (c.date() != null) {
                paragraph(doc, (ru ? "Дата: " : "Date: ") + formatDue(c.date(), c.lang()), false, 11);
            }
            if (c.participants() != null && !c.participants().isEmpty()) {
                paragraph(doc, (ru ? "Участники: " : "Participants: ")
                        + String.join(", ", c.participants().stream().filter(p -> !blank(p)).toList()), false, 11);
            }
            if (!blank(c.summary())) {
                section(doc, ru ? "Кратко" : "Summary");
                paragraph(doc, c.summary().trim(), false, 11);
            }
            list(doc, ru ? "Темы" : "Topics", c.topics());
            list(doc, ru ? "Решения" : "Decisions", c.decisions());

            List<MinutesActionItem> items = c.actionItems() == null ? List.of()
                    : c.actionItems().stream().filter(i -> i != null && !blank(i.text())).toList();
            if (!items.isEmpty()) {
                section(doc, ru ? "Поручения" : "Action items");
                XWPFTable table = doc.createTable(items.size() + 1, 4);
                table.setWidth("100%");
                row(table.getRow(0), true, "№",
                        ru ? "Задача" : "Task", ru ? "Ответственный" : "Owner", ru ? "Срок" : "Due");
                for (int i = 0; i < items.size(); i++) {
                    MinutesActionItem item = items.get(i);
                    row(table.getRow(i + 1), false, String.valueOf(i + 1), item.text().trim(),
                            blank(item.owner()) ? "" : item.owner().trim(), formatDue(item.due(), c.lang()));
                }
            }
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void section(XWPFDocument doc, String title) {
        XWPFParagraph p = doc.createParagraph();
        p.setSpacingBefore(240);
        XWPFRun run = p.createRun();
        run.setBold(true);
        run.setFontSize(14);
        run.setText(title);
    }

    private static void list(XWPFDocument doc, String title, List<String> lines) {
        if (lines == null || lines.stream().allMatch(MinutesDocx::blank)) {
            return;
        }
        section(doc, title);
        for (String line : lines) {
            if (!blank(line)) {
                paragraph(doc, "• " + line.trim(), false, 11);
            }
        }
    }

    private static void paragraph(XWPFDocument doc, String text, boolean bold, int size) {
        XWPFRun run = doc.createParagraph().createRun();
        run.setBold(bold);
        run.setFontSize(size);
        run.setText(text);
    }

    private static void row(XWPFTableRow row, boolean bold, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            XWPFParagraph p = row.getCell(i).getParagraphs().get(0);
            XWPFRun run = p.createRun();
            run.setBold(bold);
            run.setText(cells[i]);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
