/*
 * Creates, extends and reads the care-card food diary as in-memory xlsx bytes using Apache POI.
 * Each operation opens the given bytes as a new workbook, and each one that makes a change writes
 * the whole workbook back out, so callers must keep the returned array; nothing is held between
 * calls. Food rows and weight rows go on the same first sheet and are told apart only by the meal
 * label, and the readers separate them the same way. Language codes pass through lang so that file
 * names, sheet names and headers agree.
 */
package com.eldanix.carecall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The food diary workbook (xlsx) of the care cards. The first sheet holds one row per eaten item: date,
 * time, meal, food, grams, kcal, protein, fat, carbs, source. A weight measurement is a row whose meal is
 * the weight label, with the kilograms in the food column. The second sheet holds the daily calorie norm
 * in B1, which the user may fill in.
 */
public final class DiaryBook {

    /** One diary row. Dates are ISO text ("2026-01-31"), times "HH:mm". */
    public record Entry(String date, String time, String meal, String food, Double grams, Double kcal,
                        Double protein, Double fat, Double carbs, String source) {
    }

    /** One weight measurement. */
    public record Weight(String date, double kg) {
    }

    /**
     * Zero-based columns of the first sheet, shared by the writers and the readers, so reordering
     * them changes where existing files are read from.
     */
    private static final int DATE = 0, TIME = 1, MEAL = 2, FOOD = 3, GRAMS = 4, KCAL = 5, PROTEIN = 6, FAT = 7,
            CARBS = 8, SOURCE = 9;

    private DiaryBook() {
    }

    /** The diary language: en, es, or ru for anything else. */
    public static String lang(String lang) {
        String l = lang == null ? "" : lang.trim().toLowerCase(Locale.ROOT);
        // "en-GB" gives en and "es" gives es, while null, blank or "de" give ru.
        return l.startsWith("en") ? "en" : l.startsWith("es") ? "es" : "ru";
    }

    public static String fileName(String lang) {
        return switch (lang(lang)) {
            case "en" -> "Food diary.xlsx";
            case "es" -> "Diario de comidas.xlsx";
            default -> "Дневник питания.xlsx";
        };
    }

