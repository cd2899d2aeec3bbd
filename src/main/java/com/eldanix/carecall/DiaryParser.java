package com.eldanix.carecall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор надиктованной записи дневника по правилам и справочнику {@link FoodCatalog}, без ИИ.
 * Из фразы вытаскиваются вес, тренировки и блюда с приёмом пищи и количеством.
 * Количество понимается как число с единицей, числительное словом или, по умолчанию, порция справочника.
 */
public final class DiaryParser {

    public static final String SOURCE_CATALOG = "catalog";
    public static final String SOURCE_AI = "ai";    // записи от DiaryAiParser

    public enum Meal { BREAKFAST, LUNCH, DINNER, SNACK, DAY, WORKOUT, WEIGHT }

    /** Найденное блюдо с количеством — готовая строка дневника. */
    public record Item(Meal meal, FoodCatalog.Food food, String name, double grams, String source) {
        /**
         * Catalog values are per 100 g. At 250 kcal per 100 g, 150 g gives 375. Without a catalog
         * food every nutrient is 0.
         */
        public double kcal() { return food == null ? 0 : food.kcal() * grams / 100; }
        public double protein() { return food == null ? 0 : food.protein() * grams / 100; }
        public double fat() { return food == null ? 0 : food.fat() * grams / 100; }
        public double carbs() { return food == null ? 0 : food.carbs() * grams / 100; }
    }

    /**
     * kcalBurned is a flat 7 kcal per minute, so 45 minutes gives 315.
     */
    public record Activity(String name, int minutes, double kcalBurned) {}

    /** Итог разбора фразы: всё, что из неё удалось вытащить (пустые поля = про это не сказали). */
    public record Result(List<Item> items, Double weightKg, List<Activity> activities) {
        public boolean isEmpty() {
            return items.isEmpty() && weightKg == null && activities.isEmpty();
        }
    }

    // приём пищи: слово во фрагменте действует на этот фрагмент и последующие, пока не назовут другой
    private static final Map<Pattern, Meal> MEALS = Map.of(
            Pattern.compile("завтрак|утром|breakfast|desayun"), Meal.BREAKFAST,
            Pattern.compile("обед|дн[ёе]\\p{L}*|lunch|almuerz|almorc"), Meal.LUNCH,
            Pattern.compile("ужин|вечером|вечер|dinner|supper|(?<!\\p{L})cen[aoé]"), Meal.DINNER,
            Pattern.compile("перекус|snack|merienda|picote"), Meal.SNACK);

    // разделители фрагментов: знаки препинания и связки «и/а/потом/and/then/y/con/with…»
    private static final Pattern SPLIT = Pattern.compile(
            "[;!?]|(?<!\\d)[,.]|[,.](?!\\d)|\\s(?:и|а|потом|ещё|еще|and|then|plus|y|luego|con|с|со|with)\\s");

    // вес: ключевое слово, затем ближайшее число из 2–3 цифр с необязательной дробной частью
    private static final Pattern WEIGHT = Pattern.compile(
            "(?<!\\p{L})(?:вес|весом|вешу|взвесил\\p{L}*|weigh\\p{L}*|peso|pesé|pese|me peso)(?!\\p{L})\\D{0,12}?(\\d{2,3}(?:[.,]\\d{1,2})?)");

    // тренировка: вид активности, затем число минут или часов
    private static final Pattern WORKOUT = Pattern.compile(
            "(бег\\w*|пробеж\\w*|трениров\\w*|зал\\w*|ходил\\w*|прогул\\w*|плава\\w*|йог(?!урт)\\w*|"
            + "ran|run\\w*|jog\\w*|workout|gym|walk\\w*|swim\\w*|yoga|"
            + "corr\\w*|entren\\w*|gimnasio|camin\\w*|nad\\w*)\\D{0,20}?(\\d{1,3})"
            + "\\s*(мин\\w*|час\\w*|min\\w*|hour\\w*|hora\\w*|h(?!\\p{L}))");

