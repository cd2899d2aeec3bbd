package com.eldanix.loopmail;

import com.eldanix.config.ExternalConfig;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Binding of the Loop mail loop to the host backend: app base URL, mail brand, language and
 * the ledger payload of a composed letter.
 */
@Component
public class LoopMailNode {

    private final ExternalConfig config;
    /**
     * Stays null when no Brand bean is present.
     */
    private SendLinkMail.Brand mailBrand;

    public LoopMailNode(ExternalConfig config) {
        this.config = config;
    }

    /** Optional outbound letter brand; absent ⇒ {@link #brand} falls back to configured name. */
    @Autowired(required = false)
    void setMailBrand(SendLinkMail.Brand mailBrand) {
        this.mailBrand = mailBrand;
    }

    /** The public app origin the engine builds every link from, without trailing slashes. */
    public String appBase() {
        String base = config == null ? null : config.getResolvedFrontendAppUrl();
        if (base == null || base.isBlank()) return null;
        return base.trim().replaceAll("/+$", "");
    }

    public SendLinkMail.Brand brand(String appBase) {
        if (mailBrand != null) {
            // Keeps the injected name and logo but always uses the caller's app base.
            return new SendLinkMail.Brand(mailBrand.name(), mailBrand.logoUrl(), appBase);
        }
        String name = config == null ? null : config.getFrontendAppName();
        return new SendLinkMail.Brand(
                (name == null || name.isBlank()) ? "Layers" : name.trim(),
                appBase + "/apple-touch-icon-180x180.png",
                appBase);
    }

    /** An explicit per-user language wins; otherwise the instance fallback (Mail Language). */
    public String language(User user) {
        String lang = user == null ? null : user.getLang();
        // May still return null when neither the user nor the instance sets a language.
        if (lang == null || lang.isBlank()) lang = config == null ? null : config.getEmailLanguage();
        return lang;
    }

    /** The ledger payload, in a fixed key order. */
    public static Map<String, String> payload(ReminderTexts.Letter letter, String kind) {
        // Insertion order is the output order; optional keys are omitted when null rather than
        // stored as null.
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("subject", letter.subject());
        payload.put("body", letter.html());
        payload.put("text", letter.text());
        if (letter.fromName() != null) payload.put("fromName", letter.fromName());
        if (letter.replyTo() != null) payload.put("replyTo", letter.replyTo());
        if (letter.unsubscribeUrl() != null) payload.put("listUnsubscribe", letter.unsubscribeUrl());
        payload.put("loopLetter", kind);
        return payload;
    }

    /** Display name precedence: display_name, else first+last, else name. */
    public static String displayName(User user) {
        if (user == null) return null;
        String first = user.getFirstName() == null ? "" : user.getFirstName().trim();
        String last = user.getLastName() == null ? "" : user.getLastName().trim();
        // Joins first and last; if both are blank this is "" and is skipped, e.g. first "Ann" with
        // no last name gives "Ann".
        String full = (first + " " + last).trim();
        for (String v : new String[] {user.getDisplayName(), full, user.getName()}) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    public static String absolute(String appBase, String link) {
        if (link == null || link.isBlank()) return appBase + "/";
        String l = link.trim();
        if (l.startsWith("/") && !l.startsWith("//")) return appBase + l;
        if (l.startsWith(appBase + "/")) return l;
        return appBase + "/";
    }
}
