/*
 * Runs signing of one document by several signers. The owner creates a draft from an attachment.
 * The draft holds a PDF snapshot, or a DOCX with inserted fields, plus signer rows and placed
 * fields. Sending it creates one Send-link per signer. Each signer opens the link, verifies with
 * an emailed code when they have an address, and signs; the values fill that signer's fields. When
 * every signer has signed, complete stamps the document, appends certificate pages, mails and
 * stores the result. Before acting, checkFresh compares the source's SHA-256 with the hash taken
 * at creation and resets a sent envelope whose source changed. Rendered pages are shared through
 * one weight-bounded cache whose keys carry the signed count.
 */
package com.eldanix.sendlink.envelope;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.esign.SignEmailCodes;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.sendlink.SendLinkReminders;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.sign.SignAgreementTexts;
import com.eldanix.sendlink.sign.SignedPdfAssembler;
import com.eldanix.sendlink.sign.SigningCertificatePage;
import com.eldanix.util.AddressHourlyLimiter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-signer signature envelopes.
 *
 * The owner places fields on a PDF snapshot of the document, each signer gets
 * their own Send-link and signs (with an emailed code when they have an address),
 * and once everyone has signed the final PDF with certificate pages is assembled,
 * mailed to everyone and saved next to the original.
 */
public class SignEnvelopeService {

    private static final Logger log = LoggerFactory.getLogger(SignEnvelopeService.class);

    /**
     * Recorded as the signing method for a signer who verified with the emailed code; certData
     * compares a signer's stored method against it to set the email-verified flag on the
     * certificate page.
     */
    public static final String METHOD = "email_code";

    /**
     * Recorded instead of METHOD for a signer without an address; such a signer also gets the
     * no-email agreement text.
     */
    public static final String METHOD_NO_EMAIL = "no_email";
    /**
     * saveDraft rejects any field kind outside FIELD_KINDS, and sign rejects any signature kind
     * outside SIGNATURE_KINDS.
     */
    public static final Set<String> FIELD_KINDS = Set.of("signature", "date", "name", "title");
    public static final Set<String> SIGNATURE_KINDS = Set.of("drawn", "typed", "image");
    /**
     * MAX_SIGNERS bounds cleanSigners and equals the number of COLORS, so create gives each signer
     * a distinct colour. MAX_FIELDS caps saveDraft input and the fields create collects.
     */
    public static final int MAX_SIGNERS = 10;
    public static final int MAX_FIELDS = 200;
    /** Signer colours, assigned in signer order. */
    public static final List<String> COLORS = List.of(
            "#2f6fed", "#d9480f", "#2b8a3e", "#ae3ec9", "#e8590c",
            "#1098ad", "#c2255c", "#5c940d", "#364fc7", "#862e9c");
    /**
     * Per-address hourly budgets. The code limiter guards only requestCode; the sign limiter is
     * shared by verifySession, sign and reply, so these three draw on one budget per IP.
     */
    static final int CODES_PER_IP_PER_HOUR = 20;
    static final int SIGNS_PER_IP_PER_HOUR = 60;
    // One namespace for every envelope code; codes are keyed by the signer id within it.
    private static final UUID ENVELOPE_NS = UUID.fromString("5e9d0000-0000-4000-8000-00000000e1e0");
    /**
     * Formats in UTC whatever the server zone, so a date field shows the UTC calendar day of the
     * signing instant.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneOffset.UTC);

    /**
     * Collaborators are fixed at construction; qualified, analytics and drive are checked for null
     * where used, so those features switch off when null.
     */
    private final SignEnvelopeStore store;
    private final SendLinkService links;
    private final SignEmailCodes codes;
    private final Renderer renderer;
    private final Supplier<SignedPdfAssembler> assembler;
    private final SigningCertificatePage certificate;
    private final Mailer mailer;
    private final Drive drive;
    private final QualifiedSignatures qualified;
    private final SendLinkAnalytics analytics;
    private final String appBase;
    private final Clock clock;
    /**
     * Both limiters are built in the constructor over the shared clock, so tests with a fixed
     * clock control their hourly windows.
     */
    private final AddressHourlyLimiter codeLimiter;
    private final AddressHourlyLimiter signLimiter;
    /**
     * Used only by verifyCode to make the public verification hash.
     */
    private final SecureRandom random = new SecureRandom();
    /** Rendered page PNGs and PDFs, bounded by memory weight: easy to rebuild. */
    private final Cache<String, byte[]> pageCache = Caffeine.newBuilder()
            .maximumWeight(64L * 1024 * 1024)
            .weigher((String k, byte[] v) -> v.length)
            .expireAfterAccess(Duration.ofHours(2))
            .build();
    /** When set, DOCX sources get their signature fields inserted into the document itself. */
    private boolean docxFields;
    /** Called with the envelope id once the final PDF has been stored. */
    private Consumer<UUID> onCompleted;
    /**
     * Optional reply fanout. When null, setClient answers 503, the owner view has no client block
     * and reply skips the hand-off.
     */
    private ReplyFanout replies;
    /** Builds the make-your-own links shown to recipients. */
    private SignRecipientLoop recipientLoop;
    /**
     * Matches a bracketed run of 2 to 80 characters with no bracket or newline inside. "[Client
     * name]" counts as one unfilled place; "[x]" and text broken over lines do not.
     */
    private static final Pattern UNFILLED = java.util.regex.Pattern
            .compile("\\[[^\\[\\]\\n]{2,80}]");
    /** Drafting-note markers left in a template, in English and Russian. */
    private static final java.util.regex.Pattern DRAFT_NOTES = java.util.regex.Pattern
            .compile("(?iu)(delete this page before|drafting notes|удалите эту страницу|заметки для юриста)");
    /** The answers a recipient may send back about the envelope. */
    public static final Set<String> ANSWERS = Set.of("agree", "question", "disagree");
    /**
     * Questions longer than this are cut to the first 300 characters in reply rather than
     * rejected.
     */
    static final int MAX_QUESTION_CHARS = 300;
    /**
     * Purpose label for the HMAC-style signature that finalOpenUrl puts into download tokens;
     * envelopeByFinalToken must use the same label, or every token it checks fails.
     */
    private static final String FINAL_PURPOSE = "sign-envelope-final";

    /** Enables inserting signature fields into DOCX sources. */
    public void setDocxFields(boolean enabled) { this.docxFields = enabled; }

    /**
     * Invoked only after store.complete succeeds; any RuntimeException it throws is swallowed in
     * complete.
     */
    public void setOnCompleted(Consumer<UUID> onCompleted) {
        this.onCompleted = onCompleted;
    }

    /**
     * Optional; makeOwnUrl and makeOwnFromCatalog fall back to defaults when no loop is set.
     */
    public void setRecipientLoop(SignRecipientLoop recipientLoop) {
        this.recipientLoop = recipientLoop;
    }

    /** The make-your-own link for this envelope; the default one when no loop is set. */
    String makeOwnUrl(SignEnvelopeStore.Envelope e) {
        // Without a loop the file name is not consulted and the default link for the app base is
        // built.
        return recipientLoop == null ? SignRecipientLoop.urlFor(appBase, null)
                : recipientLoop.url(appBase, e.fileName());
    }

    /** Whether the envelope's document comes from the template catalogue. */
    boolean makeOwnFromCatalog(SignEnvelopeStore.Envelope e) {
        // False whenever no loop is set.
        return recipientLoop != null && recipientLoop.fromCatalog(e.fileName());
    }

    /**
     * Setting null turns the client and fanout features off again.
     */
    public void setReplyFanout(ReplyFanout replies) {
        this.replies = replies;
    }

    /** Assigns a client to the envelope through the reply fanout. */
    public Map<String, Object> setClient(java.util.UUID ownerId, java.util.UUID id,
                                         String name, String email) {
        // Ownership is checked before the fanout's presence, so a foreign or missing envelope
        // answers 404 even when the fanout is unset.
        var e = owned(ownerId, id);
        if (replies == null) throw new Rejected(503, "ERR_ENVELOPE_CLIENT_UNAVAILABLE");
        replies.setClient(e, e.senderName(), name, email, e.lang());
        // Re-reads the envelope so the returned view includes the client just stored.
        return ownerView(store.byId(id).orElseThrow());
    }

    /** The exact snapshot bytes a new envelope would be built on (PDF, or the PDF of a
     *  converted source) - without persisting anything. */
    public byte[] toPdf(String fileName, byte[] original) {
        // Same conversion create uses: a real PDF is returned unchanged, anything else goes
        // through the Renderer; nothing is stored.
        return snapshot(fileName, original);
    }

    /**
     * Limiters are created here, so each service instance has its own per-address counters.
     */
    public SignEnvelopeService(SignEnvelopeStore store, SendLinkService links, SignEmailCodes codes,
                               Renderer renderer, Supplier<SignedPdfAssembler> assembler,
                               SigningCertificatePage certificate, Mailer mailer, Drive drive,
                               QualifiedSignatures qualified,
                               SendLinkAnalytics analytics, String appBase, Clock clock) {
        this.store = store;
        this.links = links;
        this.codes = codes;
        this.renderer = renderer;
        this.assembler = assembler;
        this.certificate = certificate;
        this.mailer = mailer;
        this.drive = drive;
        this.qualified = qualified;
        this.analytics = analytics;
        // Trailing slashes are stripped so URL building can always append "/..." — "base//"
        // becomes "base"; a null base becomes empty and every URL is then relative.
        this.appBase = appBase == null ? "" : appBase.trim().replaceAll("/+$", "");
        this.clock = clock;
        this.codeLimiter = new AddressHourlyLimiter(CODES_PER_IP_PER_HOUR, clock);
        this.signLimiter = new AddressHourlyLimiter(SIGNS_PER_IP_PER_HOUR, clock);
    }

    // ---------------------------------------------------------------- owner side

