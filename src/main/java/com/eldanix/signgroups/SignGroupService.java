/*
 * Runs petition-style signing groups: an owner creates a group from one of a fixed set of document
 * templates, people join through a 16-character invite, sign by typing their name or by a
 * six-digit code sent by email, and the owner closes the group to freeze a hashed snapshot and
 * build DOCX, XLSX and PDF files. Each group stores its own document manifest at creation, and
 * every later read goes through manifest() so existing groups keep the title, labels, text and
 * field specs they started with. Join, sign and close lock the group row, and closing recomputes
 * from the locked row. Expired open groups are closed by a scheduled sweep, each in its own
 * transaction when a transaction manager is wired.
 */
package com.eldanix.signgroups;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.eldanix.config.RateLimiter;
import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.UserRepository;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.EmailNotificationService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service @Profile("!desktop")
public class SignGroupService {
    private static final Logger logger = LoggerFactory.getLogger(SignGroupService.class);

    /**
     * How a field value is checked: TEXT keeps the cleaned string, while NUMBER and MONEY must
     * parse as a bounded plain decimal and are stored in normalised plain form.
     */
    public enum FieldType { TEXT, NUMBER, MONEY }
    /**
     * The currency is set only by the money() factory; TEXT and NUMBER specs carry null.
     */
    public record FieldSpec(FieldType type, String currency) {
        static FieldSpec text() { return new FieldSpec(FieldType.TEXT, null); }
        static FieldSpec number() { return new FieldSpec(FieldType.NUMBER, null); }
        static FieldSpec money(String currency) { return new FieldSpec(FieldType.MONEY, currency); }
    }
    /**
     * A template definition: term fields are filled once by the owner at creation, member fields
     * by each joiner; documentResource is a classpath markdown file, or null for a template
     * without document text.
     */
    public record Pilot(
            String slug, String title, Map<String, FieldSpec> termFields,
            Map<String, FieldSpec> memberFields, String defaultExtension,
            String documentResource) {}
    /**
     * The per-group snapshot of everything needed to render the document, written as canonical
     * JSON at creation and read back by manifest(); it is also hashed into the close snapshot.
     */
    record DocumentManifest(
            String title, String locale, String defaultExtension,
            SignGroupDocuments.Labels labels, String documentText,
            Map<String, FieldSpec> termFields,
            Map<String, FieldSpec> memberFields) {}

    /**
     * Template registry keyed by slug; Map.of makes it immutable. Several slugs share a resource
     * and field set, and the one with a null resource yields empty document text. Any slug not
     * found here is rejected by pilot() with ERR_GROUP_TEMPLATE.
     */
    private static final Map<String, Pilot> PILOTS = Map.of(
        "paluwagan-template", new Pilot("paluwagan-template", "Paluwagan group schedule",
            Map.of("contribution", FieldSpec.money("PHP"),
                   "frequency", FieldSpec.text(), "start_date", FieldSpec.text()),
            Map.of("queue_number", FieldSpec.number()), "xlsx",
            "antenna-templates/paluwagan-template.md"),
        "lettre-collective-commercants", new Pilot(
            "lettre-collective-commercants", "Lettre collective des commerçants",
            Map.of("recipient", FieldSpec.text(), "subject", FieldSpec.text(),
                   "street", FieldSpec.text()),
            Map.of("shop", FieldSpec.text(), "address", FieldSpec.text(),
                   "damage_eur", FieldSpec.money("EUR")), "docx",
            "antenna-templates/lettre-collective-commercants-maire-prefet.md"),
        "teacher-promotion-backlog-letter", new Pilot(
            "teacher-promotion-backlog-letter", "Teacher promotion backlog letter",
            Map.of("recipient", FieldSpec.text(), "subject", FieldSpec.text(),
                   "request", FieldSpec.text()),
            Map.of("school", FieldSpec.text(), "position", FieldSpec.text(),
                   "months_waiting", FieldSpec.number()), "docx",
            "antenna-templates/application-letter-for-teacher-promotion-deped.md"),
        "application-letter-for-teacher-promotion-deped", new Pilot(
            "application-letter-for-teacher-promotion-deped", "Teacher promotion backlog letter",
            Map.of("recipient", FieldSpec.text(), "subject", FieldSpec.text(),
                   "request", FieldSpec.text()),
            Map.of("school", FieldSpec.text(), "position", FieldSpec.text(),
                   "months_waiting", FieldSpec.number()), "docx",
            "antenna-templates/application-letter-for-teacher-promotion-deped.md"),
        "kollektivnaya-zhaloba-zhilcov", new Pilot(
            "kollektivnaya-zhaloba-zhilcov", "Коллективная жалоба жильцов",
            Map.of("recipient", FieldSpec.text(), "address", FieldSpec.text(),
                   "uk", FieldSpec.text(), "violations", FieldSpec.text(),
                   "period", FieldSpec.text()),
            Map.of("flat", FieldSpec.text(),
                   "temp_c", FieldSpec.number()), "docx", null),
        "indemnisation-etat-degats-emeutes-demande-prefet", new Pilot(
            "indemnisation-etat-degats-emeutes-demande-prefet",
            "Lettre collective des commerçants",
            Map.of("recipient", FieldSpec.text(), "subject", FieldSpec.text(),
                   "street", FieldSpec.text()),
            Map.of("shop", FieldSpec.text(), "address", FieldSpec.text(),
                   "damage_eur", FieldSpec.money("EUR")), "docx",
            "antenna-templates/lettre-collective-commercants-maire-prefet.md")
    );

