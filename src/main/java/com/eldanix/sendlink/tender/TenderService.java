package com.eldanix.sendlink.tender;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.sendlink.SendLinkAnalytics;
import com.eldanix.sendlink.SendLinkService;
import com.eldanix.sendlink.SendLinkStore;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Tender lifecycle built on SendLink: the owner sends a request to suppliers,
 * each supplier answers through their own link, and the owner gets the
 * comparison, the selection memo and the decline letters.
 */
public class TenderService {

    public static final String KIND = "rfp";

    static final String XLSX =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    static final String DOCX =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /** Access to files in the owner's Drive. */
    public interface Drive {
        Optional<byte[]> content(UUID fileId);

        /** Saves a new file next to the given one and returns the new file's id. */
        UUID saveNextTo(UUID fileId, UUID ownerId, String name, String contentType, byte[] content);

        /** True when the file was rewritten in place. */
        boolean replace(UUID fileId, UUID ownerId, String contentType, byte[] content);
    }

    public record Owner(UUID id, String name, String email, String ua) {
    }

    public record Created(UUID tenderId, UUID batchId, List<SendLinkService.Created> links) {
    }

    private final TenderStore store;
    private final SendLinkService links;
    private final SendLinkStore linkStore;
    private final SendLinkAnalytics analytics;
    private final SendLinkService.Mailer mailer;
    private final Drive drive;
    private final Clock clock;
    private final String appBase;
    private final ObjectMapper json = new ObjectMapper();

    public TenderService(TenderStore store, SendLinkService links, SendLinkStore linkStore,
                         SendLinkAnalytics analytics, SendLinkService.Mailer mailer, Drive drive,
                         Clock clock, String appBase) {
        this.store = store;
        this.links = links;
        this.linkStore = linkStore;
        this.analytics = analytics;
        this.mailer = mailer;
        this.drive = drive;
        this.clock = clock;
        // Trailing slashes are stripped so the unsubscribe URL built in mail() has exactly one
        // slash before "/v1". For example, "base//" becomes "base". A null base becomes "", which
        // leaves that URL as a bare path.
        this.appBase = appBase == null ? "" : appBase.replaceAll("/+$", "");
    }

    // --- creation --------------------------------------------------------------------------

    /**
     * Sends the request through the ordinary SendLink path and records the tender.
     * {@code lang} becomes the tender's language.
     */
    public Created create(Owner owner, UUID attachmentId, TenderRequest request,
                          List<SendLinkService.Recipient> suppliers, String message,
                          Integer expiresDays, boolean notifyOwner, String lang) {
        if (owner == null || owner.id() == null) {
            throw new SendLinkService.Rejected(401, "ERR_UNAUTHORIZED");
        }
        List<String> problems = request.problems();
        if (!problems.isEmpty()) {
            // Only the first problem is reported.
            throw new SendLinkService.Rejected(400, problems.get(0));
        }
        // Five is also the cap evaluate() applies to submitted rows.
        if (suppliers == null || suppliers.isEmpty() || suppliers.size() > 5) {
            // Between one and five suppliers.
            throw new SendLinkService.Rejected(400, "ERR_TENDER_SUPPLIERS");
        }
        String language = TenderLang.of(lang);
        SendLinkService.Batch batch = links.create(
                new SendLinkService.Sender(owner.id(), owner.name(), owner.email(), owner.ua()),
                new SendLinkService.Request(attachmentId, suppliers, message, expiresDays,
                        request.organization(), KIND, null, notifyOwner, language));

        Instant now = clock.instant();
        // Take the workspace from the first link SendLink just created rather
        // than from the caller.
        UUID workspace = batch.links().isEmpty() ? null
                : linkStore.byId(batch.links().get(0).id())
                        .map(SendLinkStore.Link::workspaceId).orElse(null);
        UUID id = UUID.randomUUID();
        store.insert(new TenderStore.Tender(id, owner.id(), workspace, batch.batchId(),
                attachmentId, request.title(), language,
                write(TenderJson.requestMap(request)), null, null, now, now));
        return new Created(id, batch.batchId(), batch.links());
    }