    public Map<String, Object> create(Owner owner, UUID attachmentId, List<SignerInput> signers,
                                      String orderMode, String message, String lang) {
        // Steps run in a fixed order: signer input is validated, the source is snapshotted and
        // measured, then the envelope, its signers and finally its fields are inserted.
        if (owner == null || owner.id() == null) throw new Rejected(401, "ERR_UNAUTHORIZED");
        var file = links.fileForOwner(attachmentId, owner.id())
                .orElseThrow(() -> new Rejected(404, "ERR_ITEM_NOT_FOUND"));
        // Signer validation runs before the source is read or rendered, so bad input fails without
        // conversion work.
        List<SignerInput> clean = cleanSigners(signers);
        byte[] original = links.content(file.id()).orElseThrow(() -> new Rejected(404, "ERR_ITEM_NOT_FOUND"));
        // A conversion failure surfaces as 422 from snapshot before anything is persisted.
        byte[] pdf = snapshot(file.name(), original);
        List<EnvelopePdf.PageSize> pages;
        List<EnvelopePdf.Suggestion> suggested;
        // Page sizes and field suggestions come from the snapshot bytes, not the source; an
        // unreadable PDF rejects with 422.
        try {
            pages = EnvelopePdf.pages(pdf);
            suggested = EnvelopePdf.suggest(pdf);
        } catch (IOException e) {
            throw new Rejected(422, "ERR_ENVELOPE_RENDER");
        }
        Instant now = clock.instant();
        UUID id = UUID.randomUUID();
        // The document's text decides the envelope language and the draft warnings.
        String docText = EnvelopePdf.text(pdf, 50);
        String docLang = DocxSignFields.documentLang(lang(lang), docText);
        // Two hashes are kept: the first, of the source bytes, is what send and checkFresh later
        // compare against; the second is of the snapshot. The envelope starts in status "draft".
        var env = new SignEnvelopeStore.Envelope(id, owner.id(), file.workspaceId(), file.id(),
                cut(file.name(), 255), SignedPdfAssembler.sha256(original), SignedPdfAssembler.sha256(pdf),
                pagesJson(pages), order(orderMode), "draft", cut(owner.name(), 160),
                SendLinkService.normalizeEmail(owner.email()), message(message), docLang, now, null, null, null, null, null, false);
        // The snapshot stored here is what store.pdf returns later for stamping, page rendering
        // and the preview.
        store.insert(env, pdf);
        List<SignEnvelopeStore.Signer> saved = new ArrayList<>();
        // The list index becomes the signer's ord, which drives sequential order and the party
        // index used for fields; colours cycle with i % 10.
        for (int i = 0; i < clean.size(); i++) {
            var s = new SignEnvelopeStore.Signer(UUID.randomUUID(), id, i, clean.get(i).name(),
                    clean.get(i).email(), COLORS.get(i % COLORS.size()), null, "waiting",
                    null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
            store.insertSigner(s);
            saved.add(s);
        }
        List<SignEnvelopeStore.Field> fields = new ArrayList<>();
        // Only when the feature flag is on; docxWithFields further requires a .docx name and at
        // least one inserted signature field, else null.
        var inDocx = docxFields ? docxWithFields(file.name(), original, saved.size(), docLang) : null;
        if (inDocx != null) {
            // The markers are in the document, so the document keeps them and
            // the marker-derived IDs become the fields the signer works with.
            store.setDocx(id, inDocx.docx());
            // Each marker field's party index selects the signer saved at that position; geometry
            // is zero and source "docx", since position lives in the document rather than on a
            // page overlay.
            for (var df : inDocx.fields()) {
                if (fields.size() >= MAX_FIELDS) break;
                fields.add(new SignEnvelopeStore.Field(df.id(), id, saved.get(df.party()).id(),
                        df.kind(), 0, 0, 0, 0, 0, "docx", null, null));
            }
            suggested = List.of(); // marker placement replaces the suggestions
        }
        // Skips "line" suggestions and those for a party beyond the signer count; a negative party
        // is moved to the first signer by Math.max.
        for (EnvelopePdf.Suggestion s : suggested) {
            if (fields.size() >= MAX_FIELDS) break;
            if (s.kind().equals("line") || s.party() >= saved.size()) continue;
            var who = saved.get(Math.max(0, s.party()));
            var r = s.rect();
            fields.add(new SignEnvelopeStore.Field(UUID.randomUUID(), id, who.id(), s.kind(),
                    r.page(), r.x(), r.y(), r.w(), r.h(), "auto", null, null));
        }
        // Writes the full field list at once, capped at MAX_FIELDS by the two loops above.
        store.replaceFields(id, fields);
        var view = ownerView(store.byId(id).orElseThrow());
        // The warnings go only into this response; nothing about them is stored.
        view.putAll(draftWarnings(docText));
        return view;
    }

    /** Counts unfilled [placeholders] and detects drafting notes in the document
     *  text, for the owner's warnings. */
    static Map<String, Object> draftWarnings(String text) {
        // Works on possibly null text; with null it reports zero unfilled places and no drafting
        // notes.
        var m = new LinkedHashMap<String, Object>();
        int unfilled = 0;
        if (text != null) {
            Matcher u = UNFILLED.matcher(text);
            while (u.find()) unfilled++;
        }
        m.put("unfilledPlaces", unfilled);
        // A single case-insensitive match anywhere is enough to set the flag.
        m.put("draftNotes", text != null && DRAFT_NOTES.matcher(text).find());
        return m;
    }

    /** The owner view; a sent envelope is first checked against its source and a
     *  pending final PDF is retried. */
    public Map<String, Object> ownerEnvelope(UUID ownerId, UUID id) {
        // checkFresh runs first, so a changed source resets the envelope before retryFinal looks
        // at it; retryFinal then acts only on "sent" envelopes.
        var e = owned(ownerId, id);
        return ownerView(retryFinal(checkFresh(e)));
    }

    /** Per-signer progress for the owner: status, whether the link was opened and when
     *  the signer signed. */
    public Map<String, Object> ownerProgress(UUID ownerId, UUID id) {
        // Unlike ownerEnvelope, this does not run checkFresh or retryFinal; it reports stored
        // state as is.
        var e = owned(ownerId, id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", e.id());
        out.put("status", e.status());
        out.put("sentAt", e.sentAt());
        out.put("completedAt", e.completedAt());
        List<Map<String, Object>> signers = new java.util.ArrayList<>();
        for (var s : store.signers(e.id())) {
            Map<String, Object> signer = new LinkedHashMap<>();
            signer.put("id", s.id());
            signer.put("name", s.name());
            signer.put("email", s.email());
            signer.put("status", s.status());
            // Opening is asked of the Send-link service per signer link; the other-device flag
            // comes from the envelope store.
            signer.put("opened", links.opened(s.linkId()));
            signer.put("openedFromAnotherDevice", store.openedFromAnotherDevice(s.id()));
            signer.put("signedAt", s.signedAt());
            signers.add(signer);
        }
        out.put("signers", signers);
        return out;
    }

    /** The sender's coarse-grained progress: opened, agreed, signed. */
    public Map<String, Object> senderProgress(UUID ownerId, UUID id) {
        // Gives only three booleans, with no per-signer names or addresses.
        var e = owned(ownerId, id);
        var signers = store.signers(e.id());
        // "Agreed" once any signer has signed.
        boolean agreed = signers.stream().anyMatch(s ->
                "signed".equals(s.status()));
        boolean signed = "completed".equals(e.status());
        // "Opened" if any signer opened their link, without telling which one.
        boolean opened = agreed || signed
                || signers.stream().anyMatch(s -> links.opened(s.linkId()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("opened", opened);
        out.put("agreed", agreed || signed);
        out.put("signed", signed);
        return out;
    }

    /**
     * The attachment id narrows the listing through the store; the summaries carry no signers or
     * fields.
     */
    public List<Map<String, Object>> ownerList(UUID ownerId, UUID attachmentId) {
        if (ownerId == null) throw new Rejected(401, "ERR_UNAUTHORIZED");
        List<Map<String, Object>> out = new ArrayList<>();
        for (var e : store.forOwner(ownerId, attachmentId)) out.add(summary(e));
        return out;
    }

    /**
     * Only a draft may change; after send the fields, order, message and language are frozen.
     */
    public Map<String, Object> saveDraft(UUID ownerId, UUID id, List<FieldInput> fields,
                                         String orderMode, String message, String lang) {
        var e = owned(ownerId, id);
        if (!"draft".equals(e.status())) throw new Rejected(409, "ERR_ENVELOPE_SENT");
        List<SignEnvelopeStore.Signer> signers = store.signers(id);
        // Page count comes from the page sizes stored at creation and bounds every field's page
        // index.
        int pages = pageCount(e);
        // A docx envelope keeps its markers: the overlay must never overwrite
        // the fields that came from the document.
        boolean inDocx = store.hasDocx(id);
        // For a DOCX envelope incoming fields are dropped and the marker fields are left
        // untouched, but order, message and language below are still saved.
        if (fields == null || inDocx) fields = List.of();
        if (fields.size() > MAX_FIELDS) throw new Rejected(400, "ERR_ENVELOPE_FIELDS");
        List<SignEnvelopeStore.Field> out = new ArrayList<>();
        for (FieldInput f : fields) {
            // The signer index refers to the signer list's order; a null field or null index is
            // rejected the same way as an out-of-range one.
            if (f == null || f.signer() == null || f.signer() < 0 || f.signer() >= signers.size()) {
                throw new Rejected(400, "ERR_ENVELOPE_FIELD_SIGNER");
            }
            if (!FIELD_KINDS.contains(f.kind())) throw new Rejected(400, "ERR_ENVELOPE_FIELD_KIND");
            if (f.page() < 0 || f.page() >= pages) throw new Rejected(400, "ERR_ENVELOPE_FIELD_PAGE");
            // Coordinates are page fractions; clamp turns NaN or infinity into 0 and forces the
            // rest into [0, 1].
            double x = clamp(f.x()), y = clamp(f.y()), w = clamp(f.w()), h = clamp(f.h());
            // Requires at least 1% width and 0.5% height and lets x+w and y+h exceed 1 by 0.0001,
            // so floating-point sums like 0.6+0.4 still pass.
            if (w < 0.01 || h < 0.005 || x + w > 1.0001 || y + h > 1.0001) {
                throw new Rejected(400, "ERR_ENVELOPE_FIELD_RECT");
            }
            // Every saved field gets a new id, so field ids change on each draft save; only "auto"
            // is kept as source, any other value becomes "manual".
            out.add(new SignEnvelopeStore.Field(UUID.randomUUID(), id,
                    signers.get(f.signer()).id(), f.kind(), f.page(), x, y, w, h,
                    "auto".equals(f.source()) ? "auto" : "manual", null, null));
        }
        if (!inDocx) store.replaceFields(id, out);
        // A null argument keeps the stored value; a non-null one is normalised the same way create
        // normalises it.
        store.updateDraft(id, order(orderMode == null ? e.orderMode() : orderMode),
                message == null ? e.message() : message(message),
                lang == null ? e.lang() : lang(lang));
        return ownerView(store.byId(id).orElseThrow());
    }

    /**
     * Sending requires a draft, a signature field for every signer, and an unchanged source
     * document.
     */
    public Map<String, Object> send(Owner owner, UUID id) {
        var e = owned(owner == null ? null : owner.id(), id);
        if (!"draft".equals(e.status())) throw new Rejected(409, "ERR_ENVELOPE_SENT");
        List<SignEnvelopeStore.Signer> signers = store.signers(id);
        List<SignEnvelopeStore.Field> fields = store.fields(id);
        // Each signer needs at least one "signature" field; date, name or title fields alone do
        // not count.
        for (var s : signers) {
            boolean hasSignature = fields.stream().anyMatch(
                    f -> f.signerId().equals(s.id()) && f.kind().equals("signature"));
            if (!hasSignature) throw new Rejected(400, "ERR_ENVELOPE_NO_SIGNATURE_FIELD");
        }
        // The document we sign must still be the one we composited from.
        byte[] current = links.content(e.attachmentId())
                .orElseThrow(() -> new Rejected(404, "ERR_ITEM_NOT_FOUND"));
        // Compares against the source hash taken in create, so an attachment edited after drafting
        // blocks sending with 409.
        if (!SignedPdfAssembler.sha256(current).equals(e.docSha256())) {
            throw new Rejected(409, "ERR_ENVELOPE_DOCUMENT_CHANGED");
        }
        SendLinkService.Batch batch;
        try {
            // Creates one Send-link per signer in one batch, with recipients in signer order;
            // Send-link rejections are rethrown with the same status and code.
            batch = links.create(new SendLinkService.Sender(owner.id(), owner.name(), owner.email(), owner.ua()),
                    new SendLinkService.Request(e.attachmentId(),
                            signers.stream().map(s -> new SendLinkService.Recipient(s.email(), s.name())).toList(),
                            e.message(), 90, null, "contract", null, false, e.lang()));
        } catch (SendLinkService.Rejected r) {
            throw new Rejected(r.status, r.code);
        }
        Map<UUID, String> codesBySigner = new LinkedHashMap<>();
        Map<UUID, UUID> linksBySigner = new LinkedHashMap<>();
        // Pairs the i-th link with the i-th signer, which depends on the batch returning links in
        // the order the recipients were given.
        for (int i = 0; i < signers.size(); i++) {
            var c = batch.links().get(i);
            store.attachLink(signers.get(i).id(), c.id());
            codesBySigner.put(signers.get(i).id(), c.code());
            linksBySigner.put(signers.get(i).id(), c.id());
        }
        Instant now = clock.instant();
        // A conditional status change; false means the envelope is no longer a draft, and the
        // request fails with 409. The 80-bit verification hash is created here.
        if (!store.markSent(id, cut(owner.name(), 160), verifyCode(), now)) {
            throw new Rejected(409, "ERR_ENVELOPE_SENT");
        }
        // In sequential mode only the signer with ord 0 is invited now; the others are invited one
        // at a time by afterSigned.
        boolean sequential = "sequential".equals(e.orderMode());
        for (var s : signers) {
            if (sequential && s.ord() > 0) continue;
            // A failed invitation is only logged, so one bad address does not undo a send already
            // recorded.
            try {
                // Re-reads the envelope so each letter is built from the stored state after
                // markSent.
                invite(store.byId(id).orElseThrow(), s, codesBySigner.get(s.id()), owner);
            } catch (Rejected x) {
                log.warn("sign envelope {}: invitation mail failed for signer {}", id, s.id(), x);
            }
        }
        var out = ownerView(store.byId(id).orElseThrow());
        List<Map<String, Object>> urls = new ArrayList<>();
        for (var s : signers) {
            // Sequential signers after the first are left out only when they have an address and
            // will be mailed later; signers without one are listed, as the owner must pass their
            // link on.
            if (sequential && s.ord() > 0 && s.email() != null) continue; // delivered later
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("id", linksBySigner.get(s.id()));
            u.put("signerId", s.id());
            u.put("url", signerUrl(codesBySigner.get(s.id()), e.lang()));
            urls.add(u);
        }
        out.put("links", urls);
        return out;
    }

    /**
     * The owner signs as one of the signers with a qualified signature found for
     * this envelope's document hash.
     */
    public Map<String, Object> signQualified(Owner owner, UUID id, Map<String, String> values) {
        // Freshness is checked before status, so a changed source resets the envelope and the
        // reset check below then rejects.
        var e = checkFresh(owned(owner == null ? null : owner.id(), id));
        if ("reset".equals(e.status())) throw new Rejected(409, "ERR_ENVELOPE_RESET");
        // The owner's own signer row is found by the owner's email.
        String email = SendLinkService.normalizeEmail(owner.email());
        var me = store.signers(id).stream()
                .filter(s -> email != null && email.equals(s.email()))
                .findFirst()
                .orElseThrow(() -> new Rejected(403, "ERR_ENVELOPE_NOT_A_SIGNER"));
        // Enforces status "sent", not already signed, and the sequential turn, as for guest
        // signing.
        requireSignable(e, me);
        if (qualified == null) throw new Rejected(409, "ERR_ESIGN_DISABLED");
        // The qualified signature must match this attachment, owner and source hash; otherwise 409
        // and nothing is written.
        var q = qualified.find(e.attachmentId(), owner.id(), e.docSha256())
                .orElseThrow(() -> new Rejected(409, "ERR_ENVELOPE_NO_QUALIFIED_SIGNATURE"));
        Instant now = clock.instant();
        // The certificate owner's name first, then the account name, then the signer row's name.
        String name = firstNonBlank(plain(q.owner(), 160), firstNonBlank(plain(owner.name(), 160), me.name()));
        Map<UUID, String> fill = new LinkedHashMap<>();
        for (var f : store.fields(id)) {
            if (!f.signerId().equals(me.id())) continue;
            // A signature field is marked "signed", a date gets today's UTC date, a name field
            // takes the supplied value or the signer's name; title and other kinds must be
            // supplied.
            String v = switch (f.kind()) {
                case "signature" -> "signed";
                case "date" -> DATE.format(now);
                case "name" -> firstNonBlank(plain(values == null ? null : values.get(f.id().toString()), 160), name);
                default -> plain(values == null ? null : values.get(f.id().toString()), 160);
            };
            // A single empty field rejects the whole request before any state is written.
            if (v == null || v.isBlank()) throw new Rejected(400, "ERR_ENVELOPE_FIELD_EMPTY");
            fill.put(f.id(), v);
        }
        // markQualified is conditional; false means this signer already signed, so a second
        // attempt fails with 409 instead of overwriting.
        if (!store.markQualified(me.id(), now, name, cut(q.serial(), 80), cut(q.owner(), 255),
                q.notBefore(), q.notAfter(), q.legallySignificant(), e.docSha256())) {
            throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
        }
        // Field values are written only after the signer row is marked, with the same instant.
        fill.forEach((fid, v) -> store.fill(fid, v, now));
        // DOCX envelopes also get the values written into the document's own fields.
        store.docx(id).ifPresent(docx -> {
            Map<UUID, DocxSignFields.Value> docxValues = new LinkedHashMap<>();
            for (var f : store.fields(id)) {
                if (!f.signerId().equals(me.id()) || !"docx".equals(f.source())) continue;
                // A DOCX signature field gets a text stamp of the certificate serial, owner and
                // validity period instead of an image; other fields get the value just computed.
                docxValues.put(f.id(), "signature".equals(f.kind())
                        ? DocxSignFields.Value.text(EnvelopePdf.gostStamp(cut(q.serial(), 80),
                                cut(q.owner(), 255), q.notBefore(), q.notAfter()))
                        : DocxSignFields.Value.text(fill.get(f.id())));
            }
            if (!docxValues.isEmpty()) store.setDocx(id, DocxSignFields.fill(docx, docxValues));
        });
        // Completion errors are logged, not thrown; the owner still gets the view with their
        // signature recorded.
        finishSafely(e);
        return ownerView(store.byId(id).orElseThrow());
    }

    /**
     * Ownership first (404 or 401), then store.cancel; false from the store means the envelope was
     * already closed and gives 409.
     */
    public void cancel(UUID ownerId, UUID id) {
        owned(ownerId, id);
        if (!store.cancel(id)) throw new Rejected(409, "ERR_ENVELOPE_CLOSED");
    }

    /**
     * Empty until the envelope has completed and its final PDF is stored.
     */
    public Optional<byte[]> ownerFinalPdf(UUID ownerId, UUID id) {
        owned(ownerId, id);
        return store.finalPdf(id);
    }

    /**
     * Renders through the same cache as guest pages, so owner and signers share images.
     */
    public byte[] ownerPage(UUID ownerId, UUID id, int page) {
        return page(owned(ownerId, id), page);
    }

    // ---------------------------------------------------------------- signer side

    public Map<String, Object> guestState(String code, String lang, String sessionId) {
        // Resolves the live link to its signer and envelope, checks freshness, and retries a
        // pending final PDF before building the state.
        var g = guest(code);
        var e = retryFinal(checkFresh(g.envelope()));
        List<SignEnvelopeStore.Signer> signers = store.signers(e.id());
        // The signer is found by id in the freshly read list so its status reflects any signature
        // recorded since guest() ran.
        var me = signers.stream().filter(s -> s.id().equals(g.signer().id())).findFirst().orElseThrow();
        // The first browser session is claimed; any other session must verify
        // by email code before it counts as verified.
        boolean sessionVerificationRequired = false, sessionVerified = false;
        // Session binding applies only to signers with an address, since only they can prove
        // themselves by email code.
        if (me.email() != null) {
            String hash = sessionHashOrNull(sessionId);
            if (hash != null) {
                // The store records the first session hash it sees and returns it. The first
                // browser gets its own hash back and needs no code. A second browser gets a
                // different hash and, unless already verified, must verify; each such visit is
                // recorded as a foreign-session sighting.
                String first = store.claimFirstSession(me.id(), hash);
                sessionVerified = store.isVerifiedSession(me.id(), hash);
                sessionVerificationRequired = !hash.equals(first) && !sessionVerified;
                if (sessionVerificationRequired) store.markForeignSessionSeen(me.id(), clock.instant());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("envelopeId", e.id());
        out.put("fileName", e.fileName());
        out.put("status", e.status());
        out.put("orderMode", e.orderMode());
        out.put("senderName", e.senderName());
        out.put("message", e.message());
        out.put("pages", pagesFor(e));
        // Changes with every recorded signature, so the client can drop its
        // cached page images.
        out.put("pagesVersion", signedCount(signers));
        out.put("documentSha256", e.docSha256());
        // Tells the client whether to show the DOCX viewer or PDF page images.
        out.put("mode", store.hasDocx(e.id()) ? "docx" : "pdf");
        out.put("me", signerView(me, true));
        // Whether this signer may sign now, given the order mode.
        out.put("myTurn", myTurn(e, signers, me));
        out.put("signers", signers.stream().map(s -> signerView(s, false)).toList());
        out.put("fields", store.fields(e.id()).stream()
                .map(f -> fieldView(f, signers, me.id())).toList());
        // The signer's own address is shown masked here, even though signerView for "me" has the
        // full address.
        out.put("emailMasked", SignEmailCodes.maskEmail(me.email()));
        out.put("emailRequired", me.email() != null);
        out.put("intendedSignerName", nameOf(me));
        out.put("sessionVerificationRequired", sessionVerificationRequired);
        out.put("sessionVerified", sessionVerified);
        // The agreement shown must match the one sign later records: email signers get the
        // standard text, others the no-email text.
        out.put("agreement", me.email() != null ? agreement(lang) : agreementNoEmail(lang));
        out.put("verifyUrl", verifyUrl(e));
        // The download URL is added only once the envelope is completed.
        if ("completed".equals(e.status())) out.put("pdfUrl", "/v1/public/sign-envelopes/" + code + "/signed.pdf");
        return out;
    }

    /**
     * Page bounds and cache handling are in page(); no freshness check runs here.
     */
    public byte[] guestPage(String code, int page) {
        return page(guest(code).envelope(), page);
    }

    /**
     * Empty until the envelope has completed.
     */
    public Optional<byte[]> guestFinalPdf(String code) {
        return store.finalPdf(guest(code).envelope().id());
    }

    /** The download name: the file's base name with a " — signed.pdf" suffix,
     *  "contract.pdf" → "contract — signed.pdf". */
    public String ownerFinalName(UUID ownerId, UUID id) {
        // Ownership is checked even though only the file name is used.
        return signedName(owned(ownerId, id).fileName());
    }

    public String guestFinalName(String code) {
        return signedName(guest(code).envelope().fileName());
    }

    /**
     * Removes one trailing alphanumeric extension: "a.tar.gz" gives "a.tar — signed.pdf", and a
     * null name or bare ".pdf" gives "document — signed.pdf".
     */
    static String signedName(String fileName) {
        String base = fileName == null ? "" : fileName.replaceAll("\\.[A-Za-z0-9]+$", "").trim();
        return (base.isEmpty() ? "document" : base) + " — signed.pdf";
    }

    /**
     * A small PNG of the document's first page, used as the preview image in the
     * invitation letter.
     */
    public byte[] guestPreview(String code) {
        // Rendered from page 0 of the stored snapshot, not the stamped composite, with 560 passed
        // to pagePng. The key carries neither status nor signed count, so the image stays as first
        // rendered until evicted.
        var e = guest(code).envelope();
        String key = e.id() + ":preview";
        return pageCache.get(key, k -> {
            try {
                return EnvelopePdf.pagePng(store.pdf(e.id()).orElseThrow(), 0, 560);
            } catch (IOException x) {
                // Thrown inside the cache loader, so the Rejected reaches the caller and nothing
                // is cached.
                throw new Rejected(422, "ERR_ENVELOPE_RENDER");
            }
        });
    }

    public Map<String, Object> requestCode(String code, String lang, String ip) {
        // The limiter runs before the code lookup, so requests with invalid links also spend the
        // address's budget.
        if (!codeLimiter.allow(ip)) throw new Rejected(429, "ERR_SIGN_LIMIT");
        var g = guest(code);
        var e = checkFresh(g.envelope());
        requireSignable(e, g.signer());
        // Signers without an address sign without a code and cannot ask for one.
        if (g.signer().email() == null) throw new Rejected(409, "ERR_SIGN_NO_EMAIL");
        // Suppressed addresses get no code mail; the request is refused with 409 rather than
        // silently dropped.
        if (links.isSuppressed(g.signer().email())) throw new Rejected(409, "ERR_SIGN_UNSUBSCRIBED");
        // Codes are keyed by signer id within the envelope namespace; issue declines while a valid
        // code is outstanding.
        var issued = codes.issue(g.signer().id(), ENVELOPE_NS);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sentTo", SignEmailCodes.maskEmail(g.signer().email()));
        // Fixed in the response; it is not read back from the issued code.
        out.put("ttlSeconds", 600);
        if (!issued.issued()) {
            // A code that is still valid: never duplicate it, tell when to retry.
            out.put("retryAfter", issued.retryAfterSeconds());
            out.put("alreadySent", true);
            return out;
        }
        // The letter is in the envelope's language, not the lang parameter.
        var letter = EnvelopeLetters.code(e.lang(), issued.code(), e.fileName(), e.senderName());
        // A mail failure after issuing raises 503; the code stays issued, so an immediate retry
        // gets alreadySent.
        send(g.signer().email(), letter, e.senderName(), List.of());
        out.put("retryAfter", 60);
        return out;
    }

    /**
     * Lets a second browser become verified by entering the emailed code before signing.
     */
    public Map<String, Object> verifySession(String code, String emailCode, String sessionId,
                                             String lang, String ip) {
        if (!signLimiter.allow(ip)) throw new Rejected(429, "ERR_SIGN_LIMIT");
        var g = guest(code);
        var e = checkFresh(g.envelope());
        requireSignable(e, g.signer());
        if (g.signer().email() == null) throw new Rejected(409, "ERR_SIGN_NO_EMAIL");
        // Hashing validates the session id first, so a non-UUID id fails with 400 before the code
        // is checked or spent.
        String hash = sessionHash(sessionId);
        checkEmailCode(g.signer(), emailCode);
        // The session is marked verified before the code is consumed, so the code works once and
        // the session stays verified afterwards.
        store.verifySession(g.signer().id(), hash, clock.instant());
        codes.consume(g.signer().id(), ENVELOPE_NS);
        // The refreshed state for the now verified session.
        return guestState(code, lang, sessionId);
    }

    /**
     * Cheap input checks come before any store access, so malformed requests are refused before
     * the link is resolved.
     */
    public Map<String, Object> sign(String code, String emailCode, byte[] signaturePng,
                                    String signatureKind, String typedName, Map<String, String> values,
                                    boolean agree, String lang, String ip, String ua, String sessionId) {
        if (!signLimiter.allow(ip)) throw new Rejected(429, "ERR_SIGN_LIMIT");
        if (!agree) throw new Rejected(400, "ERR_SIGN_AGREE");
        String name = plain(typedName, 160);
        // The typed name is cleaned by plain and must keep at least two characters; it also
        // defaults the name fields.
        if (name == null || name.length() < 2) throw new Rejected(400, "ERR_SIGN_NAME");
        if (!SIGNATURE_KINDS.contains(signatureKind)) {
            throw new Rejected(400, "ERR_ENVELOPE_SIGNATURE_KIND");
        }
        // Normalisation returns null for unusable images, and that is refused before the link is
        // looked up.
        byte[] png = EnvelopePdf.normalizeSignature(signaturePng);
        if (png == null) throw new Rejected(400, "ERR_ENVELOPE_SIGNATURE_IMAGE");
        var g = guest(code);
        var e = checkFresh(g.envelope());
        // Reset is checked separately so its specific code is returned before requireSignable.
        if ("reset".equals(e.status())) throw new Rejected(409, "ERR_ENVELOPE_RESET");
        requireSignable(e, g.signer());
        // Only this signer's fields are filled; other signers' fields are left untouched.
        List<SignEnvelopeStore.Field> mine = store.fields(e.id()).stream()
                .filter(f -> f.signerId().equals(g.signer().id())).toList();
        // Every field of this signer must get a value.
        Map<UUID, String> fill = new LinkedHashMap<>();
        Instant now = clock.instant();
        // Same value rules as signQualified: every field of this signer must end up non-blank, or
        // nothing is saved.
        for (var f : mine) {
            String v = switch (f.kind()) {
                case "signature" -> "signed";
                case "date" -> DATE.format(now);
                case "name" -> firstNonBlank(plain(values == null ? null : values.get(f.id().toString()), 160), name);
                default -> plain(values == null ? null : values.get(f.id().toString()), 160);
            };
            if (v == null || v.isBlank()) throw new Rejected(400, "ERR_ENVELOPE_FIELD_EMPTY");
            fill.put(f.id(), v);
        }
        boolean withEmail = g.signer().email() != null;
        if (withEmail) {
            // A verified session signs without the code again; otherwise the emailed
            // code is checked and the session becomes verified.
            String hash = sessionHashOrNull(sessionId);
            // A verified session skips the code. Otherwise the code is checked, and a valid one
            // also verifies the supplied session, so that browser later skips the code too.
            // Without a session id the code is always required.
            if (hash == null || !store.isVerifiedSession(g.signer().id(), hash)) {
                checkEmailCode(g.signer(), emailCode);
                if (hash != null) store.verifySession(g.signer().id(), hash, clock.instant());
            }
        }
        // The agreement text is recorded in the signer's interface language.
        String l = SignAgreementTexts.normalize(lang);
        // markSigned is conditional; when a concurrent request already signed this signer it
        // returns false and this one fails with 409 before any field is filled.
        boolean signed = store.markSigned(g.signer().id(), now,
                withEmail ? METHOD : METHOD_NO_EMAIL,
                signatureKind, png, name, cut(ip, 64), cutUa(ua),
                withEmail ? SignAgreementTexts.text(l) : SignAgreementTexts.textNoEmail(l), l, e.docSha256());
        if (!signed) throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
        // Consumed only after the signature is stored, so a failed markSigned leaves the code
        // usable.
        if (withEmail) codes.consume(g.signer().id(), ENVELOPE_NS);
        fill.forEach((fid, v) -> store.fill(fid, v, now));
        // DOCX envelopes also get the values written into the document's own fields.
        store.docx(e.id()).ifPresent(docx -> {
            Map<UUID, DocxSignFields.Value> docxValues = new LinkedHashMap<>();
            for (var f : mine) {
                if (!"docx".equals(f.source())) continue;
                docxValues.put(f.id(), "signature".equals(f.kind())
                        ? DocxSignFields.Value.signature(png)
                        : DocxSignFields.Value.text(fill.get(f.id())));
            }
            if (!docxValues.isEmpty()) store.setDocx(e.id(), DocxSignFields.fill(docx, docxValues));
        });
        // Analytics run before completion, so the event is emitted even when assembly fails.
        docSigned(e, g, signatureKind, ua);
        finishSafely(e);
        // The returned state is rebuilt and so shows the envelope completed when this was the last
        // signature.
        return guestState(code, lang, sessionId);
    }

    /**
     * The signature and its field are already committed, so an assembly error
     * is no reason to reject the signer: they have performed their part. The
     * envelope keeps status=sent and the next open triggers the retry.
     */
    private void finishSafely(SignEnvelopeStore.Envelope e) {
        // Only RuntimeException is caught; complete turns its IOException into Rejected, a
        // RuntimeException, so assembly errors land here.
        try {
            afterSigned(e);
        } catch (RuntimeException x) {
            log.warn("sign envelope {}: final PDF failed, will retry on next open", e.id(), x);
        }
    }

    /**
     * Needs at least one signer and every signer signed; an envelope with an empty signer list is
     * never completed this way.
     */
    private SignEnvelopeStore.Envelope retryFinal(SignEnvelopeStore.Envelope e) {
        if (!"sent".equals(e.status())) return e;
        var signers = store.signers(e.id());
        if (!signers.isEmpty() && signers.stream().allMatch(s -> "signed".equals(s.status()))) {
            finishSafely(e);
            // Re-reads so the caller sees "completed" when the retry succeeded, or the old
            // envelope if the row vanished.
            return store.byId(e.id()).orElse(e);
        }
        return e;
    }

    /**
     * Reads signers again because the caller's list predates the signature just recorded.
     */
    private void afterSigned(SignEnvelopeStore.Envelope e) {
        List<SignEnvelopeStore.Signer> signers = store.signers(e.id());
        if (signers.stream().allMatch(s -> "signed".equals(s.status()))) {
            complete(e, signers);
        } else if ("sequential".equals(e.orderMode())) {
            // Invites the first waiting signer in the store's order; in parallel mode everyone was
            // invited at send, so nothing more happens.
            signers.stream().filter(s -> "waiting".equals(s.status())).findFirst()
                    .ifPresent(next -> inviteByLink(e, next));
        }
    }

    /**
     * A recipient's answer to the envelope (agree, question or disagree): stored,
     * emailed to the owner and passed on to the reply fanout when one is set.
     */
    public Map<String, Object> reply(String code, String answer, String question, String ip) {
        // The answer is trimmed and lower-cased, so " Agree " counts as "agree".
        String a = answer == null ? "" : answer.trim().toLowerCase(Locale.ROOT);
        if (!ANSWERS.contains(a)) throw new Rejected(400, "ERR_ENVELOPE_ANSWER");
        // Control characters become spaces and the length is capped.
        String q = question == null ? null : question.replaceAll("\\p{Cntrl}", " ").strip();
        if (q != null && q.length() > MAX_QUESTION_CHARS) q = q.substring(0, MAX_QUESTION_CHARS);
        if (q != null && q.isEmpty()) q = null;
        // A question must carry text; "disagree" may have text or none; "agree" always has its
        // text dropped.
        if ("question".equals(a) && q == null) throw new Rejected(400, "ERR_ENVELOPE_QUESTION");
        if ("agree".equals(a)) q = null; // "agree" carries no text
        // The limiter runs after input validation, so malformed requests do not spend the
        // address's budget.
        if (!signLimiter.allow(ip)) throw new Rejected(429, "ERR_SIGN_LIMIT");
        var g = guest(code);
        // Replies are taken only while the envelope is sent; a signer who has already signed
        // cannot reply.
        if (!"sent".equals(g.envelope().status())) throw new Rejected(409, "ERR_ENVELOPE_CLOSED");
        if ("signed".equals(g.signer().status())) throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
        // Stored before any mail, so the reply survives mail or fanout failures.
        store.insertReply(g.signer().linkId(), a, q, clock.instant());
        var letter = EnvelopeLetters.reply(g.envelope().lang(), g.envelope().fileName(),
                g.signer().name(), a, q, appBase + "/");
        boolean emailed = false;
        if (g.envelope().ownerEmail() != null) {
            // A mail failure only leaves emailed false; the stored reply is not rolled back.
            try { send(g.envelope().ownerEmail(), letter, null, List.of()); emailed = true; }
            catch (Rejected ignored) { /* the store already holds the fact */ }
        }
        // A failing fanout does not fail the reply: it is already stored.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("answer", a);
        // Always true once the reply is stored; emailed reports the owner mail separately.
        out.put("delivered", true);
        out.put("emailed", emailed);
        if (replies != null) {
            try {
                // Fanout results are merged into the response and can overwrite the keys set
                // above.
                out.putAll(replies.onReply(g.envelope(), g.signer().name(), a, q, letter));
            } catch (RuntimeException ignored) {
                // the reply stays stored
            }
        }
        return out;
    }

    /** Everything recipients have sent back on this envelope. */
    public java.util.List<SignEnvelopeStore.Reply> ownerReplies(java.util.UUID ownerId, java.util.UUID id) {
        // Ownership is checked first; the store lists replies by envelope id.
        return store.replies(owned(ownerId, id).id());
    }

    // ------------------------------------------------------ public verification

    public Map<String, Object> verify(String hash) {
        // Needs no login: anyone holding the 20-hex verification hash sees this record, with
        // signer emails masked.
        var e = verified(hash);
        List<SignEnvelopeStore.Signer> signers = store.signers(e.id());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("fileName", e.fileName());
        out.put("status", e.status());
        out.put("senderName", e.senderName());
        out.put("sentAt", e.sentAt());
        out.put("completedAt", e.completedAt());
        out.put("resetAt", e.resetAt());
        out.put("documentSha256", e.docSha256());
        out.put("finalSha256", e.finalSha256());
        List<Map<String, Object>> who = new ArrayList<>();
        for (var s : signers) {
            Map<String, Object> m = new LinkedHashMap<>();
            // The name the signer typed when signing is preferred over the owner-entered name.
            m.put("name", s.typedName() != null ? s.typedName() : s.name());
            m.put("email", SignEmailCodes.maskEmail(s.email()));
            m.put("status", s.status());
            m.put("signedAt", s.signedAt());
            m.put("method", s.method());
            m.put("signatureKind", s.signatureKind());
            // Valid only if signed against the envelope's document hash and the
            // envelope is neither reset nor canceled.
            m.put("valid", "signed".equals(s.status()) && s.signedAt() != null
                    && e.docSha256().equals(s.sha256Seen())
                    && !"reset".equals(e.status()) && !"canceled".equals(e.status()));
            who.add(m);
        }
        out.put("signers", who);
        out.put("makeOwnUrl", makeOwnUrl(e));
        out.put("makeOwnTemplate", makeOwnFromCatalog(e));
        try {
            // Page sizes of the document as currently viewed.
            byte[] view = publicViewPdf(e, signers);
            List<Map<String, Object>> pages = new ArrayList<>();
            for (var p : EnvelopePdf.pages(view)) {
                Map<String, Object> page = new LinkedHashMap<>();
                page.put("width", Double.parseDouble(round(p.width())));
                page.put("height", Double.parseDouble(round(p.height())));
                pages.add(page);
            }
            // Pages beyond the document's own are the appended certificate pages.
            int documentPages = EnvelopePdf.pages(store.pdf(e.id()).orElseThrow()).size();
            out.put("pages", pages);
            out.put("documentPages", documentPages);
            out.put("certificatePages", Math.max(0, pages.size() - documentPages));
        } catch (IOException | RuntimeException x) {
            throw new Rejected(422, "ERR_ENVELOPE_RENDER");
        }
        out.put("hasPdf", store.finalPdf(e.id()).isPresent());
        // A Word download is offered only for completed envelopes from a .docx source that still
        // have a stored DOCX, matching publicWord's checks.
        out.put("hasWord", "completed".equals(e.status())
                && e.fileName().toLowerCase(Locale.ROOT).endsWith(".docx")
                && store.hasDocx(e.id()));
        return out;
    }

    /**
     * Bounds are checked against the viewed PDF, which includes certificate pages once complete;
     * this path does not use the page cache.
     */
    public byte[] publicPage(String hash, int page) {
        var e = verified(hash);
        try {
            byte[] pdf = publicViewPdf(e, store.signers(e.id()));
            if (page < 0 || page >= EnvelopePdf.pages(pdf).size()) {
                throw new Rejected(404, "ERR_ENVELOPE_PAGE");
            }
            return EnvelopePdf.pagePng(pdf, page, 1100);
        } catch (IOException x) {
            throw new Rejected(422, "ERR_ENVELOPE_RENDER");
        }
    }

    /**
     * Empty until completion, even though the verify page itself is public from send on.
     */
    public Optional<byte[]> publicPdf(String hash) {
        return store.finalPdf(verified(hash).id());
    }

    /**
     * The final Word document of a completed DOCX envelope, marked with the
     * signing record and the verification link.
     */
    public Optional<byte[]> publicWord(String hash) {
        // Returns empty unless completed and the file name ends in .docx.
        var e = verified(hash);
        if (!"completed".equals(e.status())
                || !e.fileName().toLowerCase(java.util.Locale.ROOT).endsWith(".docx")) {
            return Optional.empty();
        }
        Optional<byte[]> docx = store.docx(e.id());
        if (docx.isEmpty()) return Optional.empty();
        // The stored DOCX already holds every signer's values; mark adds the signing lines and
        // verify link at download time.
        return Optional.of(FinalDocx.mark(docx.get(), finalLines(e, store.signers(e.id())), verifyUrl(e)));
    }

    public String publicPdfName(String hash) { return signedName(verified(hash).fileName()); }

    /**
     * Same base-name rule as signedName but with a .docx suffix.
     */
    public String publicWordName(String hash) {
        String fileName = verified(hash).fileName();
        String base = fileName.replaceAll("\\.[A-Za-z0-9]+$", "").trim();
        return (base.isEmpty() ? "document" : base) + " — signed.docx";
    }

    private SignEnvelopeStore.Envelope verified(String hash) {
        // The hash is trimmed and lower-cased, then must be exactly 20 hex digits, the length
        // verifyCode produces; anything else is 404 without a store lookup.
        String h = hash == null ? "" : hash.trim().toLowerCase(Locale.ROOT);
        if (!h.matches("[0-9a-f]{20}")) throw new Rejected(404, "ERR_ENVELOPE_NOT_FOUND");
        return store.byVerifyHash(h).orElseThrow(() -> new Rejected(404, "ERR_ENVELOPE_NOT_FOUND"));
    }

    /** The current document view: the final PDF once complete, else the live compositing. */
    private byte[] publicViewPdf(SignEnvelopeStore.Envelope e, List<SignEnvelopeStore.Signer> signers) throws IOException {
        // A completed envelope always shows its stored final PDF; before that, DOCX envelopes show
        // the rendering of their current DOCX and PDF envelopes the stamped snapshot.
        var done = store.finalPdf(e.id());
        if (done.isPresent()) return done.get();
        return store.hasDocx(e.id()) ? docxPdf(e, signers) : stamped(e, signers);
    }

    // --------------------------------------------------------------------- helpers

    private Guest guest(String code) {
        // Goes from the live Send-link to its signer row and then to the envelope; a link not tied
        // to an envelope yields 404.
        SendLinkService.Opened o;
        try {
            // Send-link rejections are rethrown here with their own status and code.
            o = links.live(code);
        } catch (SendLinkService.Rejected r) {
            throw new Rejected(r.status, r.code);
        }
        var s = store.signerByLink(o.link().id()).orElseThrow(() -> new Rejected(404, "ERR_ENVELOPE_NOT_FOUND"));
        var e = store.byId(s.envelopeId()).orElseThrow(() -> new Rejected(404, "ERR_ENVELOPE_NOT_FOUND"));
        return new Guest(e, s);
    }

    private void checkEmailCode(SignEnvelopeStore.Signer signer, String emailCode) {
        // Maps the code outcome to HTTP-like errors: wrong code 400, too many attempts 429, and
        // any other non-OK outcome 410.
        switch (codes.check(signer.id(), ENVELOPE_NS, emailCode, false)) {
            case OK -> { }
            case INVALID -> throw new Rejected(400, "ERR_SIGN_CODE_INVALID");
            case BURNED -> throw new Rejected(429, "ERR_SIGN_CODE_BURNED");
            default -> throw new Rejected(410, "ERR_SIGN_CODE_EXPIRED");
        }
    }

    /** Session ids must be UUIDs; only their SHA-256 hex is kept. */
    private static String sessionHash(String sessionId) {
        // Parsing as UUID validates the format only; the hash is taken over the original string,
        // so differently cased forms of one UUID hash differently. A null id throws
        // NullPointerException, which also becomes 400.
        try {
            UUID.fromString(sessionId);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(sessionId.getBytes(StandardCharsets.US_ASCII)));
        } catch (IllegalArgumentException | NullPointerException | NoSuchAlgorithmException e) {
            throw new Rejected(400, "ERR_SIGN_SESSION");
        }
    }

    /**
     * Null or blank means no session, which callers treat as unverified without an error.
     */
    private static String sessionHashOrNull(String sessionId) {
        return sessionId == null || sessionId.isBlank() ? null : sessionHash(sessionId);
    }

    /**
     * An envelope belonging to another owner yields the same 404 as a missing one.
     */
    private SignEnvelopeStore.Envelope owned(UUID ownerId, UUID id) {
        if (ownerId == null) throw new Rejected(401, "ERR_UNAUTHORIZED");
        return store.byId(id).filter(e -> ownerId.equals(e.ownerUserId()))
                .orElseThrow(() -> new Rejected(404, "ERR_ENVELOPE_NOT_FOUND"));
    }

    /**
     * Only "sent" envelopes are signable; reset, completed and any other status, such as draft or
     * canceled, each reject with their own code.
     */
    private void requireSignable(SignEnvelopeStore.Envelope e, SignEnvelopeStore.Signer s) {
        switch (e.status()) {
            case "sent" -> {
                if ("signed".equals(s.status())) throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
                if (!myTurn(e, store.signers(e.id()), s)) {
                    throw new Rejected(409, "ERR_ENVELOPE_NOT_YOUR_TURN");
                }
            }
            case "reset" -> throw new Rejected(409, "ERR_ENVELOPE_RESET");
            case "completed" -> throw new Rejected(409, "ERR_SIGN_ALREADY_SIGNED");
            default -> throw new Rejected(409, "ERR_ENVELOPE_CLOSED");
        }
    }

    /**
     * In sequential mode every signer with a lower ord must have signed. With ords 0, 1 and 2,
     * signer 2 may sign only after 0 and 1 have; in parallel mode anyone unsigned may sign.
     */
    private static boolean myTurn(SignEnvelopeStore.Envelope e, List<SignEnvelopeStore.Signer> all,
                                  SignEnvelopeStore.Signer me) {
        if (!"sent".equals(e.status()) || "signed".equals(me.status())) return false;
        if (!"sequential".equals(e.orderMode())) return true;
        return all.stream().filter(s -> s.ord() < me.ord()).allMatch(s -> "signed".equals(s.status()));
    }

    /**
     * A sent envelope whose source document is gone or changed is reset: all
     * signatures are dropped, and invited or signed signers and the owner are
     * notified.
     */
    private SignEnvelopeStore.Envelope checkFresh(SignEnvelopeStore.Envelope e) {
        // Only "sent" envelopes are compared; drafts and finished envelopes keep their state.
        if (!"sent".equals(e.status())) return e;
        var now = links.content(e.attachmentId());
        // A source that can no longer be read counts as changed as well.
        boolean changed = now.isEmpty()
                || !SignedPdfAssembler.sha256(now.get()).equals(e.docSha256());
        if (!changed) return e;
        // Signers are read before the reset so the mails go to those who were invited or had
        // signed before signatures were dropped.
        List<SignEnvelopeStore.Signer> signers = store.signers(e.id());
        // store.reset is conditional, so when several requests see the change at once only the one
        // that wins sends the mails.
        if (store.reset(e.id(), clock.instant())) {
            // Old signatures do not carry over to a changed document.
            store.unsignAll(e.id());
            // Clears the whole cache, every envelope's entries included, since the old composites
            // no longer match any current state.
            pageCache.invalidateAll();
            for (var s : signers) {
                // Only signers with an address who were invited or had signed get a reset letter;
                // a mail failure is logged and the loop goes on.
                if (s.email() != null && (s.invitedAt() != null || "signed".equals(s.status()))) {
                    var l = EnvelopeLetters.reset(e.lang(), e.fileName(), e.senderName(), false);
                    try {
                        send(s.email(), l, e.senderName(), List.of());
                    } catch (Rejected x) {
                        log.warn("sign envelope {}: reset mail failed for signer {}", e.id(), s.id(), x);
                    }
                }
            }
            if (e.ownerEmail() != null) {
                try {
                    send(e.ownerEmail(), EnvelopeLetters.reset(e.lang(), e.fileName(), e.senderName(), true), null, List.of());
                } catch (Rejected x) {
                    log.warn("sign envelope {}: reset mail to owner failed", e.id(), x);
                }
            }
        }
        // Re-reads so callers see status "reset"; if another request did the reset, this returns
        // that stored state.
        return store.byId(e.id()).orElse(e);
    }

    private void invite(SignEnvelopeStore.Envelope e, SignEnvelopeStore.Signer s, String code, Owner owner) {
        // The URL and preview carry the link code, so the invitation works without login.
        String url = signerUrl(code, e.lang());
        String preview = appBase + "/v1/public/sign-envelopes/" + code + "/preview.png";
        // A signer without an address is only marked invited; the owner passes the link on from
        // the list that send returns.
        if (s.email() == null) {
            // No address: the signer only gets the link the owner passes on.
            store.markInvited(s.id(), clock.instant());
            return;
        }
        // The unsubscribe link targets our own suppression endpoint.
        String unsubscribe = appBase + "/v1/public/send-links/unsubscribe?t="
                + links.unsubscribeToken(s.email());
        var l = EnvelopeLetters.invite(e.lang(), s.name(), e.senderName(), e.fileName(),
                e.message(), url, preview, unsubscribe, makeOwnUrl(e), makeOwnFromCatalog(e));
        // Reply-To: answers to the letter go to the owner.
        Map<String, String> headers = new LinkedHashMap<>();
        // Only set when an owner is passed; sequential invites through inviteByLink pass none and
        // so have no Reply-To.
        if (owner != null && owner.email() != null) headers.put("Reply-To", owner.email());
        headers.put("List-Unsubscribe", "<" + unsubscribe + ">");
        // Marks the unsubscribe link for one-click unsubscribe, the List-Unsubscribe-Post form
        // defined in RFC 8058.
        headers.put("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
        // Suppressed addresses get no letter.
        if (s.email() != null && !links.isSuppressed(s.email())) {
            send(s.email(), l, e.senderName(), List.of(), headers);
        }
        store.markInvited(s.id(), clock.instant());
    }

    /**
     * Used for sequential follow-up invites, where the code from send is not at hand.
     */
    private void inviteByLink(SignEnvelopeStore.Envelope e, SignEnvelopeStore.Signer next) {
        if (next.email() == null) {
            store.markInvited(next.id(), clock.instant());
            return;
        }
        // Reissuing returns a fresh code for the existing link, which goes into the letter.
        String code = links.reissue(next.linkId());
        invite(e, next, code, null);
    }

    /**
     * Assembly first; only after store.complete records the result do the callback, mails and
     * Drive copies run, so a failed assembly leaves the envelope sent for retryFinal.
     */
    private void complete(SignEnvelopeStore.Envelope e, List<SignEnvelopeStore.Signer> signers) {
        try {
            var signedDocx = store.docx(e.id());
            // A DOCX envelope is rendered from its filled DOCX; otherwise the signed values are
            // stamped onto the snapshot.
            byte[] stamped = signedDocx.isPresent()
                    ? snapshot(e.fileName(), signedDocx.get()) : stamped(e, signers);
            var a = assembler.get();
            byte[] withCerts = stamped;
            // Every signer but the last gets a certificate page; the last one's
            // data goes to the assembler itself.
            for (int i = 0; i < signers.size() - 1; i++) {
                var cert = certificate.render(certData(e, signers.get(i), false));
                withCerts = append(withCerts, cert.pdf());
            }
            var r = a.assemble(withCerts, certData(e, signers.get(signers.size() - 1), false));
            // A conditional completion; false means another request completed first, so this one
            // returns without sending duplicate mails.
            if (!store.complete(e.id(), r.pdf(), r.sha256After(), r.devSeal(), clock.instant())) {
                return;
            }
            if (onCompleted != null) {
                // A failing callback is ignored so it cannot block the completion letters.
                try { onCompleted.accept(e.id()); } catch (RuntimeException x) { }
            }
            // Strips one trailing extension for the attachment and Drive names.
            String base = e.fileName().replaceAll("\\.[A-Za-z0-9]+$", "");
            List<Attachment> files = List.of(
                    new Attachment(base + " — signed.pdf", "application/pdf", r.pdf()));
            // Every signer with an address gets the final PDF; the owner's letter
            // links to the owner view, the others' to their own final download.
            var names = signers.stream().map(SignEnvelopeService::nameOf).toList();
            var brand = letterBrand();
            // The owner appears as the letters' sender only with a confirmed sender address.
            var from = e.ownerEmail() != null && links.senderConfirmed(e.ownerUserId())
                    ? new ReminderTexts.Sender(e.senderName(), e.ownerEmail(), true) : null;
            for (var s : signers) {
                if (s.email() == null) continue;
                // Compares addresses ignoring case. The owner as signer gets the owner view link,
                // no sender override, no unsubscribe and no make-your-own link; other signers get
                // their signed final-download link.
                boolean owner = e.ownerEmail() != null && e.ownerEmail().equalsIgnoreCase(s.email());
                String unsubscribe = appBase + "/v1/public/send-links/unsubscribe?t="
                        + links.unsubscribeToken(s.email());
                var l = EnvelopeLetters.completedLoop(e.lang(), e.fileName(), names,
                        owner ? ownerOpenUrl(e) : finalOpenUrl(e, s), verifyUrl(e), brand,
                        owner ? null : from, e.senderName(),
                        owner ? null : unsubscribe, owner ? null : makeOwnUrl(e),
                        makeOwnFromCatalog(e));
                try {
                    sendLoop(s.email(), l, files);
                } catch (Rejected x) {
                    log.warn("sign envelope {}: completion mail failed for signer {}", e.id(), s.id(), x);
                }
            }
            // An owner who is not among the signers still gets a completion letter, linking to the
            // owner view.
            if (e.ownerEmail() != null && signers.stream().noneMatch(s ->
                    e.ownerEmail().equalsIgnoreCase(String.valueOf(s.email())))) {
                try {
                    sendLoop(e.ownerEmail(), EnvelopeLetters.completedLoop(e.lang(), e.fileName(), names,
                            ownerOpenUrl(e), verifyUrl(e), brand, null, e.senderName(), null), files);
                } catch (Rejected x) {
                    log.warn("sign envelope {}: completion mail to owner failed", e.id(), x);
                }
            }
            // The final PDF is saved next to the original.
            if (drive != null) {
                try {
                    drive.saveNextTo(e.attachmentId(), e.ownerUserId(),
                            base + " — подписан.pdf", "application/pdf", r.pdf());
                    // DOCX: the Word document with the filled fields, next to its signed PDF.
                    if (e.fileName().toLowerCase(java.util.Locale.ROOT).endsWith(".docx")) {
                        // The Word copy is made only when the source still has the hash signers
                        // saw; the filled DOCX is preferred over the raw source.
                        var original = links.content(e.attachmentId()).orElse(null);
                        if (original != null && SignedPdfAssembler.sha256(original).equals(e.docSha256())) {
                            byte[] docx = FinalDocx.mark(signedDocx.orElse(original), finalLines(e, signers), verifyUrl(e));
                            drive.saveNextTo(e.attachmentId(), e.ownerUserId(),
                                    base + " — финальная, подписана.docx",
                                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx);
                        }
                    }
                } catch (RuntimeException ignored) {
                    // The signed document is already recorded and downloadable;
                    // a Drive copy is a convenience, not a reason to roll back.
                }
            }
        } catch (IOException x) {
            throw new Rejected(500, "ERR_ENVELOPE_FINAL");
        }
    }

    private List<String> finalLines(SignEnvelopeStore.Envelope e, List<SignEnvelopeStore.Signer> signers) {
        // The lines are a fixed heading, one line per signer with the signing minute in UTC, the
        // document hash and the verification URL.
        List<String> out = new ArrayList<>();
        out.add("ФИНАЛЬНАЯ ВЕРСИЯ — ПОДПИСАНА В LAYERS");
        for (var s : signers) {
            out.add(nameOf(s) + " — " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
                    .withZone(ZoneOffset.UTC).format(s.signedAt()));
        }
        out.add("SHA-256 документа: " + e.docSha256());
        out.add("Проверка: " + verifyUrl(e));
        return out;
    }

    /** Live composite: filled field values on top of the original pages. */
    private byte[] stamped(SignEnvelopeStore.Envelope e, List<SignEnvelopeStore.Signer> signers) throws IOException {
        // Only signed signers' filled fields are drawn, so a partial composite shows exactly the
        // signatures recorded so far.
        byte[] pdf = store.pdf(e.id()).orElseThrow();
        List<EnvelopePdf.Stamp> stamps = new ArrayList<>();
        Map<UUID, SignEnvelopeStore.Signer> byId = new LinkedHashMap<>();
        signers.forEach(s -> byId.put(s.id(), s));
        for (var f : store.fields(e.id())) {
            var s = byId.get(f.signerId());
            if (s == null || !"signed".equals(s.status()) || f.value() == null) continue;
            var r = new EnvelopePdf.Rect(f.page(), f.x(), f.y(), f.w(), f.h());
            // A qualified signature is stamped with the certificate's serial,
            // owner and period of validity.
            if (f.kind().equals("signature") && "qualified".equals(s.method())) {
                stamps.add(new EnvelopePdf.Stamp(r, "gost", null,
                        EnvelopePdf.gostStamp(s.certSerial(), s.certOwner(),
                                s.certNotBefore(), s.certNotAfter()), null));
            } else if (f.kind().equals("signature")) {
                // A signature field without a stored image is skipped instead of failing the
                // composite.
                byte[] png = store.signaturePng(s.id()).orElse(null);
                if (png == null) continue;
                stamps.add(new EnvelopePdf.Stamp(r, f.kind(), png, null,
                        EnvelopePdf.caption(nameOf(s), s.signedAt(), e.docSha256(), shortVerify(e), e.lang())));
            } else {
                stamps.add(new EnvelopePdf.Stamp(r, f.kind(), null, f.value(), null));
            }
        }
        // With nothing to stamp the snapshot bytes are returned unchanged, with no PDF rewrite.
        return stamps.isEmpty() ? pdf : EnvelopePdf.stamp(pdf, stamps);
    }

    private byte[] page(SignEnvelopeStore.Envelope e, int page) {
        // Bounds come from pagesFor, so DOCX envelopes are checked against their current
        // rendering.
        if (page < 0 || page >= pagesFor(e).size()) throw new Rejected(404, "ERR_ENVELOPE_PAGE");
        List<SignEnvelopeStore.Signer> signers = store.signers(e.id());
        // A new signature changes the composite: the cache key carries the
        // signed count so that nobody sees the previous step after signing.
        String key = e.id() + ":" + e.status() + ":" + signedCount(signers) + ":" + page;
        return pageCache.get(key, k -> {
            try {
                byte[] pdf = store.hasDocx(e.id()) ? docxPdf(e, signers) : stamped(e, signers);
                return EnvelopePdf.pagePng(pdf, page, 1100);
            } catch (IOException x) {
                throw new Rejected(422, "ERR_ENVELOPE_RENDER");
            }
        });
    }

    /** PDF rendering of the envelope's current DOCX, cached per signed count. */
    private byte[] docxPdf(SignEnvelopeStore.Envelope e, List<SignEnvelopeStore.Signer> signers) {
        // Keyed by the signed count only; with two of three signed, key "id:docx-pdf:2" is reused
        // until a further signature changes the DOCX.
        String key = e.id() + ":docx-pdf:" + signedCount(signers);
        return pageCache.get(key, k -> snapshot(e.fileName(), store.docx(e.id()).orElseThrow()));
    }

    /** Page sizes; for DOCX envelopes taken from the current rendering, falling back to the stored ones. */
    private List<Map<String, Object>> pagesFor(SignEnvelopeStore.Envelope e) {
        // PDF envelopes use the sizes stored at creation; DOCX pages come from the current
        // rendering, since inserted values can reflow the pages.
        if (!store.hasDocx(e.id())) return pagesList(e);
        try {
            List<Map<String, Object>> out = new ArrayList<>();
            for (var p : EnvelopePdf.pages(docxPdf(e, store.signers(e.id())))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("width", Double.parseDouble(round(p.width())));
                m.put("height", Double.parseDouble(round(p.height())));
                out.add(m);
            }
            return out;
        } catch (IOException | RuntimeException x) {
            // Any rendering failure falls back to the stored sizes rather than failing the
            // request.
            return pagesList(e);
        }
    }

    private SigningCertificatePage.Data certData(SignEnvelopeStore.Envelope e, SignEnvelopeStore.Signer s, boolean dev) {
        // A missing agreement language becomes "en" and missing text becomes empty; the method
        // label combines method and signature kind, for example "email_code+drawn".
        return new SigningCertificatePage.Data(e.fileName(), e.docSha256(), e.senderName(), null,
                nameOf(s), s.email(), METHOD.equals(s.method()), s.signedAt(), s.ip(), s.userAgent(),
                s.method() + "+" + s.signatureKind(),
                s.agreementLang() == null ? "en" : s.agreementLang(),
                s.agreementText() == null ? "" : s.agreementText(),
                s.id().toString(), verifyUrl(e), dev, false, makeOwnUrl(e));
    }

    /** Only .docx sources; null unless at least one signature field was inserted. */
    private static DocxSignFields.Result docxWithFields(String fileName, byte[] original,
                                                        int signers, String lang) {
        // Non-.docx sources return null without parsing.
        if (fileName == null || !fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".docx")) return null;
        try {
            var r = DocxSignFields.insert(original, signers, COLORS, lang);
            // Insert failures and results without a signature field return null, so create falls
            // back to overlay suggestions.
            return r.fields().stream().anyMatch(f -> f.kind().equals("signature")) ? r : null;
        } catch (RuntimeException x) {
            return null;
        }
    }

    /** Viewer access to the DOCX of a guest's envelope. */
    public Optional<DocxViewer> guestDocxViewer(String code) {
        // guest() resolves and checks the link first; live() is then called again to get the link
        // object for the viewer token.
        var g = guest(code);
        if (!store.hasDocx(g.envelope().id())) return Optional.empty();
        SendLinkService.Opened o;
        try {
            o = links.live(code);
        } catch (SendLinkService.Rejected r) {
            throw new Rejected(r.status, r.code);
        }
        return Optional.of(new DocxViewer(o.link().id(), links.viewerToken(o.link()),
                g.envelope().fileName()));
    }

    /** Resolves a DOCX viewer by link id and Send-link viewer token. */
    public Optional<DocxViewer> docxByViewerToken(UUID linkId, String token) {
        // The Send-link service validates the token; a link not tied to a DOCX envelope gives
        // empty.
        var o = links.byViewerToken(linkId, token);
        if (o.isEmpty()) return Optional.empty();
        return store.signerByLink(linkId)
                .flatMap(s -> store.byId(s.envelopeId()))
                .filter(e -> store.hasDocx(e.id()))
                .map(e -> new DocxViewer(linkId, token, e.fileName()));
    }

    public Optional<byte[]> docxContent(UUID linkId) {
        // Returns the envelope's current DOCX, with every value filled so far.
        return store.signerByLink(linkId).flatMap(s -> store.docx(s.envelopeId()));
    }

    private byte[] snapshot(String fileName, byte[] original) {
        // Needs both the PDF header bytes and a .pdf or absent file name; a .docx that starts with
        // "%PDF" is still converted.
        if (isPdf(fileName, original)) return original;
        try {
            return renderer.pdf(fileName, original).orElseThrow(() -> new Rejected(422, "ERR_ENVELOPE_FORMAT"));
        } catch (Rejected r) {
            // Rethrown as is so ERR_ENVELOPE_FORMAT is not turned into the generic render error
            // below.
            throw r;
        } catch (Exception x) {
            throw new Rejected(422, "ERR_ENVELOPE_RENDER");
        }
    }

    private void docSigned(SignEnvelopeStore.Envelope e, Guest g, String kind, String ua) {
        // Without analytics nothing is recorded; the address is sent only as a domain hash.
        if (analytics == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("doc_id", e.id().toString());
        data.put("kind", "contract");
        data.put("domain_hash", analytics.domainHash(g.signer().email()));
        // Mirrors the method recorded by sign: "no_email" without an address, else "email_code".
        data.put("method", g.signer().email() == null ? "no_email" : "email_code");
        data.put("signature", kind);
        data.put("envelope", true);
        // The user agent decides, through SendLinkAnalytics.automated, whether the event is
        // flagged as automated.
        analytics.emit(e.ownerUserId(), "doc_signed", data, SendLinkAnalytics.automated(ua));
    }

    private SendLinkMail.Brand letterBrand() {
        var b = links.letterBrand();
        // Falls back to the default brand and always binds it to this app base.
        return (b == null ? SendLinkMail.Brand.DEFAULT : b).withApp(appBase);
    }

    private String ownerOpenUrl(SignEnvelopeStore.Envelope e) {
        // Points the owner to the attachment's analytics page in its workspace.
        return SendLinkReminders.analyticsUrl(appBase, e.workspaceId(), e.attachmentId());
    }

    String finalOpenUrl(SignEnvelopeStore.Envelope e, SignEnvelopeStore.Signer s) {
        // The token is "envelopeHex.signerHex.signature", the two 32-hex ids without hyphens plus
        // a signature over them under FINAL_PURPOSE.
        String v = hex(e.id()) + "." + hex(s.id());
        return appBase + "/v1/public/sign-final/" + v + "."
                + links.signature(FINAL_PURPOSE, v);
    }

    private static String hex(UUID id) {
        return id.toString().replace("-", "");
    }

    public Optional<byte[]> finalPdfByToken(String token) {
        // Empty both for invalid tokens and for envelopes without a final PDF.
        return envelopeByFinalToken(token).flatMap(e -> store.finalPdf(e.id()));
    }

    public String finalNameByToken(String token) {
        // Invalid tokens still get a generic name, so callers need no null handling.
        return envelopeByFinalToken(token).map(e -> signedName(e.fileName()))
                .orElse("document — signed.pdf");
    }

    private Optional<SignEnvelopeStore.Envelope> envelopeByFinalToken(String token) {
        if (token == null) return Optional.empty();
        // Exactly three dot-separated parts with two 32-hex ids; anything else is rejected before
        // any signature work.
        String[] p = token.trim().split("\\.");
        if (p.length != 3 || !p[0].matches("[0-9a-f]{32}") || !p[1].matches("[0-9a-f]{32}")) {
            return Optional.empty();
        }
        String v = p[0] + "." + p[1];
        // Recomputes the signature and compares in constant time with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(links.signature(FINAL_PURPOSE, v)
                .getBytes(java.nio.charset.StandardCharsets.US_ASCII),
                p[2].getBytes(java.nio.charset.StandardCharsets.US_ASCII))) return Optional.empty();
        UUID envelopeId = uuid(p[0]);
        UUID signerId = uuid(p[1]);
        var e = store.byId(envelopeId);
        // The signer must still belong to the envelope, so a token for a removed signer stops
        // working.
        if (e.isEmpty() || store.signers(envelopeId).stream().noneMatch(x -> x.id().equals(signerId))) {
            return Optional.empty();
        }
        return e;
    }

    private static UUID uuid(String hex32) {
        // Puts the hyphens back in 8-4-4-4-12 groups; input is guaranteed 32 hex by the caller's
        // check.
        return UUID.fromString(hex32.substring(0, 8) + "-" + hex32.substring(8, 12)
                + "-" + hex32.substring(12, 16) + "-" + hex32.substring(16, 20)
                + "-" + hex32.substring(20));
    }

    /** Sends a loop letter with its own headers, the sender-name header moved last. */
    private void sendLoop(String to, ReminderTexts.Letter l, List<Attachment> files) {
        // Copies the letter's headers and moves the sender-name header to the end by removing and
        // re-adding it in the LinkedHashMap.
        Map<String, String> headers = new LinkedHashMap<>(l.headers());
        String fromName = headers.remove("X-Layers-From-Name");
        if (fromName != null) headers.put("X-Layers-From-Name", fromName);
        try {
            mailer.send(to, l.subject(), l.html(), l.text(), headers, files);
        } catch (RuntimeException x) {
            // Any mailer failure becomes 503, which the completion loops catch per recipient.
            throw new Rejected(503, "ERR_SIGN_MAIL");
        }
    }

    private void send(String to, EnvelopeLetters.Letter l, String fromName, List<Attachment> files) {
        // Passes a fresh mutable map because the overload below may add the sender-name header.
        send(to, l, fromName, files, new LinkedHashMap<>());
    }

    private void send(String to, EnvelopeLetters.Letter l, String fromName, List<Attachment> files,
                      Map<String, String> headers) {
        // The sender name becomes a header only when non-blank; the caller's map is changed in
        // place.
        if (fromName != null && !fromName.isBlank()) headers.put("X-Layers-From-Name", fromName);
        try {
            mailer.send(to, l.subject(), l.html(), l.text(), headers, files);
        } catch (RuntimeException x) {
            throw new Rejected(503, "ERR_SIGN_MAIL");
        }
    }

    private Map<String, Object> summary(SignEnvelopeStore.Envelope e) {
        // Common fields of list items and the owner view.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id());
        m.put("fileName", e.fileName());
        m.put("status", e.status());
        m.put("orderMode", e.orderMode());
        m.put("createdAt", e.createdAt());
        m.put("sentAt", e.sentAt());
        m.put("completedAt", e.completedAt());
        m.put("resetAt", e.resetAt());
        return m;
    }

    private Map<String, Object> ownerView(SignEnvelopeStore.Envelope e) {
        Map<String, Object> m = summary(e);
        List<SignEnvelopeStore.Signer> signers = store.signers(e.id());
        m.put("message", e.message());
        m.put("lang", e.lang());
        // The owner view always uses stored page sizes, unlike guestState, which uses the current
        // DOCX rendering.
        m.put("pages", pagesList(e));
        m.put("pagesVersion", signedCount(signers));
        m.put("mode", store.hasDocx(e.id()) ? "docx" : "pdf");
        // The owner sees full addresses and the other-device flag for each signer.
        m.put("signers", signers.stream().map(s -> signerView(s, true, true)).toList());
        m.put("fields", store.fields(e.id()).stream().map(f -> fieldView(f, signers, null)).toList());
        m.put("verifyUrl", verifyUrl(e));
        // Owner download path, as opposed to the guest path keyed by link code.
        if ("completed".equals(e.status())) m.put("pdfUrl", "/v1/sign-envelopes/" + e.id() + "/signed.pdf");
        // The envelope's client, when a reply fanout is set.
        if (replies != null) {
            replies.client(e.id()).ifPresent(c -> {
                Map<String, Object> client = new LinkedHashMap<>();
                client.put("name", c.name());
                client.put("email", c.email());
                client.put("confirmed", c.confirmed());
                m.put("client", client);
            });
        }
        return m;
    }

    private Map<String, Object> signerView(SignEnvelopeStore.Signer s, boolean withEmail) {
        // Guest calls go through here and never get the other-device flag.
        return signerView(s, withEmail, false);
    }

    /** withSecurityStatus adds whether the link was opened from another device;
     *  only the owner view asks for it. */
    private Map<String, Object> signerView(SignEnvelopeStore.Signer s, boolean withEmail,
                                           boolean withSecurityStatus) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id());
        m.put("ord", s.ord());
        m.put("name", s.name());
        // Addresses are masked unless withEmail is set.
        m.put("email", withEmail ? s.email() : SignEmailCodes.maskEmail(s.email()));
        m.put("color", s.color());
        m.put("status", s.status());
        m.put("signedAt", s.signedAt());
        if (withSecurityStatus) {
            m.put("openedFromAnotherDevice", store.openedFromAnotherDevice(s.id()));
        }
        return m;
    }

    private static Map<String, Object> fieldView(SignEnvelopeStore.Field f,
                                                 List<SignEnvelopeStore.Signer> signers, UUID me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id());
        int idx = 0;
        // The index is the signer's position in the list; a field whose signer is not found
        // reports index 0.
        for (int i = 0; i < signers.size(); i++) {
            if (signers.get(i).id().equals(f.signerId())) idx = i;
        }
        m.put("signer", idx);
        m.put("signerId", f.signerId());
        m.put("kind", f.kind());
        m.put("page", f.page());
        m.put("x", f.x());
        m.put("y", f.y());
        m.put("w", f.w());
        m.put("h", f.h());
        m.put("source", f.source());
        // Only whether the field is filled, never its value.
        m.put("filled", f.value() != null);
        // "mine" is added only when a viewing signer is given, so the owner view has no such key.
        if (me != null) m.put("mine", f.signerId().equals(me));
        return m;
    }

    private static Map<String, Object> agreementNoEmail(String lang) {
        String l = SignAgreementTexts.normalize(lang);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("lang", l);
        a.put("text", SignAgreementTexts.textNoEmail(l));
        // The version label goes out with the no-email text; it differs from the standard
        // agreement's label.
        a.put("version", "2026-10-24-no-email");
        return a;
    }

    private static Map<String, Object> agreement(String lang) {
        String l = SignAgreementTexts.normalize(lang);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("lang", l);
        a.put("text", SignAgreementTexts.text(l));
        // Version label of the standard, email-code agreement.
        a.put("version", "2026-10-25");
        return a;
    }

    private String verifyUrl(SignEnvelopeStore.Envelope e) {
        // Null until send stores a verification hash, so drafts have no verify URL.
        return e.verifyHash() == null ? null : appBase + "/v/" + e.verifyHash().trim();
    }

    private String shortVerify(SignEnvelopeStore.Envelope e) {
        String u = verifyUrl(e);
        // Drops the scheme for the short link printed in signature captions; empty before send.
        return u == null ? "" : u.replaceFirst("^https?://", "");
    }

    /** 80 random bits, as hex. */
    private String verifyCode() {
        // Ten random bytes give 20 hex characters, the exact form verified() accepts.
        byte[] b = new byte[10];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static int signedCount(List<SignEnvelopeStore.Signer> signers) {
        // Drives page-cache keys and pagesVersion, so it must change whenever a signature is
        // recorded or dropped.
        return (int) signers.stream().filter(s -> "signed".equals(s.status())).count();
    }

    private static String nameOf(SignEnvelopeStore.Signer s) {
        // The typed signing name wins once present and non-blank; before signing the owner-entered
        // name is used.
        return s.typedName() != null && !s.typedName().isBlank() ? s.typedName() : s.name();
    }

    // ----------------------------------------------------------------- geometry json

    private static String pagesJson(List<EnvelopePdf.PageSize> pages) {
        // Stores sizes as nested arrays, for example [[595.28,841.89],[612.0,792.0]], the format
        // pagesList parses back.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < pages.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('[').append(round(pages.get(i).width())).append(',')
                    .append(round(pages.get(i).height())).append(']');
        }
        return sb.append(']').toString();
    }

    private static List<Map<String, Object>> pagesList(SignEnvelopeStore.Envelope e) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Strips the outer brackets and splits on "],[", so "[[595.0,842.0],[612.0,792.0]]" yields
        // the pairs "[595.0,842.0" and "612.0,792.0]" before the remaining brackets are removed.
        String body = e.pages().replaceAll("^\\[|]$", "");
        // An empty list "[]" becomes an empty body and gives no pages.
        if (body.isBlank()) return out;
        for (String pair : body.split("],\\[")) {
            String[] wh = pair.replace("[", "").replace("]", "").split(",");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("width", Double.parseDouble(wh[0]));
            m.put("height", Double.parseDouble(wh[1]));
            out.add(m);
        }
        return out;
    }

