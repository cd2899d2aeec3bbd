/*
 * Manages public aliases: short lowercase names that point at a workspace or an item, stored as
 * PublicAlias rows that are soft-deleted rather than removed. Alias text from callers goes through
 * normalizeAndValidate, which chains slugify, normalizeDashes and cut and then checks
 * ALIAS_PATTERN. Workspace paths also reject names in the reserved set, which the constructor
 * builds once. Most paths check uniqueness case-insensitively against non-deleted rows before
 * saving, and most saves also turn a DataIntegrityViolationException into
 * AliasAlreadyExistsException. Workspace creation can generate a default alias from the workspace
 * name plus the tail of its id.
 */
package com.eldanix.service;

import com.eldanix.exception.AliasAlreadyExistsException;
import com.eldanix.exception.AliasInvalidException;
import com.eldanix.model.ParentType;
import com.eldanix.model.PublicAlias;
import com.eldanix.repository.PublicAliasRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
public class PublicAliasService {
    /**
     * Upper bound on a whole alias, equal to the 64-character ceiling that ALIAS_PATTERN allows.
     */
    private static final int MAX_LEN = 64;
    /**
     * Cap on the name-derived part of a generated alias, leaving room for the dash and the id
     * suffix.
     */
    private static final int MAX_SLUG_LEN = 50;

    /**
     * Number of trailing hex digits of the workspace id appended to a generated alias; the
     * fallback length is tried only when the first candidate is already taken.
     */
    private static final int SHORT_ID_LEN = 5;
    private static final int SHORT_ID_LEN_FALLBACK = 6;

    /**
     * Matches lowercase letters, digits and dashes, 3 to 64 characters long: one leading
     * character, 1 to 62 middle characters and one trailing character, with neither end a dash.
     * Double dashes would still pass, so callers collapse them first with normalizeDashes.
     */
    private static final java.util.regex.Pattern ALIAS_PATTERN =
            java.util.regex.Pattern.compile("^[a-z0-9](?:[a-z0-9-]{1,62}[a-z0-9])$");

    /**
     * Comma-separated default, used only when the workspaces.alias.reserved property is absent;
     * setting the property replaces this whole list rather than adding to it.
     */
    public static final String RESERVED_DEFAULT =
            "admin,api,app,www,support,settings,login,register,assets,static,health,v1,v2,v3,public,mcp,p,swagger-ui,payment,billing,mind-api,notion-api,auth,config,data,desktop,layers,local,office,actuator";

    private final PublicAliasRepository aliasRepository;
    private final Set<String> reservedAliases;

