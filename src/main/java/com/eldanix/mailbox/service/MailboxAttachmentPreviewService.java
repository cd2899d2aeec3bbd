package com.eldanix.mailbox.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.externalroom.A4LayoutPdf;
import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.connector.MailboxAttachmentContent;
import com.eldanix.mailbox.connector.MailboxHeaderWords;
import com.eldanix.mailbox.model.MailboxAttachment;
import com.eldanix.mailbox.repository.MailboxAttachmentRepository;
import com.eldanix.preview.DocumentPreviewClient;
import com.eldanix.sendlink.envelope.EnvelopePdf;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Превью и миниатюры вложений письма. Тело вложения скачивается через
 * {@link MailboxAttachmentService#content}.
 *
 * PDF отдаётся как есть после проверки сигнатуры {@code %PDF}, документы Office
 * переводятся в PDF, картинки отдаются браузеру как есть: тип определяется по
 * первым байтам, сервер их не декодирует.
 *
 * Вложения больше {@link #MAX_BYTES} не разбираются, и одновременно идёт не больше
 * {@link #PARALLEL_RENDERS} рендеров.
 */
@Service
@Profile("server")
public class MailboxAttachmentPreviewService {

    private static final Logger log = LoggerFactory.getLogger(MailboxAttachmentPreviewService.class);

    /** Потолок разбираемого вложения; больше — превью нет. */
    static final long MAX_BYTES = 50L * 1024 * 1024;

    /** Потолок готового превью, которое ещё кладётся в кеш. */
    static final long MAX_CACHED_BYTES = 16L * 1024 * 1024;

    /** Ширина миниатюры, px. */
    static final int THUMB_WIDTH = 240;

    /** Сколько рендеров превью идёт одновременно на весь процесс. */
    private static final int PARALLEL_RENDERS = 3;

    /**
     * Переводит документ в PDF: на входе имя файла и тело вложения.
     */
    @FunctionalInterface
    interface Renderer {
        Optional<byte[]> pdf(String fileName, byte[] bytes) throws Exception;
    }

    /**
     * Рисует PNG первой страницы PDF заданной ширины — для миниатюры.
     */
    @FunctionalInterface
    interface PageRaster {
        byte[] png(byte[] pdf, int width) throws Exception;
    }

    /**
     * Готовое превью: PDF или картинка, которую браузер покажет сам.
     */
    public record Preview(String fileName, String contentType, byte[] bytes) {
    }

    private enum Kind { PDF, OFFICE, IMAGE, NONE }

    /**
     * Entries are lower case because extension() lowercases before the lookup.
     */
    static final Set<String> PDF = Set.of("pdf");
    static final Set<String> OFFICE = Set.of("docx", "doc", "odt", "xlsx", "pptx");
    static final Set<String> IMAGES = Set.of("png", "jpg", "jpeg", "gif", "webp", "bmp");

    MailboxAttachmentPreviewService(MailboxAttachmentRepository attachments,
                                    MailboxAttachmentService contents,
                                    DocumentPreviewClient box,
                                    Renderer renderer,
                                    PageRaster raster) {
        this.attachments = attachments;
        this.contents = contents;
        this.box = box;
        this.renderer = renderer;
        this.raster = raster;
    }

    @Autowired
    public MailboxAttachmentPreviewService(MailboxAttachmentRepository attachments,
                                           MailboxAttachmentService contents,
                                           DocumentPreviewClient box,
                                           A4LayoutPdf a4) {
        // Page index 0 is the first page, which is the one used for thumbnails.
        this(attachments, contents, box, a4::render,
                (pdf, width) -> EnvelopePdf.pagePng(pdf, 0, width));
    }

    private final MailboxAttachmentRepository attachments;
    private final MailboxAttachmentService contents;
    private final DocumentPreviewClient box;
    private final Renderer renderer;
    private final PageRaster raster;
    /**
     * One permit pool is shared by Office conversion, service thumbnails and page rasterising
     * across all requests. With 3 permits, a fourth caller waits.
     */
    private final Semaphore renders = new Semaphore(PARALLEL_RENDERS);

    /**
     * Кеш готовых превью по id вложения, с потолком по суммарному размеру в байтах.
     */
    private final Cache<UUID, Preview> previews = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(10))
            .maximumWeight(128L * 1024 * 1024)
            .weigher(((UUID key, Preview value) -> value.bytes().length))
            .build();

    /**
     * Кеш миниатюр — живёт дольше кеша превью.
     */
    private final Cache<UUID, byte[]> thumbnails = Caffeine.newBuilder()
            .expireAfterAccess(Duration.ofDays(1))
            .maximumWeight(32L * 1024 * 1024)
            .weigher(((UUID key, byte[] value) -> value.length))
            .build();

    public Optional<Preview> preview(UUID scopeUserId, UUID attachmentId) {
        MailboxAttachment row = require(scopeUserId, attachmentId);
        Kind kind = kindOf(row);
        // The stored size is checked before any download, so bodies over 50 MiB (52,428,800 bytes)
        // are never fetched.
        if (kind == Kind.NONE || row.getSizeBytes() > MAX_BYTES) {
            return Optional.empty();
        }
        // Bytes downloads lazily, so a preview cache hit never contacts the mail server.
        return previewOf(row, kind, new Bytes(scopeUserId, attachmentId));
    }

    /**
     * Миниатюра PNG шириной {@link #THUMB_WIDTH} для ленты писем. Для картинок
     * не делается: браузер показывает оригинал.
     */
    public Optional<byte[]> thumbnail(UUID scopeUserId, UUID attachmentId) {
        MailboxAttachment row = require(scopeUserId, attachmentId);
        Kind kind = kindOf(row);
        if (kind == Kind.NONE || kind == Kind.IMAGE || row.getSizeBytes() > MAX_BYTES) {
            return Optional.empty();
        }
        // This cache is keyed only by attachment id, but require() above has already checked
        // ownership for this caller.
        byte[] hit = thumbnails.getIfPresent(attachmentId);
        if (hit != null) {
            return Optional.of(hit);
        }
        Bytes bytes = new Bytes(scopeUserId, attachmentId);
        String name = nameOf(row);
        Optional<byte[]> png = Optional.empty();
        // The service key carries the width, for example "mail:<id>:240", so a different
        // THUMB_WIDTH does not reuse old images.
        if (kind == Kind.OFFICE && box.enabled() && DocumentPreviewClient.supports(name)) {
            png = limited(attachmentId, () ->
                    box.thumbnail("mail:" + attachmentId + ":" + THUMB_WIDTH, name,
                            null, THUMB_WIDTH, bytes::get));
        }
        if (png.isEmpty()) {
            // PDF, а также Office без миниатюры от сервиса превью: первая страница
            // готового превью, из кеша или после рендера.
            png = previewOf(row, kind, bytes)
                    .filter(p -> "application/pdf".equals(p.contentType()))
                    .flatMap(p -> firstPage(attachmentId, p.bytes()));
        }
        // Only a produced PNG is cached. A failure is retried on the next call.
        png.ifPresent(p -> thumbnails.put(attachmentId, p));
        return png;
    }

    /** Превью из кеша, а при промахе — свежее; в кеш идёт, только если влезает. */
    private Optional<Preview> previewOf(MailboxAttachment row, Kind kind, Bytes bytes) {
        // The cache is keyed by row id alone; the callers run require() for the user first.
        Preview hit = previews.getIfPresent(row.getId());
        if (hit != null) {
            return Optional.of(hit);
        }
        Optional<Preview> made = render(row, kind, bytes);
        // A preview over 16 MiB is still returned but not cached. The cache weighs entries by byte
        // length up to 128 MiB in total.
        made.filter(p -> p.bytes().length <= MAX_CACHED_BYTES)
                .ifPresent(p -> previews.put(row.getId(), p));
        return made;
    }

    private Optional<Preview> render(MailboxAttachment row, Kind kind, Bytes lazy) {
        String name = nameOf(row);
        byte[] bytes = lazy.get();
        // The size is checked again on the real body, because the stored size can differ from what
        // the connector returns.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            return Optional.empty();
        }
        return switch (kind) {
            // PDF отдаём как есть, только если это действительно PDF.
            case PDF -> looksLikePdf(bytes)
                    ? Optional.of(new Preview(pdfName(name), "application/pdf", bytes))
                    : Optional.empty();

            // The type comes from the magic bytes, not the extension. A ".png" file holding JPEG
            // data is served as image/jpeg, and unrecognised bytes give no preview.
            case IMAGE -> imageType(bytes)
                    .map(type -> new Preview(name.isBlank() ? "image" : name, type, bytes));

            // The converter's output must also carry a PDF signature, or there is no preview.
            case OFFICE -> limited(row.getId(), () -> renderer.pdf(name, bytes))
                    .filter(MailboxAttachmentPreviewService::looksLikePdf)
                    .map(pdf -> new Preview(pdfName(name), "application/pdf", pdf));

            case NONE -> Optional.empty();
        };
    }

    /** PNG первой страницы PDF для миниатюры. */
    private Optional<byte[]> firstPage(UUID attachmentId, byte[] pdf) {
        // A null or zero-length PNG is treated the same as a failed raster.
        return limited(attachmentId,
                        () -> Optional.ofNullable(raster.png(pdf, THUMB_WIDTH)))
                .filter(png -> png.length > 0);
    }

    @FunctionalInterface
    private interface Work {
        Optional<byte[]> run() throws Exception;
    }

    /**
     * Рендер под общим семафором. Не дождались слота за 30 с или рендер упал —
     * превью нет.
     */
    private Optional<byte[]> limited(UUID attachmentId, Work work) {
        // The flag makes sure a permit is released only if one was taken. A timeout or an
        // interrupt during the wait leaves the count unchanged.
        boolean acquired = false;
        try {
            if (!renders.tryAcquire(30, TimeUnit.SECONDS)) return Optional.empty();
            acquired = true;
            return work.run();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            // Only the exception class is logged, not its message.
            log.warn("Просмотр вложения письма не нарисован. attachmentId={} cause={}",
                    attachmentId, e.getClass().getSimpleName());
            return Optional.empty();
        } finally {
            if (acquired) renders.release();
        }
    }

    /** Лениво читает тело вложения не больше одного раза. */
    private final class Bytes {
        private final UUID scopeUserId;
        private final UUID attachmentId;
        private byte[] loaded;
        private boolean done;

        Bytes(UUID scopeUserId, UUID attachmentId) {
            this.scopeUserId = scopeUserId;
            this.attachmentId = attachmentId;
        }

        byte[] get() {
            if (!done) {
                // done is set before the fetch, so if content() throws, later calls return null
                // instead of fetching again.
                done = true;
                MailboxAttachmentContent file = contents.content(scopeUserId, attachmentId);
                loaded = file == null ? null : file.content();
            }
            return loaded;
        }
    }

    private MailboxAttachment require(UUID scopeUserId, UUID attachmentId) {
        return attachments.findByIdAndUserId(attachmentId, scopeUserId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
    }

    /** Имя вложения может быть закодировано по RFC 2047. */
    static String nameOf(MailboxAttachment row) {
        String raw = row.getFileName();
        // The decoded value is guarded against null as well as the raw one.
        String name = raw == null ? "" : MailboxHeaderWords.decode(raw);
        return name == null ? "" : name.trim();
    }

    private static Kind kindOf(MailboxAttachment row) {
        // The extension takes priority: any other extension gives NONE, even when the content type
        // says PDF.
        String ext = extension(nameOf(row));
        if (PDF.contains(ext)) return Kind.PDF;
        if (OFFICE.contains(ext)) return Kind.OFFICE;
        if (IMAGES.contains(ext)) return Kind.IMAGE;
        // Без расширения определяем по типу содержимого.
        if (!ext.isEmpty()) return Kind.NONE;
        String type = row.getContentType() == null ? "" : row.getContentType().toLowerCase(Locale.ROOT);
        if (type.startsWith("application/pdf")) return Kind.PDF;
        // SVG может содержать скрипты, поэтому его не показываем.
        if (type.startsWith("image/") && !type.startsWith("image/svg")) return Kind.IMAGE;
        return Kind.NONE;
    }

    static String extension(String name) {
        // The last dot wins: "a.tar.gz" gives "gz", "README" gives "", ".pdf" gives "pdf".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String pdfName(String name) {
        // Only the last extension is stripped: "report.docx" gives "report.pdf", "a.b.c" gives
        // "a.b.pdf", and ".docx" leaves a blank base, which gives "document.pdf".
        String base = name == null || name.isBlank() ? "document" : name.replaceAll("\\.[^.]*$", "");
        return (base.isBlank() ? "document" : base) + ".pdf";
    }

    /**
     * Ищет сигнатуру {@code %PDF-} в первом килобайте, а не только в самом начале.
     */
    static boolean looksLikePdf(byte[] bytes) {
        if (bytes == null) return false;
        // The signature may start at any offset from 0 to 1024. A body shorter than 5 bytes gives
        // a negative limit and the loop never runs. Length 5 gives limit 0, one check at offset 0.
        int limit = Math.min(bytes.length - 5, 1024);
        for (int at = 0; at <= limit; at++) {
            if (bytes[at] == '%' && bytes[at + 1] == 'P' && bytes[at + 2] == 'D'
                    && bytes[at + 3] == 'F' && bytes[at + 4] == '-') {
                return true;
            }
        }
        return false;
    }

    /**
     * Тип картинки по первым байтам, без декодирования.
     */
    static Optional<String> imageType(byte[] b) {
        // Twelve bytes are needed because the WEBP check reads b[11]. Shorter bodies are never
        // classified, whatever their first bytes.
        if (b == null || b.length < 12) return Optional.empty();
        // Bytes are signed in Java, so values above 0x7F are masked before comparing.
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return Optional.of("image/png");
        }
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
            return Optional.of("image/jpeg");
        }
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return Optional.of("image/gif");
        if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return Optional.of("image/webp");
        }
        if (b[0] == 'B' && b[1] == 'M') return Optional.of("image/bmp");
        return Optional.empty();
    }
}
