/*
 * Decides, from a content type and an extension, whether a file is audio-only and whether a
 * browser can play it natively. Both inputs are normalised first. The type is lower-cased with its
 * parameters removed, the extension is lower-cased with one leading dot dropped, and null becomes
 * an empty string. isBrowserPlayable uses isAudioOnly for its last check.
 */
package com.eldanix.util;

import java.util.Locale;
import java.util.Set;

public final class MediaKinds {

    /**
     * "ogg" is in both extension sets, so an .ogg file without a deciding content type is playable
     * as video but not audio-only.
     */
    private static final Set<String> BROWSER_VIDEO_EXT = Set.of("mp4", "m4v", "webm", "ogg");

    private static final Set<String> BROWSER_VIDEO_TYPES = Set.of(
        "video/mp4", "video/webm", "video/ogg"
    );

    private static final Set<String> BROWSER_AUDIO_EXT = Set.of(
        "m4a", "m4b", "mp4a", "mp3", "aac", "wav", "wave", "oga", "ogg", "opus", "weba", "flac"
    );

    private static final Set<String> BROWSER_AUDIO_TYPES = Set.of(
        "audio/mp4", "audio/m4a", "audio/x-m4a", "audio/aac",
        "audio/mpeg", "audio/mp3", "audio/wav", "audio/wave", "audio/x-wav",
        "audio/ogg", "audio/opus", "audio/webm", "audio/flac", "audio/x-flac"
    );

    private MediaKinds() {
    }

    /**
     * Аудио без видео-дорожки: по контент-типу, а если он не решает — по расширению.
     */
    public static boolean isAudioOnly(String contentType, String ext) {
        String ct = normalise(contentType);
        // An audio/, video/ or image/ type settles the answer; other or empty types fall through
        // to the extension.
        if (!ct.isEmpty()) {
            if (ct.startsWith("audio/")) {
                return true;
            }
            if (ct.startsWith("video/") || ct.startsWith("image/")) {
                return false;
            }
        }
        String e = normaliseExt(ext);
        // E.g. ".M4A" with application/octet-stream gives true, while ".ogg" gives false because
        // it is also a video extension.
        return !e.isEmpty() && BROWSER_AUDIO_EXT.contains(e) && !BROWSER_VIDEO_EXT.contains(e);
    }

    /**
     * Воспроизводится ли файл в {@code <video>}/{@code <audio>} без транскода на клиенте.
     */
    public static boolean isBrowserPlayable(String contentType, String ext) {
        String e = normaliseExt(ext);
        if (BROWSER_VIDEO_EXT.contains(e)) {
            return true;
        }
        String ct = normalise(contentType);
        // A substring test on the normalised type, unlike the exact lookup used for audio types
        // below.
        for (String type : BROWSER_VIDEO_TYPES) {
            if (ct.contains(type)) {
                return true;
            }
        }
        if (BROWSER_AUDIO_TYPES.contains(ct)) {
            return true;
        }
        // Reached for types outside both lists; e.g. a null type with ".flac" is audio-only and in
        // the audio set, so it is playable.
        return isAudioOnly(contentType, ext) && BROWSER_AUDIO_EXT.contains(e);
    }

    private static String normalise(String contentType) {
        if (contentType == null) {
            return "";
        }
        String ct = contentType.toLowerCase(Locale.ROOT).trim();
        int semi = ct.indexOf(';');
        // E.g. "Audio/OGG; codecs=opus" becomes "audio/ogg".
        return semi < 0 ? ct : ct.substring(0, semi).trim();
    }

    private static String normaliseExt(String ext) {
        if (ext == null) {
            return "";
        }
        String e = ext.toLowerCase(Locale.ROOT).trim();
        if (e.startsWith(".")) {
            e = e.substring(1);
        }
        return e;
    }
}
