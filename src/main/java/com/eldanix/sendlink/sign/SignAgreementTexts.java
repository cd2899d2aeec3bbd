/*
 * Supplies the agreement sentence a signer confirms, and its version labels, keyed by a normalized
 * language code. Callers pass a raw language value to text or textNoEmail, and both run it through
 * normalize, which reduces it to one of the seven keys of TEXTS or to en. text serves the Russian
 * entry of TEXTS only after startup code has set the shared russianNode flag to true; otherwise it
 * returns the shorter RU_WORLD sentence. The no-email texts ignore that flag.
 */
package com.eldanix.sendlink.sign;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The express-agreement sentence the signer confirms, per UI language.
 */
public final class SignAgreementTexts {

    /**
     * Version label for the TEXTS set; the NO_EMAIL set is labelled separately by
     * VERSION_NO_EMAIL.
     */
    public static final String VERSION = "2026-10-25";

    /** Supported Accept-Language families; anything else falls back to {@code en}. */
    public static final List<String> LANGS =
            List.of("en", "ru", "ja", "de", "es", "id", "pt");

    /**
     * Holds the same seven keys as LANGS and NO_EMAIL, so every code normalize returns has an
     * entry and text never yields null. normalize tests membership against this map, not against
     * LANGS.
     */
    private static final Map<String, String> TEXTS = Map.of(
            "en", "By signing, I agree to sign this document electronically and to use electronic records; my typed name and the one-time code sent to my email identify me as the signer.",
            "ru", "Подписывая, я соглашаюсь подписать документ простой электронной подписью: введённое имя и код, отправленный на мою почту, подтверждают, что документ подписал я (простая ЭП по соглашению сторон, ст. 6 и 9 Федерального закона от 06.04.2011 № 63-ФЗ «Об электронной подписи»).",
            "de", "Mit dem Unterschreiben stimme ich zu, dieses Dokument elektronisch zu unterzeichnen (einfache elektronische Signatur im Sinne der eIDAS-Verordnung (EU) Nr. 910/2014); mein eingegebener Name und der an meine E-Mail gesendete Einmalcode weisen mich als Unterzeichner aus.",
            "es", "Al firmar, acepto firmar este documento electrónicamente (firma electrónica simple conforme al Reglamento eIDAS (UE) n.º 910/2014); mi nombre escrito y el código de un solo uso enviado a mi correo me identifican como firmante.",
            "ja", "署名することにより、本書類に電子署名すること、ならびに入力した氏名とメールに送信されたワンタイムコードによって私が署名者として確認されることに同意します。",
            "id", "Dengan menandatangani, saya setuju menandatangani dokumen ini secara elektronik dan menggunakan rekaman elektronik; nama yang saya ketik dan kode sekali pakai yang dikirim ke email saya mengidentifikasi saya sebagai penanda tangan.",
            "pt", "Ao assinar, concordo em assinar este documento eletronicamente e em usar registros eletrônicos; o nome que digitei e o código de uso único enviado ao meu e-mail me identificam como signatário.");

    private SignAgreementTexts() {}

    /**
     * Whether the Russian 63-FZ text may be served (only on a node with layers.region=RU).
     * Set once by {@link SignAgreementNodeConfig} at startup.
     */
    private static volatile boolean russianNode = false;

    /**
     * Called by startup configuration and read on request threads; the field is volatile so
     * readers see the new value. Until this runs the flag is false, and Russian callers get
     * RU_WORLD.
     */
    public static void russianNode(boolean value) {
        russianNode = value;
    }

    /**
     * Russian sentence without the statute reference, returned by text for ru whenever russianNode
     * is false.
     */
    private static final String RU_WORLD =
            "Подписывая, я соглашаюсь подписать документ электронно: введённое имя и код, отправленный на мою почту, подтверждают, что документ подписал я.";

    /**
     * Agreement shown when the signer's e-mail was not verified; no 63-FZ reference.
     */
    public static final String VERSION_NO_EMAIL = "2026-10-24-no-email";

    /**
     * Same key set as TEXTS; its Russian entry is returned whatever russianNode holds.
     */
    private static final Map<String, String> NO_EMAIL = Map.of(
            "en", "By signing, I agree to sign this document electronically and to use electronic records; my typed name identifies me as the signer. My email was not verified.",
            "ru", "Подписывая, я соглашаюсь подписать документ электронной подписью; подписанта обозначает введённое мной имя. Почта не подтверждалась.",
            "de", "Mit dem Unterschreiben stimme ich zu, dieses Dokument elektronisch zu unterzeichnen; mein eingegebener Name weist mich als Unterzeichner aus. Meine E-Mail wurde nicht bestätigt.",
            "es", "Al firmar, acepto firmar este documento electrónicamente; mi nombre escrito me identifica como firmante. Mi correo no fue verificado.",
            "ja", "署名することにより、本書類に電子署名すること、ならびに入力した氏名によって私が署名者として表示されることに同意します。メールアドレスは確認されていません。",
            "id", "Dengan menandatangani, saya setuju menandatangani dokumen ini secara elektronik; nama yang saya ketik mengidentifikasi saya sebagai penanda tangan. Email saya tidak diverifikasi.",
            "pt", "Ao assinar, concordo em assinar este documento eletronicamente; o nome que digitei me identifica como signatário. Meu e-mail não foi verificado.");

    /** Agreement for an unverified e-mail (English fallback). */
    public static String textNoEmail(String lang) {
        return NO_EMAIL.get(normalize(lang));
    }

    /** Maps a raw Accept-Language / UI-language value to a supported code (en fallback). */
    public static String normalize(String lang) {
        if (lang == null || lang.isBlank()) return "en";
        // Ignores case and accepts both separators, so "pt_BR" becomes "pt-br".
        String l = lang.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        int dash = l.indexOf('-');
        // Keeps only the primary subtag, so "de-DE,de;q=0.9" is cut at its first dash to "de". A
        // value with no dash, such as "de;q=0.9", is kept whole and falls back to en, and a
        // leading dash at index 0 is not cut.
        if (dash > 0) l = l.substring(0, dash);
        // An unsupported primary such as "fr" maps to en.
        return TEXTS.containsKey(l) ? l : "en";
    }

    /** The normative sentence for this language (English fallback). */
    public static String text(String lang) {
        String l = normalize(lang);
        if ("ru".equals(l) && !russianNode) return RU_WORLD; // generic Russian text off the RU node
        return TEXTS.get(l);
    }
}