    private static int pageCount(SignEnvelopeStore.Envelope e) {
        return pagesList(e).size();
    }

    private static String round(float v) {
        // Rounds to two decimals: 595.276f becomes 59527.6, rounds to 59528 and prints as 595.28;
        // whole values print as "612.0".
        return String.valueOf(Math.round(v * 100f) / 100.0);
    }

    // ------------------------------------------------------------------ validation

    private static List<SignerInput> cleanSigners(List<SignerInput> raw) {
        // Between one and MAX_SIGNERS signers are required; a null entry is refused as well.
        if (raw == null || raw.isEmpty() || raw.size() > MAX_SIGNERS) {
            throw new Rejected(400, "ERR_ENVELOPE_SIGNERS");
        }
        List<SignerInput> out = new ArrayList<>();
        for (SignerInput s : raw) {
            if (s == null) throw new Rejected(400, "ERR_ENVELOPE_SIGNERS");
            String email = SendLinkService.normalizeEmail(s.email());
            String name = plain(s.name(), 160);
            // A non-blank email that fails normalisation is an error rather than being treated as
            // absent.
            if (s.email() != null && !s.email().isBlank() && email == null) {
                throw new Rejected(400, "ERR_SEND_LINK_EMAIL");
            }
            // Each signer needs at least a name or an address.
            if (email == null && name == null) throw new Rejected(400, "ERR_ENVELOPE_SIGNERS");
            // A missing name defaults to the address's local part, for example "ann@host" gives
            // "ann".
            if (name == null) name = email.substring(0, email.indexOf('@'));
            // Duplicate addresses are refused; several signers without addresses are allowed.
            if (email != null && out.stream().anyMatch(o -> email.equals(o.email()))) {
                throw new Rejected(400, "ERR_ENVELOPE_SIGNERS_DUPLICATE");
            }
            out.add(new SignerInput(name, email));
        }
        return out;
    }

