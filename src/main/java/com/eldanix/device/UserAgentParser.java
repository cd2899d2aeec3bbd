/*
 * Turns a raw User-Agent header into a DeviceDescriptor made of a device kind and a display name.
 * describe trims the header, and when it is blank it maps a legacy device-type string through
 * kindFromLegacy instead. Otherwise substring tests on a lowercased copy pick the kind. parseOs
 * and parseBrowser then derive labels, and buildName combines them: vendor and OS version for
 * phones and tablets, and "browser on OS" for desktops. Major versions come from the precompiled
 * regexes through iosMajor and androidMajor, which return null rather than throw.
 */
package com.eldanix.device;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserAgentParser {

    /**
     * Takes the digits after "OS " only when "_" or "." follows them, so "iPhone OS 17_2" gives
     * 17, while "Mac OS X" does not match because "X" is not a digit.
     */
    private static final Pattern IOS_MAJOR = Pattern.compile("\\bOS (\\d+)[_\\.]", Pattern.CASE_INSENSITIVE);
    /**
     * Needs whitespace after the word, so "Android 14;" gives 14 but "Android/14" gives no match.
     */
    private static final Pattern ANDROID_MAJOR = Pattern.compile("\\bAndroid\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Samsung model codes such as "SM-S911B" identify the vendor even when the word "samsung" is
     * absent.
     */
    private static final Pattern SAMSUNG_MODEL = Pattern.compile("\\bSM-[A-Z0-9]+", Pattern.CASE_INSENSITIVE);

    private UserAgentParser() {
    }

    public static DeviceDescriptor describe(String userAgent, String legacyDeviceType) {
        // A null header and a whitespace-only header both take the legacy path.
        String ua = userAgent == null ? null : userAgent.trim();
        if (ua == null || ua.isEmpty()) {
            DeviceKind kind = kindFromLegacy(legacyDeviceType);
            return new DeviceDescriptor(kind, fallbackName(kind));
        }
        // Locale.ROOT keeps the lowercasing independent of the JVM default locale, so token
        // matches do not vary between machines.
        String lower = ua.toLowerCase(Locale.ROOT);

        boolean isIpad = lower.contains("ipad");
        boolean isIphone = lower.contains("iphone");
        boolean isIpod = lower.contains("ipod");
        boolean isAndroid = lower.contains("android");
        boolean mobileToken = lower.contains("mobi") || lower.contains("mobile");
        boolean tabletToken = lower.contains("tablet");

        DeviceKind kind;
        // Tablet tests run first, so an Android header without a mobile token counts as a tablet.
        // For example, "Android 13; SM-X700" gives TABLET, and "Android 13; ... Mobile" gives
        // MOBILE.
        if (isIpad || tabletToken || (isAndroid && !mobileToken)) {
            kind = DeviceKind.TABLET;
        } else if (isIphone || isIpod || isAndroid || mobileToken) {
            kind = DeviceKind.MOBILE;
        } else {
            kind = DeviceKind.PC;
        }

        // os and browser may each be null, and buildName handles every combination.
        String os = parseOs(ua, lower);
        String browser = parseBrowser(lower);
        String name = buildName(kind, ua, lower, os, browser);

        return new DeviceDescriptor(kind, name);
    }

    private static DeviceKind kindFromLegacy(String legacyDeviceType) {
        if (legacyDeviceType == null) {
            return DeviceKind.UNKNOWN;
        }
        String raw = legacyDeviceType.trim();
        if (raw.isEmpty()) {
            return DeviceKind.UNKNOWN;
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        // Exact names are matched first, and any other value falls through to the substring tests
        // below.
        switch (lower) {
            case "pc", "desktop" -> {
                return DeviceKind.PC;
            }
            case "mobile" -> {
                return DeviceKind.MOBILE;
            }
            case "tablet" -> {
                return DeviceKind.TABLET;
            }
            case "unknown" -> {
                return DeviceKind.UNKNOWN;
            }
            default -> {
            }
        }

        // Test order settles overlaps: "ANDROID_TABLET" gives MOBILE because ANDROID is checked
        // before TABLET.
        String t = raw.toUpperCase(Locale.ROOT);
        if (t.contains("DESKTOP") || t.contains("WEB")) {
            return DeviceKind.PC;
        }
        if (t.contains("MOBILE") || t.contains("ANDROID") || t.contains("IOS")) {
            return DeviceKind.MOBILE;
        }
        if (t.contains("TABLET") || t.contains("IPAD")) {
            return DeviceKind.TABLET;
        }

        return DeviceKind.UNKNOWN;
    }

    private static String fallbackName(DeviceKind kind) {
        return switch (kind) {
            case PC -> "PC";
            case MOBILE -> "Mobile";
            case TABLET -> "Tablet";
            case UNKNOWN -> "Unknown device";
        };
    }

    private static String parseOs(String ua, String lower) {
        // The first hit wins; Android is tested before the generic "linux" check because Android
        // headers also contain "Linux".
        if (lower.contains("windows nt")) {
            return "Windows";
        }
        if (lower.contains("cros")) {
            return "ChromeOS";
        }
        if (lower.contains("mac os x") || lower.contains("macintosh")) {
            return "macOS";
        }
        if (lower.contains("iphone") || lower.contains("ipod")) {
            Integer v = iosMajor(ua);
            return v != null ? "iOS " + v : "iOS";
        }
        if (lower.contains("ipad")) {
            Integer v = iosMajor(ua);
            return v != null ? "iPadOS " + v : "iPadOS";
        }
        if (lower.contains("android")) {
            Integer v = androidMajor(ua);
            return v != null ? "Android " + v : "Android";
        }
        if (lower.contains("linux")) {
            return "Linux";
        }
        return null;
    }

    private static String parseBrowser(String lower) {
        // Edge and Opera headers also carry "chrome/" and "safari/", so they are tested first. For
        // example, "... Chrome/120 Safari/537.36 Edg/120" gives Edge, and Safari is reported only
        // when no Chromium token is present.
        if (lower.contains("edg/") || lower.contains("edga") || lower.contains("edgios")) {
            return "Edge";
        }
        if (lower.contains("opr/") || lower.contains("opera")) {
            return "Opera";
        }
        if (lower.contains("firefox/") || lower.contains("fxios")) {
            return "Firefox";
        }
        if (lower.contains("crios") || (lower.contains("chrome/") && !lower.contains("edg/") && !lower.contains("opr/"))) {
            return "Chrome";
        }
        if (lower.contains("safari/") && !lower.contains("chrome/") && !lower.contains("crios") && !lower.contains("edg/") && !lower.contains("opr/")) {
            return "Safari";
        }
        return null;
    }

    private static String buildName(DeviceKind kind, String ua, String lower, String os, String browser) {
        // Phone and tablet names ignore the browser and are rebuilt from the raw header. For
        // example, "Linux; Android 14; SM-S911B ... Mobile" gives "Samsung Android 14".
        if (kind == DeviceKind.MOBILE || kind == DeviceKind.TABLET) {
            if (lower.contains("iphone") || lower.contains("ipod")) {
                Integer v = iosMajor(ua);
                return v != null ? "Apple iOS " + v : "Apple iOS";
            }
            if (lower.contains("ipad")) {
                Integer v = iosMajor(ua);
                return v != null ? "Apple iPadOS " + v : "Apple iPadOS";
            }
            if (lower.contains("android")) {
                Integer v = androidMajor(ua);
                String vendor = vendorFromAndroidUa(ua, lower);
                String base = vendor != null ? vendor + " Android" : "Android";
                return v != null ? base + " " + v : base;
            }
            if (os != null) {
                return os;
            }
            return kind == DeviceKind.TABLET ? "Tablet" : "Mobile";
        }

        // For desktops the preference order is "Chrome on Windows", then the browser alone, then
        // the OS alone, then the kind's fallback name.
        if (browser != null && os != null) {
            return browser + " on " + os;
        }
        if (browser != null) {
            return browser;
        }
        if (os != null) {
            return os;
        }
        return fallbackName(kind);
    }

    private static String vendorFromAndroidUa(String ua, String lower) {
        // The first listed vendor match wins; the model-code test runs on the original header.
        if (lower.contains("samsung") || SAMSUNG_MODEL.matcher(ua).find()) {
            return "Samsung";
        }
        if (lower.contains("pixel")) {
            return "Google";
        }
        if (lower.contains("huawei")) {
            return "Huawei";
        }
        if (lower.contains("oneplus")) {
            return "OnePlus";
        }
        if (lower.contains("xiaomi") || lower.contains("redmi") || lower.contains("miui")) {
            return "Xiaomi";
        }
        if (lower.contains("oppo")) {
            return "OPPO";
        }
        if (lower.contains("vivo")) {
            return "vivo";
        }
        return null;
    }

    private static Integer iosMajor(String ua) {
        if (ua == null) {
            return null;
        }
        Matcher m = IOS_MAJOR.matcher(ua);
        if (!m.find()) {
            return null;
        }
        // A very long digit run overflows int, and parseInt then throws; the catch turns that into
        // null.
        try {
            return Integer.parseInt(m.group(1));
        } catch (Exception ignore) {
            return null;
        }
    }

    private static Integer androidMajor(String ua) {
        if (ua == null) {
            return null;
        }
        Matcher m = ANDROID_MAJOR.matcher(ua);
        if (!m.find()) {
            return null;
        }
        try {
            return Integer.parseInt(m.group(1));
        } catch (Exception ignore) {
            return null;
        }
    }
}
