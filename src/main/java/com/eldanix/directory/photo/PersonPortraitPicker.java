package com.eldanix.directory.photo;

import com.eldanix.service.portrait.DetectedFace;
import com.eldanix.service.portrait.FaceDetectClient;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Отбирает с найденной страницы те фотографии, на которых видно одного человека.
 *
 * <p>Проверяем не то, что «лицо нашлось», а что лицо <b>одно</b> и оно
 * <b>крупное</b> относительно кадра.
 *
 * <p>Сервис не настроен — возвращаем пусто.
 */
@Service
@Profile("server")
public class PersonPortraitPicker {

    private static final Logger log = LoggerFactory.getLogger(PersonPortraitPicker.class);

    /** Смотрим не больше стольких картинок со страницы. */
    private static final int LOOK_AT = 6;

    /** Показываем не больше двух портретов с одной страницы. */
    private static final int TAKE = 2;

    /** Сервис распознавания лиц. */
    private final FaceDetectClient faces;

    /** Через него скачиваем картинки. */
    private final PersonPhotoFetcher fetcher;

    /** Лицо меньше этой доли площади кадра портретом не считается. */
    @Value("${directory.photo.portrait.min-face-fraction:0.04}")
    private double minFaceFraction;

    public PersonPortraitPicker(FaceDetectClient faces, PersonPhotoFetcher fetcher) {
        this.faces = faces;
        this.fetcher = fetcher;
    }

    public boolean canTellFaces() {
        return faces != null && faces.isConfigured();
    }

    /**
     * Портреты со страницы — в порядке того, как она их показала.
     *
     * @return пусто, если сервис не настроен, если лиц нет или все они мелочь
     */
    public List<String> portraitsOn(String pageUrl) {
        // Checked again here because this method is public and can be called without canTellFaces.
        if (!canTellFaces()) return List.of();
        List<String> candidates = imageUrlsOn(pageUrl);
        List<String> portraits = new ArrayList<>();
        for (String url : candidates) {
            // Stops after TAKE portraits. Each check downloads an image and calls the face
            // service, so stopping early saves both.
            if (portraits.size() >= TAKE) break;
            if (showsOneFace(url)) portraits.add(url);
        }
        return portraits;
    }

    /** Картинки в том порядке, в каком их отдаёт страница. */
    List<String> imageUrlsOn(String pageUrl) {
        Set<String> urls = new LinkedHashSet<>();
        try {
            // Any failure, including one from requireSafe, lands in the catch below and yields an
            // empty list.
            URI safe = PersonPhotoFetcher.requireSafe(pageUrl);
            Connection.Response response = open(safe);
            Set<URI> seen = new HashSet<>();
            while (response.statusCode() >= 300 && response.statusCode() < 400
                    && response.hasHeader("Location")) {
                if (!seen.add(safe) || seen.size() > 20) throw new IOException("too many redirects");
                safe = PersonPhotoFetcher.requireSafe(safe.resolve(response.header("Location")).toString());
                response = open(safe);
            }
            Document page = response.parse();

            // Картинка, которую сайт сам объявил главной, идёт первой.
            Element declared = page.selectFirst("meta[property=og:image], meta[name=twitter:image]");
            // abs:content resolves against the page address. A value that cannot be resolved comes
            // back empty, and worthLookingAt drops it.
            if (declared != null) add(urls, declared.attr("abs:content"));

            for (Element img : page.select("img[src]")) {
                // The set counts only accepted, distinct URLs, so at most LOOK_AT images are
                // checked, the declared one included.
                if (urls.size() >= LOOK_AT) break;
                add(urls, img.attr("abs:src"));
            }
        } catch (Exception unreadable) {
            // Страницу не прочитали — фотографий с неё нет, и это не ошибка.
            log.debug("Страница не прочиталась: {} ({})", pageUrl, unreadable.getClass().getSimpleName());
        }
        return new ArrayList<>(urls);
    }

    private static Connection.Response open(URI safe) throws IOException {
        return Jsoup.connect(safe.toString())
                .userAgent("LayersDirectory/1.0 (https://directory.example)")
                .timeout(12000)
                .followRedirects(false)
                .execute();
    }

    private static void add(Set<String> urls, String url) {
        if (worthLookingAt(url)) urls.add(url);
    }

    /** Отсекаем заведомую мебель — логотипы, спрайты, иконки. */
    static boolean worthLookingAt(String url) {
        if (url == null || url.isBlank()) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        // The "http" prefix also covers "https".
        if (!lower.startsWith("http")) return false;            // data: и относительные не берём
        if (lower.endsWith(".svg") || lower.endsWith(".gif")) return false; // SVG и GIF не берём
        // This is a substring test over the whole URL, so a word like "share" anywhere in the path
        // rejects the image.
        return FURNITURE.stream().noneMatch(lower::contains);
    }

    private static final List<String> FURNITURE = List.of(
            "logo", "sprite", "favicon", "icon", "placeholder", "/soc.", "share", "default");

    /**
     * На картинке ровно одно лицо, и оно занимает не меньше
     * {@code minFaceFraction} площади кадра. Размер кадра не прочесть —
     * одного лица достаточно.
     */
    private boolean showsOneFace(String imageUrl) {
        try {
            PersonPhotoFetcher.Photo photo = fetcher.fetch(imageUrl);
            List<DetectedFace> found = faces.detect(photo.bytes(), photo.fileName());
            // Rejects both zero faces and group shots.
            if (found == null || found.size() != 1) return false;
            DetectedFace face = found.get(0);

            Dimension size = sizeOf(photo.bytes());
            // If the size cannot be read, a single face is enough to accept the image.
            if (size == null || size.width <= 0 || size.height <= 0) return true;
            // The long cast keeps the width×height of a large frame from overflowing int. Example:
            // a 200×250 face in a 1000×1000 frame gives 0.05, which passes the 0.04 default.
            double fraction = (face.width() * face.height()) / (double) ((long) size.width * size.height);
            return fraction >= minFaceFraction;
        } catch (Exception notAPortrait) {
            // A failed download or failed detection simply means the image is not a portrait.
            return false;
        }
    }

    /** Размер картинки из байтов — или {@code null}, если его не прочесть. */
    private static Dimension sizeOf(byte[] bytes) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream);
                return new Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                // dispose frees the reader; try-with-resources closes the stream.
                reader.dispose();
            }
        } catch (Exception unreadable) {
            return null;
        }
    }
}