    private static byte[] append(byte[] pdf, byte[] more) throws IOException {
        // Loads both PDFs, appends the second's pages to the first and saves it; both documents
        // are closed by try-with-resources.
        try (PDDocument a = PDDocument.load(pdf);
             PDDocument b = PDDocument.load(more);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            new PDFMergerUtility().appendDocument(a, b);
            a.save(out);
            return out.toByteArray();
        }
    }

    private static boolean isPdf(String fileName, byte[] bytes) {
        // Requires more than four bytes starting with "%PDF" and a null or .pdf file name.
        return bytes.length > 4 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F'
                && (fileName == null || fileName.toLowerCase(Locale.ROOT).endsWith(".pdf"));
    }

    private static String order(String raw) {
        // Anything other than exactly "sequential" is stored as "parallel".
        return "sequential".equals(raw) ? "sequential" : "parallel";
    }

    private static String message(String raw) {
        // Blank messages become null; others are stripped and cut to 4000 characters.
        return raw == null || raw.isBlank() ? null : cut(raw.strip(), 4000);
    }

    private static String lang(String raw) {
        // Language codes are normalised the same way as the agreement texts.
        return SignAgreementTexts.normalize(raw);
    }

    private String signerUrl(String code, String language) {
        // Signer links carry the normalised language as a query parameter.
        return appBase + "/d/" + code + "?lang=" + lang(language);
    }