    // количество цифрами: число и необязательная единица
    private static final Pattern AMOUNT = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?)\\s*(кг|kg|г(?!\\p{L})|гр\\w*|грам\\w*|g(?!\\p{L})|gr(?!\\p{L})|gram\\w*|"
            + "мл|ml|л(?!\\p{L})|l(?!\\p{L})|литр\\w*|lit\\w*|"
            + "шт\\w*|pcs|piece\\w*|pieza\\w*|стакан\\w*|glass\\w*|vaso\\w*|чашк\\w*|cup\\w*|taza\\w*|"
            + "тарел\\w*|bowl\\w*|plate\\w*|plato\\w*|ложк\\w*|spoon\\w*|cuchar\\w*|"
            + "кус\\w*|slice\\w*|trozo\\w*|rebanad\\w*)?");

    private static final Map<String, Double> NUMBER_WORDS = Map.ofEntries(
            Map.entry("пол", 0.5), Map.entry("половин", 0.5), Map.entry("полтор", 1.5),
            Map.entry("один", 1.0), Map.entry("одн", 1.0), Map.entry("два", 2.0), Map.entry("две", 2.0),
            Map.entry("три", 3.0), Map.entry("четыр", 4.0), Map.entry("пять", 5.0),
            Map.entry("half", 0.5), Map.entry("one", 1.0), Map.entry("two", 2.0), Map.entry("three", 3.0),
            Map.entry("four", 4.0), Map.entry("five", 5.0),
            // испанские: «medio/media», «dos», «tres»…
            Map.entry("medi", 0.5), Map.entry("dos", 2.0), Map.entry("tres", 3.0),
            Map.entry("cuatro", 4.0), Map.entry("cinco", 5.0));

    private final FoodCatalog catalog;

    public DiaryParser(FoodCatalog catalog) {
        this.catalog = catalog;
    }

    public Result parse(String speech) {
        if (speech == null || speech.isBlank()) {
            return new Result(List.of(), null, List.of());
        }
        // The patterns are lowercase and use е, so they only match normalized text.
        String text = FoodCatalog.normalize(speech);

        // вес и тренировки вырезаем из фразы, чтобы их числа не ушли в количество еды
        Double weight = null;
        // Only the first weight phrase is read. It is cut out even when the value falls outside
        // 25–350, so its number never becomes a food amount. The " , " keeps the text on either
        // side in separate fragments.
        Matcher w = WEIGHT.matcher(text);
        if (w.find()) {
            double value = Double.parseDouble(w.group(1).replace(',', '.'));
            if (value >= 25 && value <= 350) {
                weight = value;
            }
            text = text.substring(0, w.start()) + " , " + text.substring(w.end());
        }

        List<Activity> activities = new ArrayList<>();
        Matcher a = WORKOUT.matcher(text);
        StringBuilder rest = new StringBuilder();
        int last = 0;
        while (a.find()) {
            int minutes = Integer.parseInt(a.group(2));
            // Hours become minutes: "1 час" gives 60. The 600 cap applies after conversion, so "12
            // hours" gives 600.
            if (a.group(3).matches("(?:час|hour|hora|h).*")) {
                minutes *= 60;
            }
            minutes = Math.min(minutes, 600);
            activities.add(new Activity(a.group(1), minutes,
                    Math.round(minutes * 7.0)));
            rest.append(text, last, a.start()).append(" , ");
            last = a.end();
        }
        rest.append(text.substring(last));
        text = rest.toString();

        List<Item> items = new ArrayList<>();
        Meal meal = Meal.DAY;
        // The padding lets a connective at the very start or end, which needs whitespace on both
        // sides, still split.
        for (String fragment : SPLIT.split(" " + text + " ")) {
            fragment = fragment.trim();
            if (fragment.isEmpty()) {
                continue;
            }
            // A named meal carries over to later fragments until another is named. Text before any
            // meal word counts as DAY.
            Meal named = mealOf(fragment);
            if (named != null) {
                meal = named;
            }
            // Only the longest-stem food in a fragment is taken. A fragment with no catalog food
            // adds nothing, but its meal word still applies.
            Optional<FoodCatalog.Match> match = catalog.find(fragment);
            if (match.isEmpty()) {
                continue;
            }
            FoodCatalog.Food food = match.get().food();
            // The stored name is the catalog key, not the spoken words.
            items.add(new Item(meal, food, food.key(), grams(fragment, food), SOURCE_CATALOG));
        }
        return new Result(List.copyOf(items), weight, List.copyOf(activities));
    }

    static Meal mealOf(String fragment) {
        // Map.of has no fixed iteration order, so a fragment naming two meals may get either one.
        for (Map.Entry<Pattern, Meal> e : MEALS.entrySet()) {
            if (e.getKey().matcher(fragment).find()) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Количество еды во фрагменте: число+единица цифрами, иначе числительное словом, иначе — порция справочника. */
    static double grams(String fragment, FoodCatalog.Food food) {
        // Only the first number in the fragment is used.
        Matcher m = AMOUNT.matcher(fragment);
        if (m.find()) {
            double n = Double.parseDouble(m.group(1).replace(',', '.'));
            String unit = m.group(2) == null ? "" : m.group(2);
            if (unit.startsWith("кг") || unit.equals("kg")) return clamp(n * 1000);
            // "лож" is excluded here so spoons reach the spoon rule. For example, 0,5 л gives 500
            // g.
            if ((unit.startsWith("л") && !unit.startsWith("лож")) || unit.startsWith("lit") || unit.equals("l")) return clamp(n * 1000);
            if (unit.startsWith("г") || (unit.startsWith("g") && !unit.startsWith("glass")) || unit.startsWith("мл") || unit.equals("ml")) {
                return clamp(n);
            }
            // Glasses and cups count as 250 g each, so "2 стакана" gives 500. Spoons count as 15
            // g, so 3 gives 45.
            if (unit.startsWith("стакан") || unit.startsWith("glass") || unit.startsWith("vaso")) return clamp(n * 250);
            if (unit.startsWith("чашк") || unit.startsWith("cup") || unit.startsWith("taza")) return clamp(n * 250);
            if (unit.startsWith("лож") || unit.startsWith("spoon") || unit.startsWith("cuchar")) return clamp(n * 15);
            // штуки и прочие единицы: небольшое число — порции справочника
            if (n <= 20) return clamp(n * food.portionGrams());
            return clamp(n); // большое число без известной единицы — граммы
        }
        for (String word : fragment.split("\\s+")) {
            for (Map.Entry<String, Double> e : NUMBER_WORDS.entrySet()) {
                // короткие числительные — только целым словом или с окончанием «у»
                boolean shortKey = e.getKey().length() <= 3;
                // Keys of three letters or fewer must be the whole word or end in "у", as in
                // "одну" or "полу". Longer keys match any word that begins with them.
                if (shortKey ? (word.equals(e.getKey()) || word.startsWith(e.getKey() + "у"))
                             : word.startsWith(e.getKey())) {
                    return clamp(e.getValue() * food.portionGrams());
                }
            }
        }
        // With no amount, one catalog portion is used unclamped.
        return food.portionGrams();
    }

    /** Граммы держим в пределах 1–3000. */
    private static double clamp(double grams) {
        // For example, "0 г" gives 1 and "5 кг" gives 3000.
        return Math.max(1, Math.min(grams, 3000));
    }
}
