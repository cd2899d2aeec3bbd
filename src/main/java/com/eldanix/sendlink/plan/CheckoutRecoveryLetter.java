package com.eldanix.sendlink.plan;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * The checkout-recovery letter: a service mail that names the product and links back
 * to the checkout. Texts are loaded from the classpath resource
 * {@code /sendlink/checkout-recovery-letter.json}, keyed by language and then by text key.
 */
public final class CheckoutRecoveryLetter {

    public static final String LETTER = "checkout-recovery";
    public static final String FROM = "email-checkout-recovery";

    private CheckoutRecoveryLetter() {
    }

    /**
     * Loaded once when the class initializes. A missing or unreadable resource throws from the
     * static initializer, so the first use of any member of this class fails with
     * ExceptionInInitializerError.
     */
    static final Map<String, Map<String, String>> TEXTS = load();

    private static Map<String, Map<String, String>> load() {
        try (InputStream in = CheckoutRecoveryLetter.class
                .getResourceAsStream("/sendlink/checkout-recovery-letter.json")) {
            if (in == null) {
                throw new IllegalStateException("sendlink/checkout-recovery-letter.json is missing");
            }
            return new ObjectMapper().readValue(in, new TypeReference<Map<String, Map<String, String>>>() {
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The known language closest to the raw locale; anything else reads in English. */
    public static String language(String raw) {
        String code = ReminderTexts.lang(raw);
        // Languages absent from the resource read in English, so text() is always given a language
        // that exists or "en".
        return TEXTS.containsKey(code) ? code : "en";
    }

    static String text(String lang, String key) {
        // The fallback to English is per language, not per key: a key missing from a known
        // language throws.
        String v = TEXTS.getOrDefault(lang, TEXTS.get("en")).get(key);
        if (v == null) {
            throw new IllegalStateException("CHECKOUT_RECOVERY_TEXT " + lang + " " + key);
        }
        return v;
    }

    /** The product's display name: "plus" is Layers Plus, anything else Layers Pro. */
    static String productName(String product) {
        return "plus".equals(product) ? "Layers Plus" : "Layers Pro";
    }

    public static ReminderTexts.Letter letter(String product, String url, String lang,
                                              SendLinkMail.Brand brand) {
        String code = language(lang);
        String name = productName(product);
        var m = ReminderTexts.MailBuilder.loop(code, LETTER, brand).service()
                .subject(ReminderTexts.Subject.of(String.format(text(code, "subject"), name)))
                .heading(text(code, "heading"));
        // "subject" and "body" are format strings that take the product name as their single
        // argument.
        m.p(String.format(text(code, "body"), name));
        m.p(text(code, "keep"));
        m.button(text(code, "button"), url);
        m.small(text(code, "hint"));
        // A null brand still names the default brand in the "why" line. The builder itself gets
        // the raw brand.
        SendLinkMail.Brand b = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
        return m.why(String.format(text(code, "why"), b.name())).letter();
    }
}