    public PublicAliasService(PublicAliasRepository aliasRepository,
            @Value("${workspaces.alias.reserved:" + RESERVED_DEFAULT + "}") String reservedCsv) {
        this.aliasRepository = aliasRepository;
        // Entries are trimmed, empty entries dropped and the rest lowercased, so lookups with
        // already-normalized lowercase aliases match exactly. The set is unmodifiable, so
        // reservedAliases() can return it directly.
        this.reservedAliases =
                Arrays.stream(reservedCsv.split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .map(s -> s.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toUnmodifiableSet());
    }

    /** Aliases that must never be assigned to a workspace (platform routing / API). */
    public Set<String> reservedAliases() {
        return reservedAliases;
    }

    private void assertNotReserved(String alias) {
        // Exact, case-sensitive lookup, so the argument must already be normalized: 'Admin' only
        // matches after normalizeAndValidate has turned it into 'admin'.
        if (reservedAliases.contains(alias)) {
            throw new AliasInvalidException("Alias '" + alias
                    + "' is reserved by platform routing and cannot name a workspace");
        }
    }

    /**
     * Resolves or generates the alias for a new workspace.
     * Blank {@code requestedAlias} → same rules as {@link #generateDefaultWorkspaceAlias}.
     */
    public String prepareWorkspaceAliasForCreate(UUID workspaceId, String requestedAlias, String workspaceName) {
        // A null or whitespace-only request means auto-generate. Anything else must pass
        // normalization; for example, 'My Team!' becomes 'my-team'.
        String alias =
                (requestedAlias == null || requestedAlias.isBlank())
                        ? generateDefaultWorkspaceAlias(workspaceId, workspaceName)
                        : normalizeAndValidate(requestedAlias);
        // Both checks also run for generated aliases, because the generator checks availability
        // but not the reserved set.
        assertNotReserved(alias);
        assertAliasAvailable(alias);
        return alias;
    }

    public void assertAliasAvailable(String alias) {
        // Case-insensitive; soft-deleted rows do not block reuse of their value.
        if (aliasRepository.findByAliasValueIgnoreCaseAndDeletedFalse(alias).isPresent()) {
            throw new AliasAlreadyExistsException("Alias already exists: " + alias);
        }
    }

    public PublicAlias registerWorkspaceAlias(UUID workspaceId, String aliasValue) {
        // There is no availability pre-check here, unlike prepareWorkspaceAliasForCreate; a clash
        // is reported only if save throws DataIntegrityViolationException, which is mapped below.
        String alias = normalizeAndValidate(aliasValue);
        assertNotReserved(alias);
        try {
            PublicAlias a = new PublicAlias();
            a.setWorkspaceId(workspaceId);
            // A workspace alias points at the workspace itself, so the item id and the workspace
            // id are the same value.
            a.setItemId(workspaceId);
            a.setParentType(ParentType.WORKSPACE);
            a.setAliasValue(alias);
            a.setDeleted(false);
            // Live rows carry the epoch, Date(0), in deletedAt; deleteAlias and
            // deleteAliasesForItem overwrite it with the deletion time.
            a.setDeletedAt(new Date(0));
            a.setCreatedAt(new Date());
            a.setUpdatedAt(new Date());
            return aliasRepository.save(a);
        } catch (DataIntegrityViolationException e) {
            throw new AliasAlreadyExistsException("Alias already exists: " + alias);
        }
    }

    /** slug-shortid: slugified workspace name plus the tail of the workspace id. */
    private String generateDefaultWorkspaceAlias(UUID workspaceId, String workspaceName) {
        // The name 'Мой Проект' slugifies to 'moy-proekt'. A name with no letters or digits, such
        // as '!!!', gives an empty slug and falls back to 'workspace'.
        String base = normalizeDashes(slugify(workspaceName));
        if (base.isBlank()) {
            base = "workspace";
        }

        // Example: name 'Team' and id 123e4567-e89b-12d3-a456-426614174000 give 'team-74000'.
        String candidate = buildWorkspaceAlias(base, shortId(workspaceId, SHORT_ID_LEN));
        // Fails only when the suffix is empty (null id) and the slug is one or two characters
        // long, so 'workspace' plus the suffix is tried instead.
        if (!ALIAS_PATTERN.matcher(candidate).matches()) {
            candidate = buildWorkspaceAlias("workspace", shortId(workspaceId, SHORT_ID_LEN));
        }

        if (!ALIAS_PATTERN.matcher(candidate).matches()) {
            throw new AliasInvalidException("Could not generate valid alias for workspace");
        }

        // extra safety: if collision happens, retry with longer shortid
        if (aliasRepository.findByAliasValueIgnoreCaseAndDeletedFalse(candidate).isPresent()) {
            // The six-digit retry uses the name-derived base even if the first candidate fell back
            // to 'workspace'; for the sample id it gives 'team-174000'.
            String alt = buildWorkspaceAlias(base, shortId(workspaceId, SHORT_ID_LEN_FALLBACK));
            if (!ALIAS_PATTERN.matcher(alt).matches()
                    || aliasRepository.findByAliasValueIgnoreCaseAndDeletedFalse(alt).isPresent()) {
                // very unlikely; last resort
                throw new AliasAlreadyExistsException("Cannot generate unique alias (unexpected)");
            }
            candidate = alt;
        }

        return candidate;
    }

    private static String buildWorkspaceAlias(String baseSlug, String shortId) {
        String base = normalizeDashes(baseSlug);
        if (base.isBlank()) {
            base = "workspace";
        }

        // ensure base isn't too long with this suffix
        int maxBaseLen = Math.min(MAX_SLUG_LEN, MAX_LEN - 1 - shortId.length()); // 1 for '-'
        if (maxBaseLen < 1) {
            maxBaseLen = 1;
        }

        if (base.length() > maxBaseLen) {
            // Truncation can leave a dash at the cut point, which normalizeDashes trims. If
            // nothing is left, the literal 'workspace' is used, itself cut if the limit is
            // shorter.
            base = normalizeDashes(base.substring(0, maxBaseLen));
            if (base.isBlank()) {
                base = "workspace";
                if (base.length() > maxBaseLen) {
                    base = base.substring(0, maxBaseLen);
                }
            }
        }

        // Normalizing again drops the trailing dash when the suffix is empty (null workspace id),
        // leaving just the base.
        return normalizeDashes(base + "-" + shortId);
    }

    /**
     * Takes the last len hex digits of the id with its dashes removed. UUID text has 32 such
     * digits, so for 123e4567-e89b-12d3-a456-426614174000 and len 5 the result is '74000'. A null
     * id yields an empty suffix.
     */
    private static String shortId(UUID workspaceId, int len) {
        if (workspaceId == null) {
            return "";
        }
        String raw = workspaceId.toString().replace("-", "");
        if (len <= 0 || raw.isEmpty()) {
            return "";
        }
        if (raw.length() <= len) {
            return raw;
        }
        return raw.substring(raw.length() - len);
    }

    /**
     * Order matters. slugify reduces arbitrary text to a-z, 0-9 and dashes; normalizeDashes
     * collapses dash runs and trims the ends; the three-character minimum is checked before
     * cutting. After the cut to 64 characters, a second normalizeDashes removes any dash left at
     * the cut. Whitespace-only input slugifies to '' and fails the length check. Example: '
     * Hello--World ' becomes 'hello-world'.
     */
    private String normalizeAndValidate(String raw) {
        if (raw == null) {
            throw new AliasInvalidException("Alias is empty");
        }

        String alias = raw;
        alias = slugify(alias);
        alias = normalizeDashes(alias);
        if (alias.length() < 3) {
            throw new AliasInvalidException("Alias must be at least 3 characters");
        }
        alias = cut(alias);
        alias = normalizeDashes(alias);

        if (!ALIAS_PATTERN.matcher(alias).matches()) {
            // The message echoes the raw input, not the normalized form.
            throw new AliasInvalidException("Alias has invalid format: " + raw);
        }
        return alias;
    }

    private static String cut(String s) {
        if (s == null) {
            return "";
        }
        return s.length() <= MAX_LEN ? s : s.substring(0, MAX_LEN);
    }

    /**
     * Lowercases the text, drops leading dashes (prevDash starts true), collapses each dash run to
     * one dash and trims one trailing dash, so '--Ab---c-' becomes 'ab-c'. Characters other than
     * dashes pass through unchecked.
     */
    private static String normalizeDashes(String s) {
        if (s == null) {
            return "";
        }
        String out = s.toLowerCase(Locale.ROOT);

        StringBuilder b = new StringBuilder(out.length() + 8);
        boolean prevDash = true;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c == '-') {
                if (!prevDash) {
                    b.append('-');
                    prevDash = true;
                }
            } else {
                b.append(c);
                prevDash = false;
            }
        }