    /** A new, empty diary with headers in the user's language. */
    public static byte[] newBook(String lang) {
        String l = lang(lang);
        // write runs inside the try, so the bytes are copied out before try-with-resources closes
        // the workbook.
        try (Workbook wb = new XSSFWorkbook()) {
            Sheet diary = wb.createSheet(switch (l) {
                case "en" -> "Diary";
                case "es" -> "Diario";
                default -> "Дневник";
            });
            List<String> headers = switch (l) {
                case "en" -> List.of("Date", "Time", "Meal", "Food", "Grams", "Kcal", "Protein", "Fat", "Carbs", "Source");
                case "es" -> List.of("Fecha", "Hora", "Comida", "Alimento", "Gramos", "Kcal", "Proteína", "Grasa", "Carbohidratos", "Fuente");
                default -> List.of("Дата", "Время", "Приём пищи", "Продукт", "Граммы", "Ккал", "Белки", "Жиры", "Углеводы", "Источник");
            };
            Row header = diary.createRow(0);
            for (int i = 0; i < headers.size(); i++) header.createCell(i).setCellValue(headers.get(i));
            Sheet norm = wb.createSheet(switch (l) {
                case "en" -> "Norm";
                case "es" -> "Norma";
                default -> "Норма";
            });
            // Only A1 gets the label; B1 is left empty for the user and is what readCalorieNorm
            // reads back.
            norm.createRow(0).createCell(0).setCellValue(switch (l) {
                case "en" -> "Daily calorie norm, kcal";
                case "es" -> "Norma diaria de calorías, kcal";
                default -> "Норма калорий в день, ккал";
            });
            return write(wb);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Adds the entries in list order below the last existing row; an IOException from opening the
     * bytes is thrown to the caller, whereas the readers wrap it in UncheckedIOException.
     */
    public static byte[] appendEntries(byte[] book, List<Entry> entries) throws IOException {
        try (Workbook wb = open(book)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Entry e : entries) {
                // getLastRowNum is read again for each entry, so each entry takes the next free
                // row; on a book from newBook it starts at 0, so the first entry lands in row 1
                // under the header.
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                text(row, DATE, e.date());
                text(row, TIME, e.time());
                text(row, MEAL, e.meal());
                text(row, FOOD, e.food());
                number(row, GRAMS, e.grams());
                number(row, KCAL, e.kcal());
                number(row, PROTEIN, e.protein());
                number(row, FAT, e.fat());
                number(row, CARBS, e.carbs());
                text(row, SOURCE, e.source());
            }
            return write(wb);
        }
    }

    public static byte[] appendWeight(byte[] book, String date, double kg, String lang) throws IOException {
        try (Workbook wb = open(book)) {
            Sheet sheet = wb.getSheetAt(0);
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            text(row, DATE, date);
            // The meal cell holds the localized weight label and the kilograms go in the food
            // column, which is how readWeights finds this row and readEntries skips it.
            text(row, MEAL, CareCallTexts.meal(lang, DiaryParser.Meal.WEIGHT));
            // Like every number written here, the weight is rounded to one decimal, so 72.46 is
            // stored as 72.5.
            number(row, FOOD, kg);
            return write(wb);
        }
    }

    /** Food rows, in file order; weight rows and rows without a date are left out. */
    public static List<Entry> readEntries(byte[] book) {
        List<Entry> out = new ArrayList<>();
        try (Workbook wb = open(book)) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 0 is the header and is skipped; getRow gives null for rows never written, and
            // those rows are skipped as well.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String date = row == null ? null : text(row, DATE);
                if (date == null || CareCallTexts.isWeightMeal(text(row, MEAL))) continue;
                out.add(new Entry(date, text(row, TIME), text(row, MEAL), text(row, FOOD), number(row, GRAMS),
                        number(row, KCAL), number(row, PROTEIN), number(row, FAT), number(row, CARBS),
                        text(row, SOURCE)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Weight rows, in file order. */
    public static List<Weight> readWeights(byte[] book) {
        List<Weight> out = new ArrayList<>();
        try (Workbook wb = open(book)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null || !CareCallTexts.isWeightMeal(text(row, MEAL))) continue;
                Double kg = number(row, FOOD);
                String date = text(row, DATE);
                // A weight row whose food cell is not a number or whose date is blank is skipped
                // without error.
                if (kg != null && date != null) out.add(new Weight(date, kg));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** The norm from B1 of the second sheet, when filled with a positive number. */
    public static Optional<Double> readCalorieNorm(byte[] book) {
        try (Workbook wb = open(book)) {
            // A book that has only the diary sheet has no norm, and this case returns empty rather
            // than failing.
            if (wb.getNumberOfSheets() < 2) return Optional.empty();
            Row row = wb.getSheetAt(1).getRow(0);
            Double norm = row == null ? null : number(row, 1);
            // A zero, negative or non-numeric value in B1, such as 0 or "n/a", gives empty.
            return norm != null && norm > 0 ? Optional.of(norm) : Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Workbook open(byte[] book) throws IOException {
        return new XSSFWorkbook(new ByteArrayInputStream(book));
    }

    private static byte[] write(Workbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    private static void text(Row row, int col, String value) {
        // A null value leaves the cell missing, so reading that column later returns null.
        if (value != null) row.createCell(col).setCellValue(value);
    }

    private static void number(Row row, int col, Double value) {
        // Rounds half up to one decimal, so 12.34 g is stored as 12.3 and 12.36 g as 12.4.
        if (value != null) row.createCell(col).setCellValue(Math.round(value * 10) / 10.0);
    }

    private static String text(Row row, int col) {
        Cell cell = row.getCell(col);
        if (cell == null) return null;
        // Every cell type is rendered as its displayed text, so numeric cells are read as text
        // here too; surrounding spaces are trimmed and blank text counts as missing.
        String value = new DataFormatter().formatCellValue(cell).trim();
        return value.isEmpty() ? null : value;
    }

    /** A numeric cell, or a text cell holding a number ("72,5" too). */
    private static Double number(Row row, int col) {
        Cell cell = row.getCell(col);
        if (cell == null) return null;
        // Numeric cells and formulas whose cached result is numeric are read directly; other
        // formulas and text cells go on to parsing.
        if (cell.getCellType() == CellType.NUMERIC
                || cell.getCellType() == CellType.FORMULA && cell.getCachedFormulaResultType() == CellType.NUMERIC) {
            return cell.getNumericCellValue();
        }
        String value = text(row, col);
        if (value == null) return null;
        try {
            // A decimal comma and plain spaces are normalized, so "72,5" gives 72.5 and "1 200"
            // gives 1200.0; any other unparseable text gives null.
            return Double.parseDouble(value.replace(',', '.').replace(" ", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
