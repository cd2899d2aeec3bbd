/*
 * Loads a tab-separated food table from the classpath into immutable Food records and finds foods
 * inside free text. The constructor turns every Russian, English and Spanish name into a
 * normalized stem and sorts all stems longest first. find normalizes and space-pads a fragment,
 * then returns the first stem that starts at a word boundary and ends with an allowed tail. As a
 * result, a longer name wins over a shorter one contained in it. normalize is shared with the
 * phrase parser, so catalog names and spoken text compare in the same form.
 */
package com.eldanix.carecall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Справочник еды: КБЖУ на 100 г, порция в граммах и названия на русском, английском и испанском.
 *
 * Поиск по тексту — по стемам с границей слова слева и допустимым окончанием справа.
 * Длинные стемы проверяются первыми.
 */
public final class FoodCatalog {

    public record Food(String key,
                       double kcal, double protein, double fat, double carbs,
                       int portionGrams,
                       List<String> ru, List<String> en, List<String> es) {

        /** Имя для произнесения/отчёта на языке пользователя. */
        public String displayName(String lang) {
            // Any language code other than "en" or "es" falls back to the Russian names. If the
            // chosen list is empty, the key is returned instead.
            List<String> names = switch (lang) {
                case "en" -> en;
                case "es" -> es;
                default -> ru;
            };
            return names.isEmpty() ? key : names.get(0);
        }
    }

    private record Stem(String stem, Food food) {}

    private final List<Food> foods;
    private final List<Stem> stems; // длинные стемы — раньше коротких

    private FoodCatalog(List<Food> foods) {
        this.foods = List.copyOf(foods);
        List<Stem> all = new ArrayList<>();
        for (Food food : foods) {
            for (List<String> names : List.of(food.ru(), food.en(), food.es())) {
                for (String name : names) {
                    all.add(new Stem(normalize(name), food));
                }
            }
        }
        // The sort is by descending length and is stable, so stems of equal length keep file
        // order. For example, "green tea" (9 characters) is tried before "tea" (3).
        all.sort(Comparator.comparingInt((Stem s) -> s.stem().length()).reversed());
        this.stems = List.copyOf(all);
    }

    /** Загрузка справочника из classpath (carecall/foods.tsv). */
    public static FoodCatalog load() {
        // A missing resource raises IllegalStateException, which the IOException catch does not
        // wrap.
        try (InputStream in = FoodCatalog.class.getResourceAsStream("/carecall/foods.tsv")) {
            if (in == null) {
                throw new IllegalStateException("carecall/foods.tsv missing");
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static FoodCatalog parse(String tsv) {
        List<Food> foods = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(tsv))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] c = line.split("\t");
                // Columns are key, kcal, protein, fat, carbs, portion grams, then the ru, en and
                // es names. Rows with fewer than 9 tab fields are skipped silently, but a
                // non-numeric value throws NumberFormatException.
                if (c.length < 9) {
                    continue;
                }
                foods.add(new Food(c[0].trim(),
                        Double.parseDouble(c[1]), Double.parseDouble(c[2]),
                        Double.parseDouble(c[3]), Double.parseDouble(c[4]),
                        Integer.parseInt(c[5].trim()),
                        split(c[6]), split(c[7]), split(c[8])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new FoodCatalog(foods);
    }

    private static List<String> split(String names) {
        List<String> out = new ArrayList<>();
        // Names are separated by "|"; blank names are dropped and the rest are trimmed.
        for (String n : names.split("\\|")) {
            if (!n.isBlank()) {
                out.add(n.trim());
            }
        }
        return out;
    }

    public List<Food> all() {
        return foods;
    }

    public Optional<Food> byKey(String key) {
        return foods.stream().filter(f -> f.key().equals(key)).findFirst();
    }

    /** Блюдо по самому длинному совпавшему стему во фрагменте + позиция стема в тексте. */
    public Optional<Match> find(String fragment) {
        // Padding with spaces gives every word a boundary on both sides. The loop returns the
        // first stem in length order, not the earliest position in the text.
        String text = " " + normalize(fragment) + " ";
        for (Stem s : stems) {
            int at = indexOfStem(text, s.stem());
            if (at >= 0) {
                return Optional.of(new Match(s.food(), at, s.stem()));
            }
        }
        return Optional.empty();
    }

    public record Match(Food food, int position, String stem) {}

    /**
     * Граница слова слева; справа для кириллицы — любой хвост у стема от 4 букв, иначе до 3 букв,
     * для остальных — без хвоста или окончание «s»/«es».
     */
    private static int indexOfStem(String text, String stem) {
        // A stem counts as Cyrillic if any one of its characters is in the Cyrillic block, and
        // that choice picks the ending rule below.
        boolean cyrillic = stem.chars().anyMatch(ch -> Character.UnicodeBlock.of(ch) == CYR);
        int from = 0;
        while (true) {
            int at = text.indexOf(stem, from);
            if (at < 0) {
                return -1;
            }
            // The search resumes one character later, so a rejected hit does not hide a valid
            // occurrence further on.
            from = at + 1;
            if (at > 0 && Character.isLetter(text.charAt(at - 1))) {
                continue;
            }
            int end = at + stem.length();
            int tail = 0;
            while (end + tail < text.length() && Character.isLetter(text.charAt(end + tail))) {
                tail++;
            }
            String ending = text.substring(end, end + tail);
            // A Cyrillic stem of 4 or more letters accepts any tail, and a shorter one accepts at
            // most 3 extra letters. Other stems accept no tail, "s" or "es", so "apple" matches
            // "apples" but not "applesauce".
            boolean ok = cyrillic ? (stem.length() >= 4 || tail <= 3)
                                  : (tail == 0 || ending.equals("s") || ending.equals("es"));
            if (ok) {
                return at;
            }
        }
    }

    private static final Character.UnicodeBlock CYR = Character.UnicodeBlock.CYRILLIC;

    /** Нижний регистр, ё→е, единый пробел — общий для каталога и парсера фразы. */
    static String normalize(String s) {
        // The string is lower-cased with the ROOT locale, "ё" becomes "е", and whitespace runs
        // collapse to one space before trimming.
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("\\s+", " ").trim();
    }
}
