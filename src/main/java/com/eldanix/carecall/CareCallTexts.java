/*
 * Turns parsed meal kinds into the diary's localized meal labels and recognises the weight label
 * in any of the three languages.
 */
package com.eldanix.carecall;

import java.util.Locale;

public final class CareCallTexts {
    private CareCallTexts() {}

    /**
     * The language is normalized by DiaryBook.lang first; "en" and "es" get their own labels,
     * anything else gets Russian, and kinds without a case fall to the whole-day label.
     */
    public static String meal(String lang, DiaryParser.Meal meal) {
        return switch (DiaryBook.lang(lang)) {
            case "en" -> switch (meal) {
                case BREAKFAST -> "Breakfast"; case LUNCH -> "Lunch"; case DINNER -> "Dinner";
                case SNACK -> "Snack"; case WORKOUT -> "Workout"; case WEIGHT -> "Weight"; default -> "Day";
            };
            case "es" -> switch (meal) {
                case BREAKFAST -> "Desayuno"; case LUNCH -> "Almuerzo"; case DINNER -> "Cena";
                case SNACK -> "Merienda"; case WORKOUT -> "Entrenamiento"; case WEIGHT -> "Peso"; default -> "Día";
            };
            default -> switch (meal) {
                case BREAKFAST -> "Завтрак"; case LUNCH -> "Обед"; case DINNER -> "Ужин";
                case SNACK -> "Перекус"; case WORKOUT -> "Тренировка"; case WEIGHT -> "Вес"; default -> "За день";
            };
        };
    }

    /**
     * Trims and lowercases the value, so " Peso " or "ВЕС" match the labels that meal produces for
     * WEIGHT.
     */
    public static boolean isWeightMeal(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("вес") || v.equals("weight") || v.equals("peso");
    }
}