    private static double clamp(double v) {
        // NaN and infinities become 0; values are forced into [0, 1], so 1.3 becomes 1.
        return Double.isFinite(v) ? Math.max(0, Math.min(1, v)) : 0;
    }

    static String plain(String raw, int max) {
        if (raw == null) return null;
        // Control and format characters and angle brackets become spaces, whitespace runs collapse
        // and the result is trimmed; an empty result is null.
        String v = raw.replaceAll("[\\p{Cntrl}\\p{Cf}<>]", " ").replaceAll("\\s+", " ").trim();
        if (v.isEmpty()) return null;
        // Cuts by code points so surrogate pairs stay whole: with max 3, "ab😀c" becomes "ab😀".
        return v.codePointCount(0, v.length()) > max ? v.substring(0, v.offsetByCodePoints(0, max)) : v;
    }

    private static String firstNonBlank(String a, String b) {
        // Only the first argument is tested; the second is returned as is, even when blank or
        // null.
        return a != null && !a.isBlank() ? a : b;
    }

    private static String cutUa(String ua) {
        // User agents are kept up to 400 characters with control characters replaced by spaces;
        // blank becomes null.
        return ua == null || ua.isBlank() ? null : cut(ua.replaceAll("\\p{Cntrl}", " ").trim(), 400);
    }

