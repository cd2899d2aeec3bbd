/*
 * Builds a one-day nutrition summary straight from the spreadsheet diary linked to the user's card
 * state, preferring the "mama" card and falling back to "your-day-food". get loads the file bytes
 * and, for entries on the requested date, sums kcal per meal label and protein. It reads the
 * calorie norm and the weights of the last seven days, and adds two localized lines comparing the
 * day with the norm and a protein reference. A missing state or file content becomes a 404
 * Refusal.
 */
package com.eldanix.carecall;

import com.eldanix.cards.CardAnalytics;
import com.eldanix.cards.CardTexts;
import com.eldanix.cards.UserCardState;
import com.eldanix.cards.UserCardStateId;
import com.eldanix.cards.UserCardStateRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.AttachmentService;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/** Сводка дня строится только из файла дневника карточки. */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class DaySummaryService {

    public record MealKcal(String meal, double kcal) {}
    public record WeightPoint(String date, double kg) {}
    /**
     * kcalNorm is 2000 when the diary holds none; weight7 covers the requested date and the six
     * days before it.
     */
    public record Summary(List<MealKcal> kcalByMeal, double kcalDay, double kcalNorm,
                          List<WeightPoint> weight7, List<String> lines, UUID fileId) {}

    private final UserCardStateRepository states;
    private final AttachmentService attachments;
    private final UserRepository users;
    @Autowired(required = false) private CardAnalytics analytics;

    public DaySummaryService(UserCardStateRepository states, AttachmentService attachments, UserRepository users) {
        this.states = states; this.attachments = attachments; this.users = users;
    }

    public Summary get(UUID userId, LocalDate date) throws IOException {
        // A card state without a bundle file counts as absent, so the "your-day-food" card is
        // tried next.
        UserCardState state = states.findById(new UserCardStateId(userId, "mama"))
                .filter(s -> s.getBundleFileId() != null)
                .or(() -> states.findById(new UserCardStateId(userId, "your-day-food")).filter(s -> s.getBundleFileId() != null))
                .orElseThrow(() -> notReady(userId));
        UUID fileId = state.getBundleFileId();
        byte[] bytes = attachments.loadAttachmentContent(fileId).orElseThrow(() -> notReady(userId));
        // LinkedHashMap keeps meal labels in the order they first appear in the diary.
        Map<String, Double> meals = new LinkedHashMap<>(); double protein = 0;
        for (DiaryBook.Entry entry : DiaryBook.readEntries(bytes)) {
            // Entry dates are compared as text with the ISO form of the date, so only rows written
            // as yyyy-MM-dd match.
            if (!date.toString().equals(entry.date())) continue;
            // Missing meal labels are grouped as "Day" and missing kcal count as 0; rows Lunch
            // 400, Lunch 250 and an unlabeled 100 give Lunch=650, Day=100 and a total of 750.
            meals.merge(entry.meal() == null ? "Day" : entry.meal(), value(entry.kcal()), Double::sum);
            protein += value(entry.protein());
        }
        double total = meals.values().stream().mapToDouble(Double::doubleValue).sum();
        double norm = DiaryBook.readCalorieNorm(bytes).orElse(2000.0);
        // The language falls back to "ru" when the user is not found.
        String lang = users.findById(userId).map(user -> user.getLang()).orElse("ru");
        List<WeightPoint> weight = DiaryBook.readWeights(bytes).stream()
                .filter(w -> withinWeek(w.date(), date)).map(w -> new WeightPoint(w.date(), w.kg())).toList();
        Summary summary = new Summary(meals.entrySet().stream().map(e -> new MealKcal(e.getKey(), e.getValue())).toList(),
                total, norm, weight, rules(lang, total, norm, protein), fileId);
        if (analytics != null) analytics.record(userId, "day_summary_opened", Map.of("date", date.toString(), "kcal", total));
        return summary;
    }
    /**
     * Inclusive seven-day window ending on date: for date D, D minus 6 is kept and D minus 7 is
     * not; null or non-ISO text gives false.
     */
    static boolean withinWeek(String value, LocalDate date) {
        try {
            LocalDate day = LocalDate.parse(value == null ? "" : value.trim());
            return !day.isBefore(date.minusDays(6)) && !day.isAfter(date);
        } catch (DateTimeParseException notIso) { return false; }
    }

    /**
     * Used both for a missing card state and for missing file content, so the client sees one code
     * for both.
     */
    private CareCallService.Refusal notReady(UUID userId) {
        String lang = users.findById(userId).map(user -> user.getLang()).orElse("ru");
        return new CareCallService.Refusal(HttpStatus.NOT_FOUND, "diary_missing",
                CardTexts.get(lang, "day.empty.line1"));
    }
    private static double value(Double value) { return value == null ? 0 : value; }

    /**
     * The kcal gap is rounded and signed: 1850.6 against 2000 gives -149, and an exact match gives
     * +0. Protein under 60 gives the below-reference line. Language prefixes en and es pick
     * English or Spanish; anything else, null included, gets Russian.
     */
    static List<String> rules(String lang, double kcal, double norm, double protein) {
        long delta = Math.round(kcal - norm);
        if (lang != null && lang.startsWith("en")) return List.of((delta >= 0 ? "+" : "") + delta + " kcal vs target",
                protein < 60 ? "Protein is below the reference target" : "Protein target reached");
        if (lang != null && lang.startsWith("es")) return List.of((delta >= 0 ? "+" : "") + delta + " kcal respecto al objetivo",
                protein < 60 ? "Proteína por debajo de la referencia" : "Objetivo de proteína alcanzado");
        return List.of((delta >= 0 ? "+" : "") + delta + " ккал к ориентиру",
                protein < 60 ? "Белка меньше ориентира" : "Ориентир по белку достигнут");
    }
}
