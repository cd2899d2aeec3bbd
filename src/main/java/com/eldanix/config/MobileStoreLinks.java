package com.eldanix.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Public download URLs for the mobile app. A store link is only kept when it is
 * a trimmed https URL of a plausible shape.
 */
@Component
public class MobileStoreLinks {

    private final String appStore;
    private final String googlePlay;
    private final String ruStore;

    public MobileStoreLinks(
            @Value("${layers.mobile.store.app-store-url:}")   String appStore,
            @Value("${layers.mobile.store.google-play-url:}") String googlePlay,
            @Value("${layers.mobile.store.rustore-url:}")     String ruStore) {
        this.appStore = clean(appStore);
        this.googlePlay = clean(googlePlay);
        this.ruStore = clean(ruStore);
    }

    /** No store bound. */
    public static MobileStoreLinks none() {
        // Nulls pass through clean, so every store comes out absent.
        return new MobileStoreLinks(null, null, null);
    }

    /** Bound stores, name to URL {@link #clean} already vetted. */
    public Map<String, String> present() {
        Map<String, String> out = new LinkedHashMap<>();
        // Insertion order fixes the display order of the stores.
        if (appStore != null)   out.put("App Store", appStore);
        if (googlePlay != null) out.put("Google Play", googlePlay);
        if (ruStore != null)    out.put("RuStore", ruStore);
        return out;
    }

    /** Trimmed https link, or null when the value is not a usable https URL. */
    private static String clean(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        // require something after the scheme and no whitespace, quotes or angle brackets
        if (!v.startsWith("https://") || v.length() <= 8 || v.matches(".*[\\s\"<>].*")) return null;
        return v;
    }
}