    private static String cut(String v, int max) {
        // Cuts by UTF-16 units, unlike plain, which counts code points.
        if (v == null) return null;
        return v.length() > max ? v.substring(0, max) : v;
    }

    static byte[] utf8(String s) {
        // Encodes as UTF-8.
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // --------------------------------------------------------------------- types

    public static class Rejected extends RuntimeException {
        /**
         * HTTP-style status for the caller to answer with; code is the machine-readable error key,
         * also used as the message.
         */
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /** Converts a non-PDF source to PDF for the snapshot. */
    public interface Renderer {
        /**
         * Empty means the format is not supported (422 ERR_ENVELOPE_FORMAT); any thrown exception
         * becomes 422 ERR_ENVELOPE_RENDER in snapshot.
         */
        Optional<byte[]> pdf(String fileName, byte[] original) throws Exception;
    }

    public interface Mailer {
        /**
         * Any RuntimeException from send is turned into 503 ERR_SIGN_MAIL by the callers.
         */
        void send(String to, String subject, String html, String text, Map<String, String> headers, List<Attachment> files);
    }

    /**
     * A mail attachment with its name, content type and bytes.
     */
    public record Attachment(String name, String contentType, byte[] content) { }

    /** Saves a file into the same folder as the original. */
    public interface Drive {
        /**
         * Failures are swallowed in complete, as the final PDF is already stored.
         */
        UUID saveNextTo(UUID attachmentId, UUID ownerId, String name, String contentType, byte[] content);
    }

    /**
     * The caller's identity; ua is passed to the Send-link service when links are created.
     */
    public record Owner(UUID id, String name, String email, String ua) { }

    /** Certificate data of a qualified signature. */
    public record Qualified(String serial, String owner, Instant notBefore, Instant notAfter,
                            boolean legallySignificant) { }

    /**
     * Finds the owner's qualified signature for a document with the given hash;
     * the envelope only consumes its certificate data.
     */
    public interface QualifiedSignatures {
        /**
         * Empty means no matching qualified signature, which signQualified refuses with 409.
         */
        Optional<Qualified> find(UUID attachmentId, UUID ownerId, String docSha256);
    }

    /** A signer as given by the owner. */
    public record SignerInput(String name, String email) { }

    /**
     * Coordinates and sizes are page fractions; the boxed signer index lets a missing index be
     * refused instead of defaulting to 0.
     */
    public record FieldInput(Integer signer, String kind, int page, double x, double y, double w, double h, String source) { }

    /**
     * A resolved guest: the envelope and the signer whose link was opened.
     */
    private record Guest(SignEnvelopeStore.Envelope envelope, SignEnvelopeStore.Signer signer) { }

    /**
     * What the DOCX viewer needs: the link id, the Send-link viewer token and the file name.
     */
    public record DocxViewer(UUID linkId, String token, String fileName) { }
}