    // --- listing and results ---------------------------------------------------------------

    public List<Map<String, Object>> list(UUID ownerId, UUID attachmentId) {
        if (ownerId == null) {
            throw new SendLinkService.Rejected(401, "ERR_UNAUTHORIZED");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (TenderStore.Tender t : store.forOwner(ownerId, attachmentId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.id());
            m.put("title", t.title());
            m.put("createdAt", t.createdAt());
            // Drafts are not counted; only rows with a submission time are.
            m.put("responses", store.responses(t.id()).stream()
                    .filter(r -> r.submittedAt() != null).count());
            out.add(m);
        }
        return out;
    }

    public Map<String, Object> view(UUID ownerId, UUID tenderId) {
        TenderStore.Tender t = own(ownerId, tenderId);
        TenderRequest request = request(t);
        Map<UUID, TenderStore.Response> byLink = new HashMap<>();
        for (TenderStore.Response r : store.responses(t.id())) {
            // If a link had more than one row, the last one read would win.
            byLink.put(r.linkId(), r);
        }
        List<Map<String, Object>> suppliers = new ArrayList<>();
        for (SendLinkStore.Link l : batchLinks(t)) {
            TenderStore.Response r = byLink.get(l.id());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("linkId", l.id());
            m.put("recipientEmail", l.recipientEmail());
            m.put("recipientName", l.recipientName());
            m.put("status", l.status());
            m.put("openCount", l.openCount());
            m.put("viewSeconds", l.viewSeconds());
            m.put("firstOpenedAt", l.firstOpenedAt());
            m.put("revoked", l.revokedAt() != null);
            m.put("submittedAt", r == null ? null : r.submittedAt());
            m.put("declinedAt", r == null ? null : r.declinedAt());
            // The owner sees a supplier's answer only after it is submitted, never a draft.
            m.put("response", r == null || r.submittedAt() == null
                    ? null : read(r.dataJson()));
            suppliers.add(m);
        }
        Evaluation e = evaluate(t, request);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", t.id());
        out.put("batchId", t.batchId());
        out.put("attachmentId", t.attachmentId());
        out.put("lang", t.lang());
        out.put("request", TenderJson.requestMap(request));
        out.put("comparisonAttachmentId", t.comparisonAttachmentId());
        out.put("memoAttachmentId", t.memoAttachmentId());
        out.put("suppliers", suppliers);
        out.put("result", resultMap(e));
        return out;
    }

    // --- the two documents -----------------------------------------------------------------

    /**
     * Builds the comparison sheet and writes it into the owner's Drive next to
     * the request — a new file the first time, the same file rewritten thereafter.
     */
    public UUID comparison(UUID ownerId, UUID tenderId) {
        TenderStore.Tender t = own(ownerId, tenderId);
        TenderRequest request = request(t);
        Evaluation e = evaluate(t, request);
        // The sheet is rebuilt from the current submissions plus the scores read back from the
        // existing file.
        byte[] book = ComparisonWorkbook.fill(request, e.responses(), e.scores());
        UUID existing = t.comparisonAttachmentId();
        // When replace() reports false, the code falls through, saves a new file and records its
        // id in place of the old one.
        if (existing != null
                && drive.replace(existing, ownerId, XLSX, book)) {
            return existing;
        }
        // No file yet, or the recorded one could not be replaced: save a new one.
        UUID id = drive.saveNextTo(t.attachmentId(), ownerId, fileName(request, "comparison", t.lang()) + ".xlsx",
                        XLSX, book);
        store.setComparison(t.id(), id, clock.instant());
        return id;
    }

    /** Renders the selection memo in the requested language (defaulting to the tender's own). */
    public UUID memo(UUID ownerId, UUID tenderId, String lang) {
        TenderStore.Tender t = own(ownerId, tenderId);
        TenderRequest request = request(t);
        Evaluation e = evaluate(t, request);
        if (e.responses().isEmpty()) {
            // No memo without at least one submitted response.
            throw new SendLinkService.Rejected(409, "ERR_TENDER_NO_RESPONSES");
        }
        // A null lang falls back to the tender's stored language before normalising.
        String language = TenderLang.of(lang == null ? t.lang() : lang);
        byte[] doc = SelectionMemo.render(request, e.responses(), e.scores(), language,
                LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC));
        // Each call saves a new memo file; only the latest id is recorded on the tender.
        UUID id = drive.saveNextTo(t.attachmentId(), ownerId, fileName(request, "memo", language) + ".docx", DOCX, doc);
        store.setMemo(t.id(), id, clock.instant());
        return id;
    }

