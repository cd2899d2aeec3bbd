package com.eldanix.username;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Чистые правила имени — без единого обращения к базе, Spring и Hibernate, поэтому их можно
 * проверять без инфраструктуры.
 */
public final class UsernameRules {

    /** Допустимая длина нормализованного имени. */
    public static final int MIN_LENGTH = 5;
    /**
     * Checked on the normalized form. The stored column allows 64, so this rule, not the column,
     * is the real limit.
     */
    public static final int MAX_LENGTH = 32;

    /**
     * Единственный алфавит: латиница нижнего регистра, цифры, подчёркивание; на краях — только
     * буква или цифра.
     */
    public static final String PATTERN_SOURCE = "^[a-z0-9](?:[a-z0-9_]*[a-z0-9])?$";
    /**
     * Earlier checks in validate already reject what this pattern rejects, each with a more
     * specific code; this one is a final catch-all.
     */
    private static final Pattern SHAPE = Pattern.compile(PATTERN_SOURCE);

    private static final Pattern DOUBLE_UNDERSCORE = Pattern.compile("__");
    private static final Pattern ALLOWED_CHARS = Pattern.compile("^[a-z0-9_]+$");

    private UsernameRules() {
    }

    /**
     * Каноническая форма для хранения и сравнения.
     *
     * <ol>
     *   <li>trim: невидимый пробел в конце — самая тихая причина «ввёл правильно, не нашлось».</li>
     *   <li>NFKC: приводит полноширинные символы и лигатуры к обычным. NFKC НЕ сводит похожие
     *       символы разных алфавитов — кириллическая «а» и латинская «a» остаются разными; их
     *       отсекает только запрет символов вне [a-z0-9_] при проверке.</li>
     *   <li>Все ведущие {@code @} срезаются: «@@ann» превращается в «ann».</li>
     *   <li>Нижний регистр — в самом конце, после нормализации.</li>
     * </ol>
     */
    public static String normalize(String raw) {
        // Absent input becomes "", so validate reports it as too short instead of failing on null.
        if (raw == null) {
            return "";
        }
        // trim runs before NFKC, so it only cuts characters up to U+0020. A space that NFKC
        // produces from a wide space stays in and is rejected later by the character check.
        String s = Normalizer.normalize(raw.trim(), Normalizer.Form.NFKC);
        // Strips every leading @: "@@ann" becomes "ann", and "@" alone becomes "".
        while (s.startsWith("@")) {
            s = s.substring(1);
        }
        // Locale.ROOT keeps 'I' mapping to 'i' under any default locale.
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Код для детектора похожих имён. Склеивает {@code l}→{@code 1} и {@code o}→{@code 0}: эти пары
     * на глаз легко спутать. Два имени с одинаковым кодом считаются одним именем на глаз.
     *
     * <p>Возвращает только код для сравнения, в отображении он не используется.
     */
    public static String collapse(String normalized) {
        if (normalized == null) {
            return "";
        }
        // Mapping goes one way only: "ivanl" and "ivan1" both give "ivan1". Input must already be
        // lower-case, or 'L' and 'O' slip through.
        StringBuilder out = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            out.append(switch (c) {
                case 'l' -> '1';
                case 'o' -> '0';
                default -> c;
            });
        }
        return out.toString();
    }

    /**
     * Проверяет уже нормализованное имя по всем правилам. Выбрасывает {@link UsernameException} с
     * точной причиной — фронт на неё реагирует осмысленно, а не общим «неверно».
     *
     * <p>Список зарезервированных имён подаётся снаружи ({@code reserved}, уже нормализованный): так
     * класс остаётся чистым.
     */
    public static void validate(String normalized, Set<String> reserved) {
        // Order decides which code the user sees. Characters are checked before length, so a short
        // name with a Cyrillic letter reports BAD_CHARS, not TOO_SHORT.
        if (normalized == null || normalized.isEmpty()) {
            throw new UsernameException(UsernameErrorCode.USERNAME_TOO_SHORT, "имя не задано")
                .with("minLength", MIN_LENGTH);
        }
        if (!ALLOWED_CHARS.matcher(normalized).matches()) {
            throw new UsernameException(UsernameErrorCode.USERNAME_BAD_CHARS,
                "допустимы только a-z, 0-9 и подчёркивание").with("pattern", PATTERN_SOURCE);
        }
        // After the character check everything is ASCII, so the char count equals the visible
        // length.
        if (normalized.length() < MIN_LENGTH) {
            throw new UsernameException(UsernameErrorCode.USERNAME_TOO_SHORT, "имя короче допустимого")
                .with("minLength", MIN_LENGTH);
        }
        if (normalized.length() > MAX_LENGTH) {
            throw new UsernameException(UsernameErrorCode.USERNAME_TOO_LONG, "имя длиннее допустимого")
                .with("maxLength", MAX_LENGTH);
        }
        // Edges are checked before doubles, so "_ab__c" reports EDGE_UNDERSCORE.
        if (normalized.charAt(0) == '_' || normalized.charAt(normalized.length() - 1) == '_') {
            throw new UsernameException(UsernameErrorCode.USERNAME_EDGE_UNDERSCORE,
                "подчёркивание не может стоять в начале или в конце");
        }
        if (DOUBLE_UNDERSCORE.matcher(normalized).find()) {
            throw new UsernameException(UsernameErrorCode.USERNAME_DOUBLE_UNDERSCORE,
                "два подчёркивания подряд недопустимы");
        }
        if (!SHAPE.matcher(normalized).matches()) {
            throw new UsernameException(UsernameErrorCode.USERNAME_BAD_CHARS, "имя не той формы")
                .with("pattern", PATTERN_SOURCE);
        }
        // Exact match only, so reserved entries must already be normalized. A null set means
        // nothing is reserved.
        if (reserved != null && reserved.contains(normalized)) {
            throw new UsernameException(UsernameErrorCode.USERNAME_RESERVED, "это имя занято системой");
        }
    }
}