    /**
     * How long a group stays open after creation; effectiveStatus() reports an open group as
     * closed once this has elapsed, even before the sweep runs.
     */
    static final Duration GROUP_TTL = Duration.ofDays(30);
    /**
     * Validity of an emailed signature code; the letter texts also state 15 minutes, so both must
     * change together.
     */
    static final Duration EMAIL_CODE_TTL = Duration.ofMinutes(15);
    /**
     * Upper bound, in UTF-8 bytes of the canonical JSON, for the sanitised term map and for each
     * member's field map.
     */
    static final int MAX_TERMS_BYTES = 2048;
    static final int DEFAULT_MAX_MEMBERS = 50;
    /**
     * Hard cap on requestedMax; create() rejects values outside 1..200, with 50 used when none is
     * given.
     */
    static final int ABSOLUTE_MAX_MEMBERS = 200;
    /**
     * Bounds for numeric fields: input text of at most 64 characters, at most 38 significant
     * digits, at most 12 decimal places, and at most 38 digits before the point.
     */
    static final int MAX_DECIMAL_CHARS = 64;
    static final int MAX_DECIMAL_PRECISION = 38;
    static final int MAX_DECIMAL_SCALE = 12;
    /**
     * One to 80 characters with no control characters, checked after whitespace runs are collapsed
     * to single spaces.
     */
    private static final Pattern DISPLAY_NAME = Pattern.compile("^[^\\p{Cntrl}]{1,80}$");
    /**
     * Local part 1-160 characters and a domain with at least one dot and a final label of 2-63
     * characters, none of them whitespace or '@'; applied to the trimmed, lower-cased address.
     */
    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]{1,160}@[^\\s@]{1,190}\\.[^\\s@]{2,63}$");
    /**
     * Invite codes are checked here before any lookup. This accepts any 16 ASCII letters or
     * digits, a wider set than the alphabet invite() draws from.
     */
    private static final Pattern INVITE = Pattern.compile("^[A-Za-z0-9]{16}$");
    /**
     * Optional sign, digits, and optionally a dot or comma followed by digits; exponents, grouping
     * separators and a trailing separator do not match.
     */
    private static final Pattern PLAIN_DECIMAL =
            Pattern.compile("^[+-]?\\d+(?:[.,]\\d+)?$");

    private final SignGroupStore store;
    private final DocumentSink copies;
    private final MailSink mail;
    private final ObjectMapper json;
    private final Clock clock;
    private final String publicBaseUrl;
    /**
     * Source for invite codes, owner and member keys, and the six-digit signature codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Separate limiter instances: creation, joining, and code requests counted both per IP and per
     * IP plus email hash. Keys are always hashes, never raw addresses.
     */
    private final RateLimiter createLimit = new RateLimiter(5, 3600);
    private final RateLimiter joinLimit = new RateLimiter(10, 3600);
    private final RateLimiter codeLimit = new RateLimiter(5, 3600);
    private final RateLimiter codeIpLimit = new RateLimiter(10, 3600);

    /** Optional product-mail brand; the letter falls back to DEFAULT when absent. */
    private SendLinkMail.Brand mailBrand;
    /** Resolves the group owner's account name for the signature-code letter. */
    private Function<UUID, Optional<String>> ownerNames = id -> java.util.Optional.empty();
    /**
     * Letter type name; signCodeLetter() passes the same string literally to the mail builder.
     */
    static final String CODE_LETTER = "group-sign-code";

    /**
     * Spring entry point: adapts the guest-template copy service and the email service to the
     * narrow DocumentSink and MailSink interfaces and fixes the clock to UTC. The base URL falls
     * back through two other properties and ends as an empty string when none is set.
     */
    @Autowired
    public SignGroupService(SignGroupStore store, GuestTemplateCopyService copies,
            EmailNotificationService mail, ObjectMapper json,
            @Value("${layers.sign-groups.public-base-url:${layers.guest-templates.public-base-url:${layers.public-url:}}}") String publicBaseUrl) {
        // Both adapters delegate field for field; letter() passes null for the two optional
        // arguments enqueueLetter takes between the sender name and the client id.
        this(store, copies::copyFile,
             new MailSink() {
                 @Override public void send(String to, String subject, String body, String clientId) {
                     mail.enqueueNotificationEmail(to, subject, body, clientId);
                 }

                 @Override public void letter(
                         String to, ReminderTexts.Letter message, String clientId) {
                     mail.enqueueLetter(to, message.subject(), message.html(),
                             message.text(), message.fromName(), null, null, clientId);
                 }
             },
             json, Clock.systemUTC(), publicBaseUrl);
    }

    /** Optional brand for the signature-code letter. */
    @Autowired(required = false)
    public void setMailBrand(SendLinkMail.Brand brand) { this.mailBrand = brand; }

    /** Runs each expired group in its own transaction; absent outside a Spring context. */
    private TransactionTemplate perGroup;

    /**
     * Builds a template that always opens a new transaction, so closeExpired() commits or rolls
     * back each group apart from the others; without a manager the sweep runs the groups directly.
     */
    @Autowired(required = false)
    public void setTransactionManager(PlatformTransactionManager transactions) {
        if (transactions == null) { this.perGroup = null; return; }
        TransactionTemplate template = new TransactionTemplate(transactions);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.perGroup = template;
    }

    /** Resolves owner names from first/last name, falling back to the account
     *  `name` when both are blank. Optional like the brand. */
    @Autowired(required = false)
    public void setUsers(UserRepository users) {
        if (users == null) return;
        // Example: first name "Ana" and a null last name give "Ana"; both blank fall back to the
        // account name, which may itself be null and then yields an empty Optional.
        ownerNames = id -> users.findById(id).map(u -> {
            String composed = (nz(u.getFirstName()) + " " + nz(u.getLastName())).trim();
            return composed.isBlank() ? u.getName() : composed;
        });
    }

    /** Replaces the owner-name resolver; null restores the empty resolver. */
    void setOwnerNames(Function<UUID, Optional<String>> names) {
        // A null argument installs a resolver that always answers empty, so sendCode() leaves out
        // the initiator line.
        this.ownerNames = names == null ? id -> java.util.Optional.empty() : names;
    }

    /**
     * Null-safe trim used only to compose owner names.
     */
    private static String nz(String v) { return v == null ? "" : v.trim(); }

    /** The mail's app base follows the same configured public URL as the invite
     *  links - one value, never derived from the request. */
    SendLinkMail.Brand letterBrand() {
        // Falls back to the default brand, and to a local development base when the configured URL
        // is empty or does not start with "http".
        SendLinkMail.Brand b = mailBrand == null ? SendLinkMail.Brand.DEFAULT : mailBrand;
        String base = publicBaseUrl.startsWith("http") ? publicBaseUrl : "http://localhost:3000";
        return b.withApp(base);
    }

    /**
     * Package-level constructor used by the Spring constructor; it allows a custom clock and sinks
     * to be injected.
     */
    SignGroupService(SignGroupStore store, DocumentSink copies, MailSink mail, ObjectMapper json,
                     Clock clock, String publicBaseUrl) {
        this.store = store; this.copies = copies; this.mail = mail; this.json = json; this.clock = clock;
        // Trailing slashes are stripped, so a value ending in "//" loses both, and paths appended
        // later like "/g/..." never get a double slash; null becomes empty.
        this.publicBaseUrl = publicBaseUrl == null ? "" : publicBaseUrl.strip().replaceAll("/+$", "");
        // An empty base still works: inviteUrl() and the owner URL then return paths starting with
        // "/".
        if (this.publicBaseUrl.isBlank()) logger.warn("Sign-group public base URL is not configured; invite responses will use relative URLs");
    }

    /**
     * Overload without a locale; the language then follows the template slug in normalizeLocale().
     */
    @Transactional
    public Created create(String slug, Map<String, Object> rawTerms, Integer requestedMax, boolean namesVisible, String clientIp) {
        return create(slug, rawTerms, requestedMax, namesVisible, null, clientIp);
    }

    /** Locale selects the document labels. */
    @Transactional
    public Created create(String slug, Map<String, Object> rawTerms, Integer requestedMax, boolean namesVisible, String requestedLocale, String clientIp) {
        // Order matters: an unknown slug is rejected before the creation limiter is consulted, and
        // the terms are sanitised against this template's term fields before anything is written.
        Pilot pilot = pilot(slug);
        String limiterKey = ipHash(clientIp);
        if (createLimit.isRateLimited(limiterKey)) throw rejected(HttpStatus.TOO_MANY_REQUESTS, "ERR_GROUP_CREATE_LIMIT");
        Map<String, String> terms = sanitize(rawTerms, pilot.termFields(), MAX_TERMS_BYTES);
        // Example: null gives 50, 200 is accepted, and 0 or 201 throws ERR_GROUP_MAX_MEMBERS.
        int maxMembers = requestedMax == null ? DEFAULT_MAX_MEMBERS : requestedMax;
        if (maxMembers < 1 || maxMembers > ABSOLUTE_MAX_MEMBERS) throw rejected(HttpStatus.BAD_REQUEST, "ERR_GROUP_MAX_MEMBERS");
        var now = clock.instant();
        // The owner key is 32 random bytes in unpadded base64url (43 characters) and is returned
        // only here; the store keeps its SHA-256, and owned() compares hashes.
        UUID id = UUID.randomUUID(); String ownerKey = token(32), invite = invite();
        String locale = normalizeLocale(requestedLocale, pilot.slug());
        // The manifest is built now and stored both as canonical JSON and with its document text
        // in its own column, so later reads do not depend on the current template.
        DocumentManifest manifest = createManifest(pilot, locale, terms);
        // A new group starts with status "open" and closes after GROUP_TTL; the null owner
        // account, hashes and document blobs are filled later by claim() and close.
        store.insertGroup(new SignGroupStore.Group(id, pilot.slug(), write(terms), null, sha256(ownerKey), invite,
                locale, manifest.documentText(), canonical(manifest), "open", maxMembers, namesVisible,
                now, now.plus(GROUP_TTL), null, null, null, null, null));
        store.event(id, null, "created", "{}", now);
        // The owner URL carries the key after "#k=", in the URL fragment, which browsers do not
        // send to the server with the page request.
        return new Created(id, inviteUrl(invite), ownerKey, now.plus(GROUP_TTL),
                (publicBaseUrl.isBlank() ? "" : publicBaseUrl) + "/sign-groups/" + id + "#k=" + ownerKey);
    }

    /**
     * Read-only view behind an invite; it takes no lock and does not require the group to be open.
     */
    public PublicGroup publicGroup(String invite) {
        var group = liveInvite(invite); var pilot = pilot(group.templateSlug()); var terms = read(group.terms());
        DocumentManifest manifest = manifest(group, pilot, terms);
        // Names are listed only when the owner allowed it, and then only for members who have
        // signed and were not removed; otherwise the list is empty.
        var names = group.namesVisible() ? store.members(group.id()).stream().filter(m -> m.signedAt() != null && m.deletedAt() == null).map(SignGroupStore.Member::displayName).toList() : List.<String>of();
        return new PublicGroup(group.inviteCode(), group.templateSlug(), manifest.title(), terms,
                store.countSigned(group.id()), group.maxMembers(), group.closesAt(), effectiveStatus(group), names,
                manifest.memberFields());
    }

    /**
     * Public, invite-level view; it holds no owner or member keys.
     */
    public record PublicGroup(String invite, String slug, String title, Map<String, String> terms, int signedCount,
                              int maxMembers, Instant closesAt, String status, List<String> memberNames,
                              Map<String, FieldSpec> memberFields) {}

    /**
     * Adds an unsigned member. The row lock from liveInviteForUpdate() makes the capacity check
     * and the insert one step against other joins and a concurrent close.
     */
    @Transactional
    public Joined join(String invite, String displayName, Map<String, Object> rawFields, String clientIp, String userAgent) {
        var group = liveInviteForUpdate(invite);
        // Uses the effective status, so a group past its closing time is refused before the sweep
        // has marked it.
        if (!"open".equals(effectiveStatus(group))) throw rejected(HttpStatus.CONFLICT, "ERR_GROUP_CLOSED");
        String ipHash = ipHash(clientIp);
        if (joinLimit.isRateLimited(ipHash)) throw rejected(HttpStatus.TOO_MANY_REQUESTS, "ERR_GROUP_JOIN_LIMIT");
        // Capacity is checked with the store's member count; the group's maxMembers is the limit
        // set at creation.
        if (store.countMembers(group.id()) >= group.maxMembers()) throw rejected(HttpStatus.CONFLICT, "ERR_GROUP_FULL");
        String name = cleanName(displayName); var pilot = pilot(group.templateSlug());
        DocumentManifest manifest = manifest(group, pilot, read(group.terms()));
        // Fields are checked against the group's stored manifest, not the current template, so a
        // group keeps the member fields it was created with.
        var fields = sanitize(rawFields, manifest.memberFields(), MAX_TERMS_BYTES);
        // The member key is returned once to the caller; only its hash, and hashes of the IP and
        // user agent, are stored.
        UUID memberId = UUID.randomUUID(); String key = token(32); var now = clock.instant();
        store.insertMember(new SignGroupStore.Member(memberId, group.id(), name, write(fields), sha256(key),
                null, null, null, null, ipHash, sha256(userAgent == null ? "" : userAgent),
                null, null, now, null, null));
        store.event(group.id(), memberId, "joined", "{}", now);
        return new Joined(memberId, key);
    }

    public record Joined(UUID memberId, String memberKey) {}

    /**
     * Lets a member read their own row with their key, signed or not.
     */
    public MemberView ownMember(String invite, UUID memberId, String key) {
        var group = liveInvite(invite); return member(group, memberId, key, true);
    }

    /**
     * Issues a fresh six-digit code for one member and email. The hash of the normalised address
     * is what ties the code to that email and is checked against members who already signed.
     */
    @Transactional
    public Instant sendCode(String invite, UUID memberId, String key, String address, String clientIp) {
        var group = liveInvite(invite); var member = memberRow(group, memberId, key, true);
        // Normalising before hashing means that differences only in letter case or surrounding
        // spaces give the same hash, for both the duplicate check and the rate limit key.
        String normalized = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(normalized).matches()) throw rejected(HttpStatus.BAD_REQUEST, "ERR_EMAIL");
        String emailHash = sha256(normalized);
        if (store.emailAlreadySigned(group.id(), emailHash)) throw rejected(HttpStatus.CONFLICT, "ERR_ALREADY_SIGNED");
        // Two limits apply: one per IP, and one per IP and email pair.
        if (codeIpLimit.isRateLimited(ipHash(clientIp)) || codeLimit.isRateLimited(ipHash(clientIp) + ":" + emailHash)) throw rejected(HttpStatus.TOO_MANY_REQUESTS, "ERR_SIGN_CODE_LIMIT");
        // Zero-padded to six digits, e.g. 4217 becomes "004217", which matches the "[0-9]{6}" test
        // in sign().
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        Instant expires = clock.instant().plus(EMAIL_CODE_TTL);
        // Only the hashes of the code and address are stored, with the expiry; a false return from
        // the store is reported as already signed.
        if (!store.setEmailCode(member.id(), emailHash, sha256(code), expires)) throw rejected(HttpStatus.CONFLICT, "ERR_ALREADY_SIGNED");
        var pilot = pilot(group.templateSlug());
        String title = manifest(group, pilot, read(group.terms())).title();
        // The group owner's account name for the letter's initiator line;
        // a blank or missing name leaves the line out.
        String initiator = group.ownerUserId() == null
                ? null
                : ownerNames.apply(group.ownerUserId()).filter(s -> !s.isBlank()).orElse(null);
        var message = signCodeLetter(group.locale(), code, title, initiator,
                inviteUrl(invite), letterBrand());
        // The client message id joins group, member and expiry millis, so each new code request
        // carries a different id.
        mail.letter(normalized, message,
                "sign-group:" + group.id() + ":" + member.id() + ":" + expires.toEpochMilli());
        store.event(group.id(), member.id(), "code_requested", "{}", clock.instant());
        return expires;
    }

    /**
     * Subject and plain body for one language; signCodeLetter() takes only the subject from it.
     */
    record SignCodeMail(String subject, String body) {}
    /** Builds the branded letter carrying the one-time signature code; it holds
     *  the document title and the optional initiator, not the group terms. */
    static ReminderTexts.Letter signCodeLetter(
            String locale, String code, String title, String initiator,
            String inviteUrl, SendLinkMail.Brand brand) {
        // The slug argument is empty, so an unrecognised locale falls back to English here rather
        // than to the template's language.
        String lang = normalizeLocale(locale, "");
        SignCodeMail expected = signCodeMail(lang, code);
        String doc = title == null ? "" : title;
        // Each array has five entries, used by index below: 0 lead sentence with title and
        // optional initiator, 1 validity note, 2 button label, 3 reason for the email, 4 made-with
        // footer. Every language must keep this order.
        String[] copy = switch (lang) {
            case "fr" -> new String[]{
                "Votre code pour signer « " + doc + " »" + (initiator == null ? "." : ", groupe réuni par " + initiator + "."),
                "Il est valable 15 minutes. Les conditions du groupe ne sont pas incluses dans cet e-mail.",
                "Revenir à la signature",
                "Vous recevez cet e-mail parce que vous avez demandé un code pour signer dans un groupe sur " + brand.name() + ". Si ce n’est pas vous, ignorez-le.",
                "Fait avec " + brand.name() + " — réunissez des signatures pour votre propre lettre"};
            case "es" -> new String[]{
                "Su código para firmar «" + doc + "»" + (initiator == null ? "." : ", grupo reunido por " + initiator + "."),
                "Es válido durante 15 minutos. Las condiciones del grupo no se incluyen en este correo.",
                "Volver a la firma",
                "Recibe este correo porque pidió un código para firmar en un grupo de " + brand.name() + ". Si no fue usted, ignórelo.",
                "Hecho con " + brand.name() + " — reúna firmas para su propia carta"};
            case "pt-BR" -> new String[]{
                "Seu código para assinar “" + doc + "”" + (initiator == null ? "." : ", grupo reunido por " + initiator + "."),
                "Ele é válido por 15 minutos. Os termos do grupo não são enviados neste e-mail.",
                "Voltar à assinatura",
                "Você recebeu este e-mail porque pediu um código para assinar em um grupo no " + brand.name() + ". Se não foi você, ignore-o.",
                "Feito com " + brand.name() + " — reúna assinaturas para a sua própria carta"};
            case "id" -> new String[]{
                "Kode Anda untuk menandatangani “" + doc + "”" + (initiator == null ? "." : ", grup yang dikumpulkan oleh " + initiator + "."),
                "Kode berlaku selama 15 menit. Ketentuan grup tidak disertakan dalam email ini.",
                "Kembali ke tanda tangan",
                "Anda menerima email ini karena meminta kode untuk menandatangani di grup " + brand.name() + ". Jika bukan Anda, abaikan email ini.",
                "Dibuat dengan " + brand.name() + " — kumpulkan tanda tangan untuk surat Anda sendiri"};
            case "tl" -> new String[]{
                "Ang code mo para lagdaan ang “" + doc + "”" + (initiator == null ? "." : ", grupong binuo ni " + initiator + "."),
                "May bisa ito nang 15 minuto. Hindi kasama sa email ang mga tuntunin ng grupo.",
                "Bumalik sa paglagda",
                "Natanggap mo ang email na ito dahil humingi ka ng code para lumagda sa isang grupo sa " + brand.name() + ". Kung hindi ikaw, huwag pansinin.",
                "Ginawa gamit ang " + brand.name() + " — mangalap ng lagda para sa sarili mong liham"};
            case "ru" -> new String[]{
                "Ваш код для подписи «" + doc + "»" + (initiator == null ? "." : " — группу собрал(а) " + initiator + "."),
                "Он действует 15 минут. Условия группы не передаются в письме.",
                "Вернуться к подписи",
                "Вы получили это письмо, потому что запросили код для подписи в группе " + brand.name() + ". Если это не вы — проигнорируйте письмо.",
                "Сделано в " + brand.name() + " — соберите подписи под своим письмом"};
            default -> new String[]{
                "Your code to sign “" + doc + "”" + (initiator == null ? "." : " — a group started by " + initiator + "."),
                "It is valid for 15 minutes. Group terms are not included in this email.",
                "Back to signing",
                "You get this email because you asked for a code to sign in a " + brand.name() + " group. If it wasn't you, ignore this email.",
                "Made with " + brand.name() + " — collect signatures for your own letter"};
        };
        // The builder gets "pt" for the Brazilian Portuguese locale and the normalised code for
        // every other language; the button points back to the invite page.
        return ReminderTexts.MailBuilder.loop("pt-BR".equals(lang) ? "pt" : lang, "group-sign-code", brand)
                .service()
                .subject(ReminderTexts.Subject.of(expected.subject()))
                .p(copy[0])
                .code(code)
                .small(copy[1])
                .button(copy[2], inviteUrl)
                .madeWith(copy[4])
                .why(copy[3])
                .letter();
    }

    /** Maps a request locale onto a supported one, falling back on the
     *  template slug when the locale gives no answer. */
    static String normalizeLocale(String raw, String slug) {
        // Matching is by prefix after lower-casing and turning '_' into '-', e.g. "pt_PT" gives
        // "pt-BR" and "fil-PH" gives "tl". The order of the checks decides which code wins for a
        // given prefix.
        String locale = raw == null ? "" : raw.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (locale.startsWith("pt")) return "pt-BR";
        if (locale.startsWith("fr")) return "fr";
        if (locale.startsWith("es")) return "es";
        if (locale.startsWith("id")) return "id";
        if (locale.startsWith("tl") || locale.startsWith("fil")) return "tl";
        if (locale.startsWith("ru")) return "ru";
        if (locale.startsWith("en")) return "en";
        // Fall back on the template's own language.
        if (slug != null && slug.contains("zhilcov")) return "ru";
        if (slug != null && (slug.contains("commercants") || slug.contains("indemnisation"))) return "fr";
        return "en";
    }

    /** Subject and plain body for the one-time signature code. */
    static SignCodeMail signCodeMail(String locale, String code) {
        // Goes through the same locale mapping with no slug, so unknown locales get the English
        // default.
        return switch (normalizeLocale(locale, "")) {
            case "fr" -> new SignCodeMail("Code de signature du groupe",
                    "Code : " + code + ". Il est valable 15 minutes. Les conditions du groupe ne sont pas incluses dans cet e-mail.");
            case "es" -> new SignCodeMail("Código de firma del grupo",
                    "Código: " + code + ". Es válido durante 15 minutos. Las condiciones del grupo no se incluyen en este correo.");
            case "pt-BR" -> new SignCodeMail("Código de assinatura do grupo",
                    "Código: " + code + ". Ele é válido por 15 minutos. Os termos do grupo não são enviados neste e-mail.");
            case "id" -> new SignCodeMail("Kode tanda tangan grup",
                    "Kode: " + code + ". Kode berlaku selama 15 menit. Ketentuan grup tidak disertakan dalam email ini.");
            case "tl" -> new SignCodeMail("Code para sa lagda ng grupo",
                    "Code: " + code + ". May bisa ito nang 15 minuto. Hindi kasama sa email ang mga tuntunin ng grupo.");
            case "ru" -> new SignCodeMail("Код подписи группы",
                    "Код: " + code + ". Он действует 15 минут. Условия группы не передаются в письме.");
            default -> new SignCodeMail("Group signature code",
                    "Code: " + code + ". It is valid for 15 minutes. Group terms are not included in this email.");
        };
    }

    /**
     * noRollbackFor keeps the effects of a rejected attempt, most of all the clearEmailCode() call
     * just before a wrong-code rejection; without it, the cleared code would be restored by the
     * rollback.
     */
    @Transactional(noRollbackFor = Rejected.class)
    public MemberView sign(String invite, UUID memberId, String key, String typedName, String code) {
        // Locks the group row, so a signature cannot interleave with close building its snapshot.
        var group = liveInviteForUpdate(invite);
        if (!"open".equals(effectiveStatus(group))) throw rejected(HttpStatus.CONFLICT, "ERR_GROUP_CLOSED");
        var member = memberRow(group, memberId, key, true);
        String method; String codeHash = null;
        // Only an exactly six-digit code takes the email path; any other value, including null,
        // falls through to the typed-name check.
        if (code != null && code.matches("[0-9]{6}")) {
            // The code must still be in force: an expiry equal to now counts as expired, as does a
            // member who never requested a code.
            if (member.emailCodeExpiresAt() == null || !member.emailCodeExpiresAt().isAfter(clock.instant())) throw rejected(HttpStatus.GONE, "ERR_SIGN_CODE_EXPIRED");
            codeHash = sha256(code);
            if (!same(codeHash, member.emailCodeHash())) {
                // A wrong code clears the stored code, so each issued code allows a single wrong
                // guess before a new one must be requested.
                store.clearEmailCode(member.id()); throw rejected(HttpStatus.UNAUTHORIZED, "ERR_SIGN_CODE");
            }
            // Re-checks that no other member of this group signed with the same email between the
            // code request and now.
            if (member.emailHash() == null || store.emailAlreadySigned(group.id(), member.emailHash())) throw rejected(HttpStatus.CONFLICT, "ERR_ALREADY_SIGNED");
            method = "email_code";
        } else {
            // The typed name goes through the same cleaning as at join, so differences in
            // surrounding or repeated spaces still match, but letter case must be exact.
            if (!cleanName(typedName).equals(member.displayName())) throw rejected(HttpStatus.BAD_REQUEST, "ERR_TYPED_NAME");
            method = "typed_name";
        }
        // Row hash over group id, terms, name, fields and method. canonical() sorts map keys, so
        // the unordered Map.of here still yields a stable string and hash.
        String rowHash = sha256(canonical(Map.of("group", group.id().toString(), "terms", read(group.terms()),
                "name", member.displayName(), "fields", read(member.fields()), "method", method)));
        var now = clock.instant();
        // A false result from the store, e.g. the member signed in parallel, is reported as
        // already signed.
        if (!store.sign(member.id(), method, rowHash, now, codeHash)) throw rejected(HttpStatus.CONFLICT, "ERR_ALREADY_SIGNED");
        store.event(group.id(), member.id(), "signed", "{\"row_hash\":\"" + rowHash + "\"}", now);
        // Reloads the member with allowUnsigned false, so the returned view must show the new
        // signature.
        return member(group, member.id(), key, false);
    }

    /**
     * Ownership is proved by either the owner key or the claiming account.
     */
    public OwnerView owner(UUID id, String ownerKey, UUID userId) { return ownerView(owned(id, ownerKey, userId)); }

    @Transactional
    public OwnerView close(UUID id, String ownerKey, UUID userId) {
        var group = owned(id, ownerKey, userId);
        // A group that already has a document hash is returned as it is, so repeated close calls
        // do not rebuild it.
        if (group.documentHash() != null) return ownerView(group);
        return closeAndBuild(group);
    }

    /** Closes and builds from the locked live row, so a concurrent join/sign or
     *  retry can neither read terms mid-change nor publish a second snapshot. */
    private OwnerView closeAndBuild(SignGroupStore.Group authorized) {
        // Re-reads under a row lock and re-checks the hash, so two closers racing past the check
        // in close() still build only one snapshot.
        var group = store.byIdForUpdate(authorized.id()).orElseThrow(() -> rejected(HttpStatus.NOT_FOUND, "ERR_GROUP_NOT_FOUND"));
        if (group.documentHash() != null) return ownerView(group);
        List<SignGroupStore.Member> signed = store.members(group.id()).stream().filter(m -> m.signedAt() != null && m.deletedAt() == null).toList();
        // A group with no signed, non-removed members cannot be built; closeOneExpired() avoids
        // this path for such groups.
        if (signed.isEmpty()) throw rejected(HttpStatus.CONFLICT, "ERR_GROUP_EMPTY");
        Pilot pilot = pilot(group.templateSlug()); Map<String, String> terms = read(group.terms());
        DocumentManifest manifest = manifest(group, pilot, terms);
        // Insertion order here does not affect the hash, because canonical() sorts map keys; the
        // snapshot covers the manifest, terms and every signed member's canonical row.
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("group", group.id().toString());
        snapshot.put("slug", group.templateSlug());
        snapshot.put("manifest", manifest);
        snapshot.put("terms", terms);
        snapshot.put("members", signed.stream().map(this::canonicalMember).toList());
        String documentHash = sha256(canonical(snapshot));
        // Each member view gets its per-document signature hash, sha256(rowHash + ":" +
        // documentHash), computed in view().
        var views = signed.stream().map(m -> view(m, documentHash)).toList();
        var docs = SignGroupDocuments.build(manifest.title(), manifest.labels(),
                manifest.documentText(), terms, manifest.termFields(),
                manifest.memberFields(), views, documentHash);
        var now = clock.instant();
        // Stores the hash and the three files together, then has the store bind member signatures
        // to this hash before logging the event.
        store.close(group.id(), now, documentHash, docs.docx(), docs.xlsx(), docs.pdf());
        store.bindSignatures(group.id(), documentHash);
        store.event(group.id(), null, "closed", "{\"document_hash\":\"" + documentHash + "\"}", now);
        // Read back from the store so the returned view reflects the closed row rather than the
        // locked copy.
        return ownerView(store.byId(group.id()).orElseThrow());
    }

    @Transactional
    public OwnerView deleteMember(UUID id, UUID memberId, String ownerKey, UUID userId) {
        var group = owned(id, ownerKey, userId);
        if (!"open".equals(effectiveStatus(group))) throw rejected(HttpStatus.CONFLICT, "ERR_GROUP_CLOSED");
        if (!store.deleteMember(group.id(), memberId, clock.instant())) throw rejected(HttpStatus.NOT_FOUND, "ERR_MEMBER_NOT_FOUND");
        store.event(group.id(), memberId, "member_removed", "{}", clock.instant());
        // Built from the group read before removal, but ownerView() reloads members and events, so
        // the removed member is already gone.
        return ownerView(group);
    }

    @Transactional
    public void deleteGroup(UUID id, String ownerKey, UUID userId) {
        var group = owned(id, ownerKey, userId);
        // A false result from the store is reported as not found.
        if (!store.deleteGroup(group.id())) throw rejected(HttpStatus.NOT_FOUND, "ERR_GROUP_NOT_FOUND");
    }

    /**
     * Serves one of the files stored at close; a group not yet closed and built has none.
     */
    public Document document(UUID id, String extension, String ownerKey, UUID userId) {
        var group = owned(id, ownerKey, userId); if (group.documentHash() == null) throw rejected(HttpStatus.CONFLICT, "ERR_GROUP_NOT_BUILT");
        return storedDocument(group, pilot(group.templateSlug()), extension);
    }

    private Document storedDocument(SignGroupStore.Group group, Pilot pilot, String extension) {
        // The extension is matched case-insensitively; anything other than docx, xlsx or pdf is
        // answered with ERR_DOCUMENT_FORMAT as not found.
        return switch (extension.toLowerCase(Locale.ROOT)) {
            case "docx" -> new Document(pilot.slug() + ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", group.docx(), sha256(group.docx()));
            case "xlsx" -> new Document(pilot.slug() + ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", group.xlsx(), sha256(group.xlsx()));
            case "pdf" -> new Document(pilot.slug() + ".pdf", "application/pdf", group.pdf(), sha256(group.pdf()));
            default -> throw rejected(HttpStatus.NOT_FOUND, "ERR_DOCUMENT_FORMAT");
        };
    }

    /**
     * Attaches the group to an account and copies its document into that account's files.
     */
    @Transactional
    public GuestTemplateCopyService.Copy claim(UUID id, String ownerKey, UUID userId) throws Exception {
        var group = owned(id, ownerKey, userId);
        // Once an account has claimed the group, the owner key alone no longer lets another
        // account claim it.
        if (group.ownerUserId() != null && !group.ownerUserId().equals(userId)) throw rejected(HttpStatus.FORBIDDEN, "ERR_GROUP_OWNER");
        // An unbuilt group is closed first (this fails with ERR_GROUP_EMPTY when nobody has
        // signed), then re-read so the stored files are present.
        if (group.documentHash() == null) { close(id, ownerKey, userId); group = store.byId(id).orElseThrow(); }
        store.claim(id, userId);
        Pilot pilot = pilot(group.templateSlug());
        DocumentManifest manifest = manifest(group, pilot, read(group.terms()));
        // The copy uses the manifest's default format, e.g. xlsx for the paluwagan template and
        // docx for the letters.
        Document document = storedDocument(group, pilot, manifest.defaultExtension());
        var copy = copies.copy(userId, manifest.title() + "." + manifest.defaultExtension(), document.mediaType(), document.bytes());
        store.event(group.id(), null, "claimed", "{\"attachment_id\":\"" + copy.attachmentId() + "\"}", clock.instant());
        return copy;
    }

    /**
     * Runs with a fixed delay between runs, by default 3 600 000 ms, that is one hour.
     */
    @Scheduled(fixedDelayString = "${layers.sign-groups.expiry-interval-ms:3600000}")
    public void closeExpired() {
        Instant now = clock.instant();
        // Each group is handled in its own try and its own transaction, so one failure is logged
        // and the rest are still processed.
        for (var group : store.expiredOpen(now)) try {
            if (perGroup == null) closeOneExpired(group, now);
            else perGroup.executeWithoutResult(status -> closeOneExpired(group, now));
        } catch (RuntimeException failed) { logger.error("Could not close expired sign group {}", group.id(), failed); }
    }

    /**
     * Groups are picked by the store's expiredOpen() for the given time.
     */
    private void closeOneExpired(SignGroupStore.Group group, Instant now) {
        // An expired group without signatures is only marked closed:
        // closeAndBuild() would refuse it with ERR_GROUP_EMPTY on every pass.
        if (store.countSigned(group.id()) == 0) store.markClosed(group.id(), now);
        else closeAndBuild(group);
    }

    /**
     * Owner view: lists every member not removed, signed or not, with the document hash and the
     * full event log.
     */
    private OwnerView ownerView(SignGroupStore.Group group) {
        Pilot pilot = pilot(group.templateSlug()); Map<String, String> terms = read(group.terms());
        DocumentManifest manifest = manifest(group, pilot, terms);
        var members = store.members(group.id()).stream().filter(m -> m.deletedAt() == null).map(m -> view(m, group.documentHash())).toList();
        return new OwnerView(group.id(), group.templateSlug(), manifest.title(), terms, inviteUrl(group.inviteCode()),
                effectiveStatus(group), group.maxMembers(), group.closesAt(), group.documentHash(), members,
                store.events(group.id()));
    }

    /**
     * Access is granted if the account id matches the group's claiming account or the key's hash
     * matches; a null key or null account just fails its own test.
     */
    private SignGroupStore.Group owned(UUID id, String ownerKey, UUID userId) {
        var group = store.byId(id).orElseThrow(() -> rejected(HttpStatus.NOT_FOUND, "ERR_GROUP_NOT_FOUND"));
        boolean account = userId != null && userId.equals(group.ownerUserId());
        boolean key = ownerKey != null && same(sha256(ownerKey), group.ownerKeyHash());
        if (!account && !key) throw rejected(HttpStatus.FORBIDDEN, "ERR_GROUP_OWNER");
        return group;
    }

    /**
     * Malformed invites are refused with the same not-found code as unknown ones, before any store
     * lookup.
     */
    private SignGroupStore.Group liveInvite(String invite) {
        if (invite == null || !INVITE.matcher(invite).matches()) throw rejected(HttpStatus.NOT_FOUND, "ERR_GROUP_NOT_FOUND");
        return store.byInvite(invite).orElseThrow(() -> rejected(HttpStatus.NOT_FOUND, "ERR_GROUP_NOT_FOUND"));
    }

    /** Row-locks the group behind the invite so joins and signatures serialise against a concurrent close. */
    private SignGroupStore.Group liveInviteForUpdate(String invite) {
        if (invite == null || !INVITE.matcher(invite).matches()) throw rejected(HttpStatus.NOT_FOUND, "ERR_GROUP_NOT_FOUND");
        return store.byInviteForUpdate(invite).orElseThrow(() -> rejected(HttpStatus.NOT_FOUND, "ERR_GROUP_NOT_FOUND"));
    }

    private MemberView member(SignGroupStore.Group group, UUID memberId, String key, boolean allowUnsigned) { return view(memberRow(group, memberId, key, allowUnsigned), group.documentHash()); }
    /**
     * A member of another group or a wrong key gets the same not-found answer as a missing member.
     */
    private SignGroupStore.Member memberRow(SignGroupStore.Group group, UUID memberId, String key, boolean allowUnsigned) {
        var member = store.member(memberId).orElseThrow(() -> rejected(HttpStatus.NOT_FOUND, "ERR_MEMBER_NOT_FOUND"));
        if (!member.groupId().equals(group.id()) || key == null || !same(sha256(key), member.memberKeyHash())) throw rejected(HttpStatus.NOT_FOUND, "ERR_MEMBER_NOT_FOUND");
        if (!allowUnsigned && member.signedAt() == null) throw rejected(HttpStatus.CONFLICT, "ERR_NOT_SIGNED");
        return member;
    }

    private MemberView view(SignGroupStore.Member member, String documentHash) {
        // Uses the stored signature hash unless both a row hash and a document hash exist, in
        // which case it is computed from them.
        String hash = member.rowHash() == null || documentHash == null ? member.documentSignatureHash() : sha256(member.rowHash() + ":" + documentHash);
        return new MemberView(member.id(), member.displayName(), read(member.fields()), member.signMethod(),
                member.signedAt(), member.rowHash(), hash);
    }
    /**
     * Called only for signed members, so signedAt is never null here.
     */
    private Map<String, Object> canonicalMember(SignGroupStore.Member m) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", m.id().toString());
        row.put("name", m.displayName());
        row.put("fields", read(m.fields()));
        row.put("method", m.signMethod());
        row.put("signed_at", m.signedAt().toString());
        row.put("row_hash", m.rowHash());
        return row;
    }
    /**
     * Union of all member field names, in the order they are first met.
     */
    static List<String> columns(List<MemberView> members) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        members.forEach(m -> values.addAll(m.fields().keySet()));
        return List.copyOf(values);
    }

    private Pilot pilot(String slug) { var pilot = PILOTS.get(slug); if (pilot == null) throw rejected(HttpStatus.BAD_REQUEST, "ERR_GROUP_TEMPLATE"); return pilot; }
    /**
     * Drops unknown names, null values and values that are neither strings nor numbers (booleans,
     * lists, maps); cleans the rest and types it through typedValue().
     */
    private Map<String, String> sanitize(Map<String, Object> raw, Map<String, FieldSpec> specs, int maxBytes) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) raw.forEach((name, value) -> {
            var spec = specs.get(name);
            if (spec == null || value == null) return;
            if (!(value instanceof String) && !(value instanceof Number)) return;
            // Removes control characters other than tab, newline and carriage return, lone
            // surrogates, and U+FFFE/U+FFFF, then strips surrounding whitespace.
            String cleaned = String.valueOf(value).replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "").strip();
            // Over 500 characters, text values are dropped silently while numeric ones fail the
            // whole request.
            if (cleaned.length() > 500) {
                if (spec.type() != FieldType.TEXT) throw rejected(HttpStatus.BAD_REQUEST, "ERR_GROUP_FIELD_NUMBER");
                return;
            }
            values.put(name, typedValue(value, cleaned, spec));
        });
        if (canonical(values).getBytes(StandardCharsets.UTF_8).length > maxBytes) throw rejected(HttpStatus.PAYLOAD_TOO_LARGE, "ERR_GROUP_FIELDS_TOO_LARGE");
        // Copying through a TreeMap fixes key order alphabetically, and the result is read-only.
        return Collections.unmodifiableMap(new LinkedHashMap<>(new TreeMap<>(values)));
    }

    /** The complete accepted spectrum is exact, plain, tightly bounded, and
     *  limited to the common decimal bound. Scientific, localized, hexadecimal,
     *  infinite, NaN, and oversized forms are invalid input, not fallback text. */
    private String typedValue(Object raw, String cleaned, FieldSpec spec) {
        // For numeric fields a JSON number keeps its numeric type through parseNumber(); a string
        // goes through parseDecimal().
        if (spec.type() == FieldType.TEXT) return cleaned;
        BigDecimal decimal;
        try {
            decimal = raw instanceof Number number ? parseNumber(number) : parseDecimal(cleaned);
        } catch (NumberFormatException invalidNumber) {
            throw rejected(HttpStatus.BAD_REQUEST, "ERR_GROUP_FIELD_NUMBER");
        }
        return decimal.toPlainString();
    }

    /**
     * Example: "1,50" matches, becomes 1.50, is stripped to 1.5, and is stored as "1.5"; "1e5",
     * "1.000,5" and "1." do not match the pattern and fail.
     */
    static BigDecimal parseDecimal(String raw) {
        String value = raw == null ? "" : raw.strip();
        if (value.isEmpty() || value.length() > MAX_DECIMAL_CHARS || !PLAIN_DECIMAL.matcher(value).matches())
            throw new NumberFormatException("not a bounded plain decimal");
        // A comma is accepted as the decimal separator; no other locale or
        // grouping form is.
        return boundedDecimal(new BigDecimal(value.replace(',', '.')));
    }

    static BigDecimal parseNumber(Number number) {
        // Pattern switch over the boxed type; Byte, Short, Integer and Long convert exactly
        // through longValue().
        BigDecimal value = switch (number) {
            case BigDecimal decimal -> decimal;
            case BigInteger integer -> new BigDecimal(integer);
            case Byte _, Short _, Integer _, Long _ -> BigDecimal.valueOf(number.longValue());
            case Double dbl -> {
                if (!Double.isFinite(dbl)) throw new NumberFormatException("non-finite decimal");
                // BigDecimal.valueOf uses the shortest decimal form of the double, so 0.1 becomes
                // 0.1 rather than its full binary expansion.
                yield BigDecimal.valueOf(dbl.doubleValue());
            }
            case Float flt -> {
                if (!Float.isFinite(flt)) throw new NumberFormatException("non-finite decimal");
                // Goes through Float.toString for the same reason, e.g. 0.1f becomes 0.1.
                yield new BigDecimal(Float.toString(flt.floatValue()));
            }
            // Other Number types are parsed from their toString(); a form BigDecimal cannot read
            // throws NumberFormatException.
            default -> new BigDecimal(number.toString());
        };
        return boundedDecimal(value);
    }

    private static BigDecimal boundedDecimal(BigDecimal parsed) {
        // Zero is replaced by BigDecimal.ZERO, so forms like 0.000 are stored as "0".
        BigDecimal value = parsed.signum() == 0 ? BigDecimal.ZERO : parsed.stripTrailingZeros();
        // A large positive exponent keeps precision small; reject it before
        // toPlainString() can materialise a huge integral representation.
        long integralDigits = (long) value.precision() - value.scale();
        // Example: 1E+40 has precision 1 and scale -40, so integralDigits is 41 and it is
        // rejected; 0.0000000000001 has scale 13, above the limit of 12, and is rejected too.
        if (value.precision() > MAX_DECIMAL_PRECISION || value.scale() > MAX_DECIMAL_SCALE
                || integralDigits > MAX_DECIMAL_PRECISION)
            throw new NumberFormatException("decimal precision or scale exceeded");
        return value;
    }
    /**
     * Relative "/g/<invite>" when no base URL is configured.
     */
    private String inviteUrl(String invite) { return (publicBaseUrl.isBlank() ? "" : publicBaseUrl) + "/g/" + invite; }

    private DocumentManifest createManifest(Pilot pilot, String locale, Map<String, String> terms) {
        return new DocumentManifest(pilot.title(), locale, pilot.defaultExtension(),
                SignGroupDocuments.labels(locale), documentText(pilot, terms),
                pilot.termFields(), pilot.memberFields());
    }

    /**
     * Returns the stored manifest when present; a stored one that fails to parse or lacks any
     * field throws IllegalStateException, not a silent rebuild.
     */
    private DocumentManifest manifest(SignGroupStore.Group group, Pilot pilot, Map<String, String> terms) {
        if (group.documentManifest() != null && !group.documentManifest().isBlank()) try {
            DocumentManifest manifest = json.readValue(group.documentManifest(), DocumentManifest.class);
            if (manifest.title() == null || manifest.locale() == null
                    || !isDocumentExtension(manifest.defaultExtension())
                    || manifest.labels() == null || manifest.documentText() == null
                    || manifest.termFields() == null || manifest.memberFields() == null)
                throw new IllegalStateException("incomplete sign-group document manifest");
            return manifest;
        } catch (Exception failure) { throw new IllegalStateException("sign-group document manifest", failure); }
        // Rows without a stored manifest rebuild one from the template and
        // their stored document text.
        String locale = normalizeLocale(group.locale(), group.templateSlug());
        // Stored document text wins over re-rendering the template, so terms are not substituted
        // into the template again.
        String documentText = group.documentText() == null ? documentText(pilot, terms)
                : SignGroupDocuments.plainTemplate(group.documentText());
        return new DocumentManifest(pilot.title(), locale, pilot.defaultExtension(),
                SignGroupDocuments.labels(locale), documentText, pilot.termFields(), pilot.memberFields());
    }

    private static boolean isDocumentExtension(String value) {
        return "docx".equals(value) || "xlsx".equals(value) || "pdf".equals(value);
    }

    /**
     * Reads the template markdown, normalises line endings to '\n', substitutes term values, then
     * hands the result to SignGroupDocuments.plainTemplate.
     */
    private String documentText(Pilot pilot, Map<String, String> locallyFilledTerms) {
        if (pilot.documentResource() == null || pilot.documentResource().isBlank()) return "";
        try {
            String markdown = new String(new ClassPathResource(
                    pilot.documentResource()).getContentAsByteArray(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n").replace('\r', '\n').strip();
            return SignGroupDocuments.plainTemplate(
                    applyTemplatePlan(markdown, templatePlan(pilot.slug()), locallyFilledTerms));
        } catch (Exception failure) { throw new IllegalStateException("sign-group document source", failure); }
    }

    private record TemplateReplacement(String marker, String field) {}
    /**
     * Marker-to-term mapping per slug; slugs without an entry get an empty plan and their markdown
     * is used unchanged.
     */
    private static List<TemplateReplacement> templatePlan(String slug) {
        return switch (slug) {
            case "paluwagan-template" -> List.of(
                    replacement("[AMOUNT]", "contribution"),
                    replacement("[EVERY WEEK / EVERY 15TH AND 30TH / EVERY MONTH]", "frequency"),
                    replacement("[FIRST PAYOUT DATE]", "start_date"));
            case "lettre-collective-commercants",
                    "indemnisation-etat-degats-emeutes-demande-prefet" -> List.of(
                    new TemplateReplacement("**[Monsieur le Maire / Madame la Maire] de [VILLE]**\n**[ou : Monsieur le Préfet / Madame la Préfète] de [DÉPARTEMENT]**", "recipient"),
                    replacement("[RUE / QUARTIER]", "street"),
                    new TemplateReplacement("**Objet : Commerces de [RUE / QUARTIER] dégradés ou pillés le [DATE DES FAITS] — demande commune de [N] commerçants**", "subject"));
            case "teacher-promotion-backlog-letter",
                    "application-letter-for-teacher-promotion-deped" -> List.of(
                    replacement("[NAME OF SCHOOLS DIVISION SUPERINTENDENT, CESO]", "recipient"),
                    new TemplateReplacement("**Subject: Application for reclassification to [POSITION APPLIED FOR, E.G. TEACHER III] (SG-[__])**", "subject"),
                    replacement("[TWO OR THREE SENTENCES: WHY YOU WANT THE POSITION AND WHAT YOU WILL DO AT THE NEXT CAREER STAGE — E.G. MENTORING COLLEAGUES, LEADING LEARNING ACTION CELLS, USING ASSESSMENT DATA TO IMPROVE LEARNER OUTCOMES.]", "request"));
            default -> List.of();
        };
    }
    private static TemplateReplacement replacement(String marker, String field) { return new TemplateReplacement(marker, field); }
    private static String applyTemplatePlan(String markdown, List<TemplateReplacement> plan,
                                            Map<String, String> locallyFilledTerms) {
        // An empty plan or text is returned unchanged.
        if (markdown.isEmpty() || plan.isEmpty()) return markdown;
        // One scanner, one replacement per loop turn: a filled value is emitted
        // and then scanned only from after itself. Cascaded String.replace calls
        // mutate the whole document again and would also rewrite marker-shaped
        // text injected by an earlier group member/value.
        StringBuilder rendered = new StringBuilder(markdown.length());
        int cursor = 0;
        // Example: with markers "[AMOUNT]" and "[FIRST PAYOUT DATE]" in that order, each turn
        // finds the earliest marker at or after the cursor, writes the text before it, writes the
        // value, and moves the cursor past the marker.
        while (cursor < markdown.length()) {
            TemplateReplacement match = null;
            int matchAt = Integer.MAX_VALUE;
            for (TemplateReplacement candidate : plan) {
                int at = markdown.indexOf(candidate.marker(), cursor);
                // When two markers start at the same position, the longer one is taken.
                if (at >= 0 && (at < matchAt || (at == matchAt && match != null
                        && candidate.marker().length() > match.marker().length()))) {
                    match = candidate; matchAt = at;
                }
            }
            if (match == null) { rendered.append(markdown, cursor, markdown.length()); break; }
            rendered.append(markdown, cursor, matchAt);
            String value = locallyFilledTerms.get(match.field());
            // Whitespace inside a value, including newlines, is collapsed to single spaces, so a
            // value stays on the marker's line.
            String flattened = value == null ? "" : value.replaceAll("\\s+", " ").strip();
            // A missing or blank term leaves the marker itself in the text.
            if (flattened.isBlank()) rendered.append(match.marker());
            else rendered.append(flattened);
            cursor = matchAt + match.marker().length();
        }
        return rendered.toString();
    }
    private String cleanName(String raw) {
        // Whitespace runs collapse to one space after stripping, e.g. "  Ana   Cruz " becomes "Ana
        // Cruz"; null becomes empty and fails the pattern.
        String value = raw == null ? "" : raw.strip().replaceAll("\\s+", " ");
        if (!DISPLAY_NAME.matcher(value).matches()) throw rejected(HttpStatus.BAD_REQUEST, "ERR_DISPLAY_NAME");
        return value;
    }
    /**
     * A group still marked open is reported closed once closesAt is not after now; other stored
     * statuses pass through.
     */
    private String effectiveStatus(SignGroupStore.Group group) { return "open".equals(group.status()) && !group.closesAt().isAfter(clock.instant()) ? "closed" : group.status(); }
    private String invite() {
        // 57 symbols, without I, O, l, 0 and 1. Up to 20 draws are tried, and a draw is used only
        // if no group has that invite yet.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        for (int attempt = 0; attempt < 20; attempt++) {
            StringBuilder out = new StringBuilder(16);
            for (int i = 0; i < 16; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
            if (store.byInvite(out.toString()).isEmpty()) return out.toString();
        }
        throw new IllegalStateException("invite collision");
    }
    private String token(int bytes) { byte[] data = new byte[bytes]; random.nextBytes(data); return Base64.getUrlEncoder().withoutPadding().encodeToString(data); }
    /**
     * Requests without an IP all share the hash of "unknown" and so one limiter key.
     */
    private String ipHash(String ip) { return sha256(ip == null ? "unknown" : ip); }
    private String write(Map<String, String> value) { return canonical(value); }
    /**
     * Parses a stored JSON object into a string map; any failure becomes IllegalStateException.
     */
    private Map<String, String> read(String value) { try { return json.readValue(value, new TypeReference<>() {}); } catch (Exception e) { throw new IllegalStateException("sign group json", e); } }
    /**
     * Map keys are sorted on output, so equal maps give identical strings and hashes no matter
     * their insertion order.
     */
    private String canonical(Object value) { try { return json.writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).writeValueAsString(value); } catch (Exception e) { throw new IllegalStateException("sign group json", e); } }
    static String sha256(String value) { return sha256(value.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Lower-case hex of the SHA-256 digest, 64 characters.
     */
    static String sha256(byte[] value) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value)); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Null on either side is never equal; otherwise the comparison goes through
     * MessageDigest.isEqual, whose running time does not depend on where the strings first differ.
     */
    private static boolean same(String expected, String actual) { return expected != null && actual != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), actual.getBytes(StandardCharsets.US_ASCII)); }
    private static Rejected rejected(HttpStatus status, String code) { return new Rejected(status, code); }

    public record Created(UUID groupId, String inviteUrl, String ownerKey, Instant closesAt, String ownerUrl) {}
    public record MemberView(UUID id, String displayName, Map<String, String> fields, String signMethod,
                             Instant signedAt, String rowHash, String documentSignatureHash) {
        /**
         * First 12 characters of the document signature hash, or of the row hash when there is
         * none; empty when neither exists.
         */
        public String signaturePrefix() { String hash = documentSignatureHash != null ? documentSignatureHash : rowHash; return hash == null ? "" : hash.substring(0, Math.min(hash.length(), 12)); }
    }
    public record OwnerView(UUID id, String slug, String title, Map<String, String> terms, String inviteUrl,
                            String status, int maxMembers, Instant closesAt, String documentHash,
                            List<MemberView> members, List<SignGroupStore.Event> events) {}
    public record Document(String fileName, String mediaType, byte[] bytes, String sha256) {}
    /**
     * Carries an HTTP status and a stable error code; sign() depends on this exact type for its
     * no-rollback rule.
     */
    public static class Rejected extends RuntimeException {
        public final HttpStatus status; public final String code;
        Rejected(HttpStatus status, String code) { super(code); this.status = status; this.code = code; }
    }
    /**
     * Stores a copy of a built document for an account and returns the copy.
     */
    @FunctionalInterface interface DocumentSink {
        GuestTemplateCopyService.Copy copy(UUID userId, String fileName, String mediaType, byte[] bytes) throws Exception;
    }

    /** The mail edge: a branded letter for the signature code, a plain HTML
     *  body otherwise; by default a letter is sent as its subject and HTML. */
    @FunctionalInterface interface MailSink {
        /**
         * Only send() must be implemented; letter() by default drops the text part and sender name
         * and sends the subject and HTML.
         */
        void send(String to, String subject, String htmlBody, String clientMessageId);
        default void letter(String to, ReminderTexts.Letter message,
                String clientMessageId) {
            send(to, message.subject(), message.html(), clientMessageId);
        }
    }
}