        int len = b.length();
        if (len > 0 && b.charAt(len - 1) == '-') {
            b.setLength(len - 1);
        }

        return b.toString();
    }

    /**
     * Each character is lowercased, Cyrillic letters are transliterated, and a-z and 0-9 are kept.
     * Any run of other characters becomes one dash, never a leading one, and a trailing dash is
     * trimmed, so 'Мой Проект!' gives 'moy-proekt'.
     */
    private static String slugify(String input) {
        if (input == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(Math.max(16, input.length() * 2));
        boolean prevDash = true;

        for (int i = 0; i < input.length(); i++) {
            char ch0 = input.charAt(i);
            char ch = Character.toLowerCase(ch0);

            String tr = translitRu(ch);
            if (tr != null) {
                // Hard and soft signs map to empty text: nothing is appended and prevDash keeps
                // its value, so they neither add a dash nor break a dash run.
                if (!tr.isEmpty()) {
                    sb.append(tr);
                    prevDash = false;
                }
                continue;
            }

            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
                sb.append(ch);
                prevDash = false;
                continue;
            }

            // Spaces, punctuation, dashes, accented Latin and any letter outside the table all
            // land here.
            if (!prevDash) {
                sb.append('-');
                prevDash = true;
            }
        }

        int len = sb.length();
        if (len > 0 && sb.charAt(len - 1) == '-') {
            sb.setLength(len - 1);
        }

        return sb.toString();
    }

    /**
     * Returns null for characters outside the table, so slugify can tell 'not in the table' apart
     * from the empty mapping of ъ and ь. Only lowercase forms are listed because slugify
     * lowercases first.
     */
    private static String translitRu(char ch) {
        return switch (ch) {
            case 'а' -> "a";
            case 'б' -> "b";
            case 'в' -> "v";
            case 'г' -> "g";
            case 'д' -> "d";
            case 'е', 'ё' -> "e";
            case 'ж' -> "zh";
            case 'з' -> "z";
            case 'и' -> "i";
            case 'й' -> "y";
            case 'к' -> "k";
            case 'л' -> "l";
            case 'м' -> "m";
            case 'н' -> "n";
            case 'о' -> "o";
            case 'п' -> "p";
            case 'р' -> "r";
            case 'с' -> "s";
            case 'т' -> "t";
            case 'у' -> "u";
            case 'ф' -> "f";
            case 'х' -> "h";
            case 'ц' -> "ts";
            case 'ч' -> "ch";
            case 'ш' -> "sh";
            case 'щ' -> "sch";
            case 'ъ', 'ь' -> "";
            case 'ы' -> "y";
            case 'э' -> "e";
            case 'ю' -> "yu";
            case 'я' -> "ya";
            default -> null;
        };
    }

    /**
     * Sets a workspace's alias, creating the row if the workspace has none. A non-deleted row with
     * the same value is accepted when it belongs to this workspace, so an identical or case-only
     * change goes through. Otherwise every non-deleted row of the workspace is renamed to the new
     * value, and the last saved row is returned.
     */
    public PublicAlias updateWorkspaceAlias(UUID workspaceId, String aliasValue) {
        String alias = normalizeAndValidate(aliasValue);
        assertNotReserved(alias);

        aliasRepository.findByAliasValueIgnoreCaseAndDeletedFalse(alias)
                .ifPresent(conflict -> {
                    UUID ws = conflict.getWorkspaceId();
                    if (ws != null && ws.equals(workspaceId)) {
                        return;
                    }
                    throw new AliasAlreadyExistsException("Alias already exists: " + alias);
                });

        List<PublicAlias> existing = aliasRepository.findByWorkspaceIdAndDeletedFalse(workspaceId);
        if (existing.isEmpty()) {
            try {
                PublicAlias created = new PublicAlias();
                created.setWorkspaceId(workspaceId);
                created.setItemId(workspaceId);
                created.setParentType(ParentType.WORKSPACE);
                created.setAliasValue(alias);
                created.setDeleted(false);
                created.setDeletedAt(new java.util.Date(0));
                created.setCreatedAt(new java.util.Date());
                created.setUpdatedAt(new java.util.Date());
                return aliasRepository.save(created);
            } catch (DataIntegrityViolationException e) {
                throw new AliasAlreadyExistsException("Alias already exists: " + alias);
            }
        }

        Date now = new Date();
        // The renames run without the DataIntegrityViolationException mapping used in the create
        // branch, so such an exception from save propagates unchanged.
        PublicAlias last = null;
        for (PublicAlias item : existing) {
            item.setAliasValue(alias);
            item.setUpdatedAt(now);
            last = aliasRepository.save(item);
        }
        return last;
    }

    /**
     * Creates an alias for a non-workspace item: parentType is stored as a raw int and the
     * workspace id is left null. Only format and case-insensitive availability are checked; the
     * reserved set is not consulted.
     */
    public PublicAlias registerItemAlias(UUID itemId, String aliasValue, int parentType) {
        String alias = normalizeAndValidate(aliasValue);

        if (aliasRepository.findByAliasValueIgnoreCaseAndDeletedFalse(alias).isPresent()) {
            throw new AliasAlreadyExistsException("Alias already exists: " + alias);
        }

        PublicAlias a = new PublicAlias();
        a.setAliasValue(alias);
        a.setParentTypeValue(parentType);

        a.setWorkspaceId(null);
        a.setItemId(itemId);

        a.setDeleted(false);
        a.setDeletedAt(new Date(0));
        a.setCreatedAt(new Date());
        a.setUpdatedAt(new Date());

        try {
            return aliasRepository.save(a);
        } catch (DataIntegrityViolationException e) {
            throw new AliasAlreadyExistsException("Alias already exists: " + alias);
        }
    }

    /**
     * Renames one alias row by id; an unknown id throws NoSuchElementException. A conflicting row
     * is ignored when it is this same row, so a change of letter case alone is allowed.
     */
    public PublicAlias updateAliasValue(UUID aliasId, String newAliasValue) {
        var alias = aliasRepository
                .findById(aliasId)
                .orElseThrow(() -> new java.util.NoSuchElementException("Alias not found: " + aliasId));

        String normalized = normalizeAndValidate(newAliasValue);

        // The reserved set applies only when the row's parent type value equals WORKSPACE's;
        // equals returns false for a null value, which skips the check.
        if (Integer.valueOf(ParentType.WORKSPACE.getValue()).equals(alias.getParentTypeValue())) {
            assertNotReserved(normalized);
        }

        aliasRepository
                .findByAliasValueIgnoreCaseAndDeletedFalse(normalized)
                .ifPresent(
                        conflict -> {
                            if (!conflict.getId().equals(aliasId)) {
                                throw new AliasAlreadyExistsException("Alias already exists: " + normalized);
                            }
                        });

        alias.setAliasValue(normalized);
        alias.setUpdatedAt(new java.util.Date());

        try {
            return aliasRepository.save(alias);
        } catch (DataIntegrityViolationException e) {
            throw new AliasAlreadyExistsException("Alias already exists: " + normalized);
        }
    }

    /**
     * Soft delete: the row stays, flagged and timestamped. An unknown id is ignored silently.
     */
    public void deleteAlias(UUID aliasId) {
        aliasRepository
                .findById(aliasId)
                .ifPresent(
                        pa -> {
                            pa.setDeleted(true);
                            pa.setDeletedAt(new java.util.Date());
                            pa.setUpdatedAt(new java.util.Date());
                            aliasRepository.save(pa);
                        });
    }

    /**
     * Soft-deleted rows come back as empty.
     */
    public Optional<PublicAlias> findAliasById(UUID aliasId) {
        return aliasRepository
                .findById(aliasId)
                .filter(a -> !a.isDeleted());
    }

    public List<PublicAlias> findAliasByWorkspaceId(UUID aliasId) {
        return aliasRepository.findByWorkspaceId(aliasId);
    }

    public Optional<PublicAlias> findByAliasValue(String aliasValue) {
        return aliasRepository.findByAliasValueIgnoreCaseAndDeletedFalse(aliasValue);
    }

    /**
     * Returns empty when UUID.fromString rejects the text with IllegalArgumentException.
     */
    public Optional<UUID> parseAsUUID(String maybeUuid) {
        try {
            return Optional.of(UUID.fromString(maybeUuid));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    public List<PublicAlias> findNonDeletedAliasesByWorkspace(UUID workspaceId) {
        return aliasRepository.findByWorkspaceIdAndDeletedFalse(workspaceId);
    }

    public void deleteAliasesForItem(UUID itemId) {
        List<PublicAlias> aliases = aliasRepository.findByItemIdAndDeletedFalse(itemId);
        if (aliases.isEmpty()) {
            return;
        }
        // One timestamp is shared by all rows deleted in this call.
        Date now = new Date();
        for (PublicAlias alias : aliases) {
            if (alias.isDeleted()) {
                continue;
            }
            alias.setDeleted(true);
            alias.setDeletedAt(now);
            alias.setUpdatedAt(now);
            aliasRepository.save(alias);
        }
    }

    /**
     * Maps each workspace id to an alias taken from its non-deleted WORKSPACE-type rows. A null or
     * empty input returns an immutable empty map without querying.
     */
    public Map<UUID, String> getWorkspaceAliasMap(java.util.Collection<UUID> workspaceIds) {
        if (workspaceIds == null || workspaceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        List<PublicAlias> rows = aliasRepository.findByWorkspaceIdInAndParentTypeValueAndDeletedFalse(
                workspaceIds,
                ParentType.WORKSPACE.getValue());
        // Newest createdAt comes first, so when a workspace has several rows, putIfAbsent keeps
        // its most recent alias.
        rows.sort(Comparator.comparing(PublicAlias::getCreatedAt, Comparator.nullsLast(Date::compareTo)).reversed());
        Map<UUID, String> result = new HashMap<>();
        for (PublicAlias row : rows) {
            // Rows lacking a workspace id or a value are skipped, so a workspace with only such
            // rows is absent from the map.
            if (row.getWorkspaceId() == null || row.getAliasValue() == null) {
                continue;
            }
            result.putIfAbsent(row.getWorkspaceId(), row.getAliasValue());
        }
        return result;
    }

    /**
     * Normalizes and validates user input for availability checks (same rules as register/update).
     */
    public String normalizeForCheck(String rawAlias) {
        // Signals bad input by throwing AliasInvalidException, not by returning a flag.
        return normalizeAndValidate(rawAlias);
    }
}
