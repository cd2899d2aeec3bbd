/*
 * Downloads an image from a URL and returns its bytes with a type detected from the content and a
 * derived file name. The client never follows redirects itself, so every URL, each redirect target
 * included, goes through requireSafe before a request is sent. fetch reads a bounded body and
 * follows 301, 302, 307 and 308 responses recursively with a shrinking budget. It accepts only a
 * 200 response whose body has a JPEG, PNG or WebP signature, and every failure surfaces as
 * IllegalArgumentException carrying a code string.
 */
package com.eldanix.directory.photo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Скачивание выбранного варианта фото.
 *
 * <p>URL пришёл от внешнего поиска, а не вписан пользователем, — поэтому фетчер держит
 * собственную защиту от SSRF: принимает только http(s), не ходит во внутренние/loopback
 * адреса, а переадресации проходит вручную, заново проверяя каждый новый адрес.
 */
@Service
@Profile("server")
public class PersonPhotoFetcher {

    /** Лимит скачиваемого файла. */
    private static final int MAX_BYTES = 5 * 1024 * 1024;

    /** Лимит переадресаций (как у HttpClient по умолчанию). */
    private static final int MAX_REDIRECTS = 5;

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** Скачанное фото: тип из сигнатуры файла; имя — из URL, плюс подходящее расширение. */
    public record Photo(byte[] bytes, String contentType, String fileName) {}

    public Photo fetch(String imageUrl) {
        return fetch(imageUrl, MAX_REDIRECTS);
    }

    private Photo fetch(String imageUrl, int redirectsLeft) {
        URI uri = requireSafe(imageUrl);
        try {
            HttpResponse<InputStream> response = client.send(
                    HttpRequest.newBuilder(uri)
                            .header("User-Agent", "DirectoryFetcher/1.0 (https://photos.example)")
                            .timeout(Duration.ofSeconds(20))
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            byte[] body;
            try (InputStream in = response.body()) {
                // Reading one byte past the limit detects oversize bodies without reading them
                // whole: a 5,242,880-byte body passes, while anything longer yields 5,242,881
                // bytes and is rejected below.
                body = in.readNBytes(MAX_BYTES + 1);
            }
            if (response.statusCode() == 301 || response.statusCode() == 302
                    || response.statusCode() == 307 || response.statusCode() == 308) {
                String next = response.headers().firstValue("Location").orElse(null);
                if (next == null || redirectsLeft <= 0) throw new IllegalArgumentException("PHOTO_UNREACHABLE");
                return fetch(URI.create(uri.toString()).resolve(next).toString(), redirectsLeft - 1);
            }
            if (response.statusCode() != 200) throw new IllegalArgumentException("PHOTO_UNREACHABLE");

            // An empty body is reported with the same code as an oversized one.
            if (body.length == 0 || body.length > MAX_BYTES) throw new IllegalArgumentException("PHOTO_TOO_LARGE");
            String type = imageTypeOf(body);
            if (type == null) throw new IllegalArgumentException("PHOTO_NOT_AN_IMAGE");

            return new Photo(body, type, fileNameOf(uri, type));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException("PHOTO_UNREACHABLE");
        } catch (IllegalArgumentException expected) {
            throw expected;
        } catch (Exception failure) {
            throw new IllegalArgumentException("PHOTO_UNREACHABLE");
        }
    }

    /** SSRF: только http(s), без loopback/any-local/site-local/link-local/multicast адресов. */
    static URI requireSafe(String imageUrl) {
        if (imageUrl == null || imageUrl.isBlank()) throw new IllegalArgumentException("PHOTO_URL_REQUIRED");
        URI uri;
        try {
            uri = URI.create(imageUrl.trim());
        } catch (IllegalArgumentException broken) {
            throw new IllegalArgumentException("PHOTO_URL_INVALID");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("PHOTO_URL_INVALID");
        }
        if (uri.getHost() == null || uri.getHost().isBlank()) throw new IllegalArgumentException("PHOTO_URL_INVALID");
        try {
            // Every address the host resolves to is checked, so a single internal address rejects
            // the whole URL.
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                        || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                        || address.isMulticastAddress()) {
                    throw new IllegalArgumentException("PHOTO_URL_INTERNAL");
                }
            }
        } catch (UnknownHostException unknown) {
            throw new IllegalArgumentException("PHOTO_URL_INVALID");
        }
        return uri;
    }

    /** Тип по магическим байтам (JPEG, PNG, WebP); null — не изображение. */
    static String imageTypeOf(byte[] bytes) {
        // Each format needs a minimum length before its bytes are compared; for WebP, the bytes 4
        // to 7 between the two markers are not checked.
        if (bytes.length > 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (bytes.length > 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) {
            return "image/png";
        }
        if (bytes.length > 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') return "image/webp";
        return null;
    }

    private static String fileNameOf(URI uri, String contentType) {
        String extension = switch (contentType) {
            case "image/png" -> ".png";
            case "image/webp" -> ".webp";
            default -> ".jpg";
        };
        String path = uri.getPath() == null ? "" : uri.getPath();
        int slash = path.lastIndexOf('/');
        // A path that is empty or ends with a slash yields the name photo.
        String name = slash >= 0 && slash + 1 < path.length() ? path.substring(slash + 1) : "photo";
        int dot = name.lastIndexOf('.');
        // Only the last extension is stripped and replaced by one chosen from the detected type,
        // e.g. /media/face.large.jpeg detected as PNG gives face.large.png; a name whose only dot
        // is its first character is kept whole.
        if (dot > 0) name = name.substring(0, dot);
        return (name.isBlank() ? "photo" : name) + extension;
    }
}