    // --- declining ---------------------------------------------------------------------------

    /**
     * One decline letter per submitted response other than the winner's. `send:false` only shows
     * what would go out; nothing is marked until a letter actually leaves.
     */
    public Map<String, Object> decline(UUID ownerId, UUID tenderId, String lang, Owner owner, boolean send) {
        TenderStore.Tender t = own(ownerId, tenderId);
        TenderRequest request = request(t);
        Evaluation e = evaluate(t, request);
        TenderScoring.Result result = e.result();
        // An index of null or a tie stops everything before any letter is rendered or sent.
        if (result.winner() == null || result.tie()) {
            // No clear winner means no decline letters.
            throw new SendLinkService.Rejected(409, "ERR_TENDER_NO_WINNER");
        }
        String language = TenderLang.of(lang == null ? t.lang() : lang);

        Map<UUID, SendLinkStore.Link> linkById = new HashMap<>();
        for (SendLinkStore.Link l : batchLinks(t)) {
            linkById.put(l.id(), l);
        }
        DeclineLetters.Sender sender = new DeclineLetters.Sender(
                owner == null ? null : owner.name(), null, request.organization());
        // Replies go to the owner.
        String replyTo = owner == null ? null : owner.email();

        List<Map<String, Object>> letters = new ArrayList<>();
        for (int i = 0; i < e.responses().size(); i++) {
            if (i == result.winner()) {
                continue;
            }
            TenderStore.Response row = e.rows().get(i);
            SendLinkStore.Link link = linkById.get(row.linkId());
            SupplierResponse supplier = e.responses().get(i);
            DeclineLetters.Letter letter = DeclineLetters.render(request, supplier, sender, language);
            // The address the link was sent to wins over the contact email the supplier typed into
            // their answer.
            String to = link == null || link.recipientEmail() == null
                    ? supplier.contactEmail() : link.recipientEmail();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("responseId", row.id());
            m.put("to", to);
            m.put("company", supplier.company());
            m.put("subject", letter.subject());
            m.put("text", letter.text());
            String status;
            // Checks run in order of precedence. An already-declined row is never mailed again,
            // and missing or suppressed addresses are reported before the dry-run branch. A
            // preview therefore shows the same outcome as a real run, except for sent versus
            // failed.
            if (row.declinedAt() != null) {
                status = "already_sent";
            } else if (to == null) {
                status = "no_email";
            } else if (links.isSuppressed(to)) {
                status = "unsubscribed";
            } else if (!send) {
                status = "ready";
            } else {
                status = mail(to, letter, owner, replyTo) ? "sent" : "failed";
            }
            // Only a letter that actually left is marked. "failed" rows keep a null declinedAt, so
            // calling again with send retries them.
            if ("sent".equals(status)) {
                Instant now = clock.instant();
                store.markDeclined(row.id(), now);
                if (link != null) {
                    // Record the decline among the link's events.
                    linkStore.insertEvent(link.id(), "decline_sent", now, 0, null, null, null, null);
                }
            }
            m.put("status", status);
            letters.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("winner", result.rows().get(result.winner()).company());
        out.put("letters", letters);
        return out;
    }

    /** A failed send is reported as false rather than thrown, so the loop goes on. */
    private boolean mail(String to, DeclineLetters.Letter letter, Owner owner, String replyTo) {
        // Without a mailer every letter reports "failed" and nothing is marked.
        if (mailer == null) {
            return false;
        }
        // Unsubscribe footer and headers.
        String unsubscribe = appBase + "/v1/public/send-links/unsubscribe?t=" + links.unsubscribeToken(to);
        String html = letter.html()
                + "<p style=\"color:#777;font-size:12px\"><a href=\"" + unsubscribe + "\">Unsubscribe</a></p>";
        String text = letter.text() + "\n\n--\nUnsubscribe: " + unsubscribe;
        Map<String, String> headers = new LinkedHashMap<>();
        if (owner != null && owner.name() != null) {
            headers.put("X-Layers-From-Name", owner.name());
        }
        if (replyTo != null) {
            headers.put("Reply-To", replyTo);
        }
        headers.put("List-Unsubscribe", "<" + unsubscribe + ">");
        // Together with List-Unsubscribe, this header advertises one-click unsubscribe to mail
        // clients.
        headers.put("List-Unsubscribe-Post", "List-Unsubscribe=One-Click");
        try {
            mailer.send(to, letter.subject(), html, text, headers);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    // --- the guest side --------------------------------------------------------------------

    /** What a supplier sees: the request as they were sent it, and their own saved answer. */
    public Map<String, Object> guestForm(String code) {
        GuestTender g = guest(code);
        TenderRequest request = request(g.tender());
        Map<String, Object> out = new LinkedHashMap<>();
        // Everything a supplier should see, minus what the owner keeps to themselves.
        Map<String, Object> r = TenderJson.requestMap(request);
        // These keys are removed from the copy the guest receives; the stored request is
        // unchanged.
        r.remove("evaluators");
        r.remove("approver");
        r.remove("preparedBy");
        out.put("tender", r);
        // Only this link's own response.
        Optional<TenderStore.Response> mine = store.responseByLink(g.link().id());
        out.put("response", mine.map(x -> read(x.dataJson())).orElse(null));
        out.put("submittedAt", mine.map(TenderStore.Response::submittedAt).orElse(null));
        // The form reports closed once a decline letter has been recorded for this link;
        // guestSave() then refuses saves with 409.
        out.put("closed", mine.map(x -> x.declinedAt() != null).orElse(false));
        return out;
    }

    /** Saves a supplier's draft or, with {@code submit}, final response. */
    public Map<String, Object> guestSave(String code, Map<?, ?> data, boolean submit, String ua) {
        GuestTender g = guest(code);
        TenderRequest request = request(g.tender());
        // A null body is parsed as an empty map, so an empty draft can still be saved.
        SupplierResponse response = TenderJson.response(data == null ? Map.of() : data);

        // The previous row must be read before store.save() below, because "first" and "submitted"
        // are worked out from the state before this save.
        Optional<TenderStore.Response> before = store.responseByLink(g.link().id());
        if (before.isPresent() && before.get().declinedAt() != null) {
            // A declined supplier can no longer save.
            throw new SendLinkService.Rejected(409, "ERR_TENDER_CLOSED");
        }
        // Draft saves are accepted as-is; only a final submission has to be whole,
        // because the owner's sheet is built from exactly what gets submitted.
        if (submit) {
            List<String> problems = response.problems(request);
            if (!problems.isEmpty()) {
                throw new Invalid(problems);
            }
        }
        Instant now = clock.instant();
        // Drafts reach the store without validation, so stored draft data may be incomplete.
        store.save(g.tender().id(), g.link().id(), write(TenderJson.responseMap(response)), submit, now);

        // The event, the answered mark and the analytics fire when this call submits and no
        // earlier submission exists.
        boolean first = submit && (before.isEmpty() || before.get().submittedAt() == null);
        if (first) {
            // Only on the first submission, so a retried submit is not counted twice.
            linkStore.insertEvent(g.link().id(), "answered", now, 0, null, null, null, null);
            store.markLinkAnswered(g.link().id());
            // Analytics is optional; without it only the event and the answered mark are recorded.
            if (analytics != null) {
                Map<String, Object> ev = new LinkedHashMap<>();
                ev.put("doc_id", g.link().batchId().toString());
                ev.put("kind", KIND);
                ev.put("domain_hash", analytics.domainHash(g.link().recipientEmail()));
                analytics.emit(g.link().ownerUserId(), "doc_responded", ev,
                        SendLinkAnalytics.automated(ua));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("saved", true);
        // Reports true if this call submits or an earlier call already did, so a later draft save
        // still reads as submitted.
        out.put("submitted", submit || before.map(x -> x.submittedAt() != null).orElse(false));
        return out;
    }

    /** A rejected response, carrying every problem so the model can correct them in one pass. */
    public static class Invalid extends SendLinkService.Rejected {
        public final List<String> fields;

        public Invalid(List<String> fields) {
            super(400, "ERR_TENDER_RESPONSE_INVALID");
            // The problem list is copied so later changes by the caller do not show through.
            // List.copyOf rejects null elements.
            this.fields = List.copyOf(fields);
        }
    }

    // --- internals ---------------------------------------------------------------------------

    private record GuestTender(SendLinkStore.Link link, TenderStore.Tender tender) {
    }

    private GuestTender guest(String code) {
        SendLinkStore.Link link = links.live(code).link();
        // Live links of any other kind are answered with the same 404 as a missing tender.
        if (!KIND.equals(link.kind())) {
            // Only tender links lead to a tender form.
            throw new SendLinkService.Rejected(404, "ERR_TENDER_NOT_FOUND");
        }
        TenderStore.Tender t = store.byBatch(link.batchId())
                .orElseThrow(() -> new SendLinkService.Rejected(404, "ERR_TENDER_NOT_FOUND"));
        return new GuestTender(link, t);
    }

    private TenderStore.Tender own(UUID ownerId, UUID tenderId) {
        if (ownerId == null) {
            throw new SendLinkService.Rejected(401, "ERR_UNAUTHORIZED");
        }
        // One rejection for missing and not-yours, so other owners' tenders
        // cannot be probed.
        return store.byId(tenderId).filter(t -> t.ownerUserId().equals(ownerId))
                .orElseThrow(() -> new SendLinkService.Rejected(404, "ERR_TENDER_NOT_FOUND"));
    }

    /** The links this tender created, in the order they were created. */
    private List<SendLinkStore.Link> batchLinks(TenderStore.Tender t) {
        // Links are narrowed to this tender's batch and sorted by creation time, so suppliers
        // appear in send order.
        return linkStore.forOwner(t.ownerUserId(), t.attachmentId()).stream()
                .filter(l -> t.batchId().equals(l.batchId()))
                .sorted(Comparator.comparing(SendLinkStore.Link::createdAt))
                .toList();
    }

    /**
     * The submitted rows (at most five), parsed, with the owner's scores pulled back
     * (by company name) onto each row.
     */
    record Evaluation(List<TenderStore.Response> rows, List<SupplierResponse> responses,
                      TenderScores scores, TenderScoring.Result result) {
    }

    Evaluation evaluate(TenderStore.Tender t, TenderRequest request) {
        List<TenderStore.Response> rows = new ArrayList<>();
        List<SupplierResponse> responses = new ArrayList<>();
        for (TenderStore.Response r : store.responses(t.id())) {
            // Only the first five submitted rows are kept, in the store's order. Indexes into rows
            // and responses stay aligned, and decline() and resultMap() rely on that when they use
            // a scoring index against e.rows().
            if (r.submittedAt() == null || rows.size() == 5) {
                continue;
            }
            rows.add(r);
            responses.add(TenderJson.response(read(r.dataJson())));
        }
        // Scores come from the owner's current comparison file, so what the owner typed there
        // feeds the ranking and the rebuilt sheet.
        TenderScores scores = scoresFromWorkbook(t, responses);
        return new Evaluation(rows, responses, scores,
                TenderScoring.compute(request, responses, scores));
    }

    /**
     * Reads the scores the owner typed into the comparison file, matching rows by
     * company name rather than by position.
     */
    private TenderScores scoresFromWorkbook(TenderStore.Tender t, List<SupplierResponse> responses) {
        TenderScores out = TenderScores.empty();
        // Before any comparison file exists there are no scores, and resultMap() reports "scored"
        // as false.
        if (t.comparisonAttachmentId() == null) {
            return out;
        }
        Optional<byte[]> bytes = drive.content(t.comparisonAttachmentId());
        if (bytes.isEmpty()) {
            return out;
        }
        ComparisonWorkbook.Snapshot s;
        try {
            s = ComparisonWorkbook.read(bytes.get());
        } catch (IllegalArgumentException broken) {
            // An unreadable file yields no scores.
            return out;
        }
        // Each submitted response takes the scores of the first sheet row with the same company
        // key. Responses with no match keep empty scores. Two responses whose companies differ
        // only in case or surrounding space get the same row's scores. Blank companies all share
        // the key "".
        for (int ours = 0; ours < responses.size(); ours++) {
            String company = key(responses.get(ours).company());
            for (int theirs = 0; theirs < s.responses().size(); theirs++) {
                if (!key(s.responses().get(theirs).company()).equals(company)) {
                    continue;
                }
                for (int e = 0; e < 3; e++) {
                    for (int k = 0; k < 6; k++) {
                        out.set(e, k, ours, s.scores().get(e, k, theirs));
                    }
                }
                break;
            }
        }
        return out;
    }

    /** Ignores case and surrounding whitespace. */
    private static String key(String company) {
        // A null company maps to "", so it matches only blank names.
        return company == null ? "" : company.strip().toLowerCase(Locale.ROOT);
    }

    private static Map<String, Object> resultMap(Evaluation e) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (TenderScoring.Row r : e.result().rows()) {
            Map<String, Object> m = new LinkedHashMap<>();
            // The row index points into e.rows(), which lines up with the responses given to
            // scoring.
            m.put("responseId", e.rows().get(r.index()).id());
            m.put("linkId", e.rows().get(r.index()).linkId());
            m.put("company", r.company());
            m.put("cost", r.cost());
            m.put("priceScore", r.priceScore());
            m.put("weighted", r.weighted());
            m.put("score100", r.score100());
            m.put("rank", r.rank());
            m.put("mustFailed", r.mustFailed());
            rows.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rows", rows);
        out.put("winner", e.result().winner() == null ? null
                : e.result().rows().get(e.result().winner()).company());
        out.put("tie", e.result().tie());
        out.put("scored", !e.scores().isEmpty());
        return out;
    }

    private TenderRequest request(TenderStore.Tender t) {
        return TenderJson.request(read(t.requestJson()));
    }

    /**
     * A safe file name: the reference (or title) without characters file systems
     * refuse, followed by what the document is, in the documents' language.
     */
    private static String fileName(TenderRequest r, String what, String lang) {
        // The reference is preferred over the title. Runs of reserved characters become one space
        // and only the ends are stripped. For example, "RFP: 12/A" becomes "RFP  12 A".
        String base = (r.reference() == null ? r.title() : r.reference())
                .replaceAll("[\\\\/:*?\"<>|]+", " ").strip();
        // The base is cut to 80 characters and stripped again so no trailing space is left before
        // the dash.
        if (base.length() > 80) {
            base = base.substring(0, 80).strip();
        }
        String suffix = switch (what) {
            case "comparison" -> switch (lang) {
                case "de" -> "Angebotsvergleich";
                case "es" -> "cuadro comparativo";
                case "ja" -> "相見積もり比較表";
                case "ru" -> "таблица сравнения";
                default -> "comparison";
            };
            default -> switch (lang) {
                case "de" -> "Vergabevermerk";
                case "es" -> "justificación";
                case "ja" -> "稟議書";
                case "ru" -> "обоснование выбора";
                default -> "selection memo";
            };
        };
        // For example, "RFP 12 — comparison", to which the caller adds ".xlsx".
        return base + " — " + suffix;
    }

    private Map<String, Object> read(String s) {
        try {
            // A LinkedHashMap keeps the key order of the stored JSON in what the maps return.
            return json.readValue(s, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (Exception e) {
            // Unparseable data reads as an empty map.
            return new LinkedHashMap<>();
        }
    }

    private String write(Map<String, Object> m) {
        try {
            return json.writeValueAsString(m);
        } catch (Exception e) {
            // Serialisation failure is unchecked here and reaches the caller as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
