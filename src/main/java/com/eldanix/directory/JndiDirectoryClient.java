/*
 * Reads user accounts from an LDAP directory through JNDI and verifies passwords by binding as the
 * user. Each lookup opens a service context with the configured bind DN and runs a subtree search
 * under the user base, paged when fetching everyone. Each entry with a usable email becomes a
 * DirectoryUser. Groups then come from a per-user nested-group search, or, when no nested filter
 * is set and some user has no groups, from a scan of the member attribute on group objects. Every
 * public call opens its own context, closes it in finally and wraps unexpected failures in
 * DirectoryUnavailableException.
 */
package com.eldanix.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.springframework.stereotype.Component;

@Component
public class JndiDirectoryClient implements DirectoryClient {
    private final DirectoryProperties properties;

    public JndiDirectoryClient(DirectoryProperties properties) {
        this.properties = properties;
    }

    /**
     * Returns every user matched by the all-users filter, or an empty list without connecting when
     * the directory is disabled; any failure, including a missing url or base DN, surfaces as
     * DirectoryUnavailableException.
     */
    @Override
    public List<DirectoryUser> users() {
        if (!properties.isEnabled()) {
            return List.of();
        }
        DirContext context = null;
        try {
            context = serviceContext();
            List<DirectoryUser> users = search(
                context, properties.getAllUsersFilter(), Integer.MAX_VALUE
            );
            // Nested groups are resolved first; with a nested filter configured this replaces
            // memberOf groups entirely, so the fallback below is only considered when that filter
            // is blank.
            users = withNestedGroups(context, users);
            // The group scan reads every group once, so it runs only when at least one user came
            // back without memberOf groups; users that already have groups keep them.
            if (properties.getNestedGroupFilter().isBlank() && users.stream().anyMatch(
                user -> user.groups().isEmpty()
            )) {
                users = applyGroupMembershipFallback(context, users);
            }
            return users;
        } catch (Exception failure) {
            throw new DirectoryUnavailableException("Directory user search failed", failure);
        } finally {
            close(context);
        }
    }

    /**
     * Looks up one login through the user filter template; an empty result means disabled
     * directory, blank login, no match, or an ambiguous match.
     */
    @Override
    public Optional<DirectoryUser> find(String login) {
        if (!properties.isEnabled() || login == null || login.isBlank()) {
            return Optional.empty();
        }
        String filter = loginFilter(properties.getUserFilter(), login);
        DirContext context = null;
        try {
            context = serviceContext();
            // A limit of 2 is enough to tell a unique match from an ambiguous one: with a third
            // match the server reports the size limit, which hasMore treats as the end.
            List<DirectoryUser> found = search(context, filter, 2);
            // Two matches are treated as not found rather than picking one; entries without a
            // usable email were already dropped by search, so they do not count.
            if (found.size() != 1) {
                return Optional.empty();
            }
            DirectoryUser user = withNestedGroups(context, List.of(found.get(0))).get(0);
            if (properties.getNestedGroupFilter().isBlank() && user.groups().isEmpty()) {
                user = applyGroupMembershipFallback(context, List.of(user)).get(0);
            }
            return Optional.of(user);
        } catch (Exception failure) {
            throw new DirectoryUnavailableException("Directory login lookup failed", failure);
        } finally {
            close(context);
        }
    }

    /**
     * Verifies a password by opening a context bound as the user's DN; only an authentication
     * rejection yields false, while connection or configuration problems throw.
     */
    @Override
    public boolean bind(DirectoryUser user, String password) {
        // An empty password is refused before binding, because LDAP servers may treat a simple
        // bind with a DN and no password as an unauthenticated bind that succeeds.
        if (user == null || password == null || password.isEmpty()) {
            return false;
        }
        Hashtable<String, String> env = environment(user.dn(), password);
        DirContext context = null;
        try {
            context = new InitialDirContext(env);
            return true;
        } catch (AuthenticationException rejected) {
            return false;
        } catch (Exception failure) {
            throw new DirectoryUnavailableException(
                "Directory password verification failed", failure
            );
        } finally {
            close(context);
        }
    }

    /**
     * The service account context is an LdapContext so search can attach paging controls; the null
     * argument means no connection controls.
     */
    private DirContext serviceContext() throws Exception {
        return new InitialLdapContext(
            environment(properties.getBindDn(), properties.getBindPassword()), null
        );
    }

    /**
     * Builds the JNDI environment for a simple bind; the url is mandatory, and
     * IllegalStateException is thrown when it is blank.
     */
    private Hashtable<String, String> environment(String principal, String credentials) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(
            Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"
        );
        env.put(Context.PROVIDER_URL, required(properties.getUrl(), "url"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // A blank principal is left out so the service bind can be anonymous; credentials are kept
        // even when empty.
        if (principal != null && !principal.isBlank()) {
            env.put(Context.SECURITY_PRINCIPAL, principal);
        }
        if (credentials != null) {
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }
        // Timeouts are in milliseconds: 5 seconds to connect and 15 seconds to wait for a
        // response.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "15000");
        /* Do not follow referrals. */
        env.put(Context.REFERRAL, "ignore");
        /* Return GUID/SID as raw bytes. */
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        String ca = properties.getCaFile();
        if (
            ca != null && !ca.isBlank()
            && env.get(Context.PROVIDER_URL).regionMatches(true, 0, "ldaps:", 0, 6)
        ) {
            DirectoryTrust.use(ca);
            env.put(
                "java.naming.ldap.factory.socket", DirectoryTrust.class.getName()
            );
        }
        return env;
    }

    /**
     * Runs a subtree search under the user base and maps each entry to a DirectoryUser, stopping
     * after limit users; Integer.MAX_VALUE means all users, fetched page by page.
     */
    private List<DirectoryUser> search(
        DirContext context, String filter, int limit
    ) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // JNDI reads a count limit of 0 as no limit, which is why the unlimited case is mapped to
        // 0 instead of passing MAX_VALUE.
        controls.setCountLimit(
            limit == Integer.MAX_VALUE ? 0L : limit
        );
        // Blank or null configured attribute names are dropped and duplicates removed, so an unset
        // fallback attribute does not end up in the request.
        controls.setReturningAttributes(Stream.of(
            properties.getExternalIdAttribute(), properties.getEmailAttribute(),
            properties.getNameAttribute(), properties.getEnabledAttribute(),
            properties.getMemberOfAttribute(),
            properties.getEmailFallbackAttribute(),
            "objectGUID", "entryUUID", "ipaUniqueID", "cn"
        ).filter(name -> name != null && !name.isBlank()).distinct()
            .toArray(String[]::new));

        String base = join(properties.getUserBase(), properties.getBaseDn());
        List<DirectoryUser> result = new ArrayList<>();
        byte[] cookie = null;
        // Paging is used only for the unlimited search on an LdapContext; limited lookups such as
        // find run as one plain search.
        LdapContext paged = limit == Integer.MAX_VALUE && context instanceof LdapContext
            ? (LdapContext) context : null;
        do {
            if (paged != null) {
                // The control is marked critical, so a server that cannot page fails the search
                // instead of silently returning a truncated set; page size is at least 1.
                paged.setRequestControls(new Control[] {
                    new PagedResultsControl(
                        Math.max(1, properties.getPageSize()), cookie, Control.CRITICAL
                    )
                });
            }
            NamingEnumeration<SearchResult> rows = context.search(
                base, filter, controls
            );
            try {
                // The size check also stops a paged search mid-page once the limit is reached.
                while (hasMore(rows) && result.size() < limit) {
                    SearchResult row = rows.next();
                    Attributes attrs = row.getAttributes();
                    String email = email(attrs);
                    // Entries without a valid email are skipped entirely, so they never appear as
                    // users.
                    if (email == null) {
                        continue;
                    }
                    String dn = row.getNameInNamespace();
                    String externalId = externalId(attrs, dn);
                    String name = text(attrs, properties.getNameAttribute());
                    if (name == null || name.isBlank()) {
                        name = text(attrs, "cn");
                    }
                    // Groups start as the memberOf values, possibly restricted to the group base
                    // by onlyGroups.
                    Set<String> groups = onlyGroups(
                        values(attrs.get(properties.getMemberOfAttribute()))
                    );
                    // Display name falls back from the name attribute to cn and finally to the
                    // email.
                    result.add(new DirectoryUser(
                        dn, externalId, email, name == null || name.isBlank()
                            ? email : name, enabled(attrs), groups
                    ));
                }
            } finally {
                rows.close();
            }
            // The server's cookie drives the next page; a null or empty cookie marks the last page
            // and ends the loop.
            cookie = paged == null ? null : responseCookie(paged.getResponseControls());
        } while (cookie != null && cookie.length > 0 && result.size() < limit);
        // Request controls are cleared so later searches on the same context are not sent with a
        // stale paging control.
        if (paged != null) {
            paged.setRequestControls(null);
        }
        return result;
    }

    /* Reads membership from the member attribute of group objects. Maps each
       group once and enriches users without groups from that map. */
    private List<DirectoryUser> applyGroupMembershipFallback(
        DirContext context, List<DirectoryUser> users
    ) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[] {
            properties.getGroupMemberAttribute()
        });
        String base = join(properties.getGroupBase(), properties.getBaseDn());
        // Keys are lowercased member DNs; each value collects the DNs of every group listing that
        // member.
        Map<String, Set<String>> byMember = new HashMap<>();
        NamingEnumeration<SearchResult> rows = context.search(
            base, properties.getGroupFilter(), controls
        );
        try {
            while (hasMore(rows)) {
                SearchResult row = rows.next();
                String groupDn = row.getNameInNamespace();
                for (String member : values(row.getAttributes().get(
                    properties.getGroupMemberAttribute()
                ))) {
                    // Lowercasing both here and on the user DN makes the match case-insensitive,
                    // but spacing inside the DN must still match exactly.
                    byMember.computeIfAbsent(
                        member.toLowerCase(Locale.ROOT), ignored -> new HashSet<>()
                    ).add(groupDn);
                }
            }
        } finally {
            rows.close();
        }
        List<DirectoryUser> enriched = new ArrayList<>(users.size());
        for (DirectoryUser user : users) {
            // Only users with no groups are looked up; a user absent from every group stays with
            // an empty set.
            Set<String> groups = user.groups().isEmpty()
                ? byMember.getOrDefault(user.dn().toLowerCase(Locale.ROOT), Set.of())
                : user.groups();
            enriched.add(new DirectoryUser(
                user.dn(), user.externalId(), user.email(), user.displayName(),
                user.enabled(), Set.copyOf(groups)
            ));
        }
        return enriched;
    }

    /**
     * Extracts the paging cookie from the response controls, or null when the server sent none.
     */
    private static byte[] responseCookie(Control[] controls) {
        if (controls == null) {
            return null;
        }
        for (Control control : controls) {
            if (control instanceof PagedResultsResponseControl) {
                return ((PagedResultsResponseControl) control).getCookie();
            }
        }
        return null;
    }

    /**
     * Decides account state from the configured enabled attribute; a missing or blank value counts
     * as enabled.
     */
    boolean enabled(Attributes attrs) throws Exception {
        String raw = text(attrs, properties.getEnabledAttribute());
        if (raw == null || raw.isBlank()) {
            return true;
        }
        // In lock mode the attribute means locked, so values such as "true", "1" or "disabled",
        // compared trimmed and lowercased, return false.
        if (properties.isEnabledAttributeIsLock()) {
            return !Set.of("true", "yes", "1", "locked", "disabled").contains(
                raw.trim().toLowerCase(Locale.ROOT)
            );
        }
        try {
            // A numeric value is read as flags, and the account is enabled only when the bit with
            // value 2 is clear: "512" gives true, "514" gives false.
            return (Long.parseLong(raw) & 2L) == 0L;
        } catch (NumberFormatException ignored) {
            return !Set.of("false", "disabled", "locked", "0").contains(raw.toLowerCase());
        }
    }

    /**
     * Picks the external id from the configured attribute, then entryUUID, then objectGUID, and
     * finally the lowercased DN when none has a value.
     */
    private String externalId(Attributes attrs, String dn) throws Exception {
        Attribute selected = attrs.get(properties.getExternalIdAttribute());
        if (selected == null) {
            selected = attrs.get("entryUUID");
        }
        if (selected == null) {
            selected = attrs.get("objectGUID");
        }
        if (selected == null || selected.get() == null) {
            return dn.toLowerCase(Locale.ROOT);
        }
        Object value = selected.get();
        // A 16-byte value, such as objectGUID returned as binary by the environment settings, is
        // formatted as a UUID; any other value uses its string form.
        if (value instanceof byte[] bytes && bytes.length == 16) {
            return guid(bytes);
        }
        return value.toString();
    }

    /**
     * Formats 16 GUID bytes as a UUID string, reading the first three fields little-endian and the
     * last 8 bytes in order; bytes 01 02 ... 10 give "04030201-0605-0807-090a-0b0c0d0e0f10".
     */
    static String guid(byte[] bytes) {
        java.nio.ByteBuffer little = java.nio.ByteBuffer.wrap(bytes)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int timeLow = little.getInt(0);
        short timeMid = little.getShort(4);
        short timeHigh = little.getShort(6);
        long hi = ((long) timeLow << 32)
            | ((timeMid & 0xffffL) << 16) | (timeHigh & 0xffffL);
        long lo = java.nio.ByteBuffer.wrap(bytes, 8, 8).getLong();
        return new UUID(hi, lo).toString();
    }

    /**
     * Fills the login template: {0} is the typed login, {1} drops any "DOMAIN\" prefix, and {2}
     * also uppercases the part after the last "@"; each is filter-escaped.
     */
    static String loginFilter(String template, String login) {
        String typed = login.trim();
        String bare = typed;
        int slash = bare.indexOf('\\');
        // The prefix is stripped only when the login has no "@", so "CORP\jdoe" becomes "jdoe"
        // while a login containing both characters is left intact.
        if (slash >= 0 && bare.indexOf('@') < 0) {
            bare = bare.substring(slash + 1);
        }
        String realm = bare;
        int at = bare.lastIndexOf('@');
        if (at > 0) {
            realm = bare.substring(0, at) + "@"
                + bare.substring(at + 1).toUpperCase(Locale.ROOT);
        }
        return template
            .replace("{0}", escapeFilter(typed))
            .replace("{1}", escapeFilter(bare))
            .replace("{2}", escapeFilter(realm));
    }

    /**
     * Returns the trimmed, lowercased email from the primary or fallback attribute, or null when
     * neither holds a value with an "@" after its first character.
     */
    String email(Attributes attrs) throws Exception {
        String email = text(attrs, properties.getEmailAttribute());
        if (email == null || email.isBlank()) {
            email = text(attrs, properties.getEmailFallbackAttribute());
        }
        if (email == null || email.isBlank() || email.indexOf('@') <= 0) {
            return null;
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * When restricted to the group base, keeps only memberOf DNs ending in ",<group base>,<base
     * DN>", compared without spaces or case; otherwise returns the set unchanged.
     */
    private Set<String> onlyGroups(Set<String> memberOf) {
        if (!properties.isGroupsOnlyUnderGroupBase() || properties.getGroupBase().isBlank()) {
            return memberOf;
        }
        // With group base "ou=Groups" and base DN "dc=ex,dc=com" the suffix is
        // ",ou=groups,dc=ex,dc=com", which "CN=Admins, OU=Groups,DC=ex,DC=com" matches after
        // normalising.
        String suffix = ("," + join(properties.getGroupBase(), properties.getBaseDn()))
            .replace(" ", "").toLowerCase(Locale.ROOT);
        Set<String> kept = new HashSet<>();
        for (String dn : memberOf) {
            if (dn.replace(" ", "").toLowerCase(Locale.ROOT).endsWith(suffix)) {
                kept.add(dn);
            }
        }
        return kept;
    }

    /* If a nested group filter is configured, resolve it once for each user
       and replace the user's groups with the result. */
    private List<DirectoryUser> withNestedGroups(
        DirContext context, List<DirectoryUser> users
    ) throws Exception {
        String template = properties.getNestedGroupFilter();
        if (template.isBlank() || users.isEmpty()) {
            return users;
        }
        if (context instanceof LdapContext) {
            /* Clear paging controls before the per-user searches. */
            ((LdapContext) context).setRequestControls(null);
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(new String[] { "cn" });
        String base = join(properties.getGroupBase(), properties.getBaseDn());
        List<DirectoryUser> result = new ArrayList<>(users.size());
        for (DirectoryUser user : users) {
            Set<String> groups = new HashSet<>();
            // One search per user: the escaped user DN replaces {3} in the template, and every
            // returned entry's DN becomes a group, so cost grows with the number of users.
            NamingEnumeration<SearchResult> rows = context.search(
                base, template.replace("{3}", escapeFilter(user.dn())), controls
            );
            try {
                while (hasMore(rows)) {
                    groups.add(rows.next().getNameInNamespace());
                }
            } finally {
                rows.close();
            }
            result.add(new DirectoryUser(
                user.dn(), user.externalId(), user.email(),
                user.displayName(), user.enabled(), Set.copyOf(groups)
            ));
        }
        return result;
    }

    /**
     * Wraps hasMore so that referral tails and count-limit overruns end iteration quietly; other
     * naming errors still propagate.
     */
    private static boolean hasMore(NamingEnumeration<?> rows) throws Exception {
        try {
            return rows.hasMore();
        } catch (PartialResultException referralTail) {
            /* A referral tail ends the results. */
            return false;
        } catch (SizeLimitExceededException moreThanAsked) {
            /* Reaching the count limit ends the results. */
            return false;
        }
    }

    /**
     * Returns the first value of an attribute as text, or null for a blank name, missing attribute
     * or null value.
     */
    private static String text(Attributes attrs, String name) throws Exception {
        if (name == null || name.isBlank()) {
            return null;
        }
        Attribute attribute = attrs.get(name);
        return attribute == null || attribute.get() == null
            ? null : attribute.get().toString();
    }

    /**
     * Collects all values of an attribute as strings into a set, so repeated values collapse; a
     * missing attribute gives an empty set.
     */
    private static Set<String> values(Attribute attribute) throws Exception {
        Set<String> result = new HashSet<>();
        if (attribute == null) {
            return result;
        }
        NamingEnumeration<?> values = attribute.getAll();
        while (hasMore(values)) {
            result.add(values.next().toString());
        }
        return result;
    }

    /**
     * Escapes the characters that carry meaning in an LDAP filter as backslash hex codes, so
     * "a*(b)" becomes "a\2a\28b\29" and input cannot change the filter's structure.
     */
    static String escapeFilter(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\\': escaped.append("\\5c"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Joins a relative base onto the base DN with a comma; a blank child falls back to the base
     * DN, which must then be set, and a blank parent leaves the child alone.
     */
    private static String join(String child, String parent) {
        if (child == null || child.isBlank()) {
            return required(parent, "base-dn");
        }
        return parent == null || parent.isBlank() ? child : child + "," + parent;
    }

    /**
     * Throws IllegalStateException naming the missing directory.ldap.<name> setting, which the
     * public methods wrap as DirectoryUnavailableException.
     */
    private static String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("directory.ldap." + name + " is required");
        }
        return value;
    }

    /**
     * Close failures are swallowed so cleanup in finally cannot replace the result or the original
     * exception.
     */
    private static void close(DirContext context) {
        if (context != null) {
            try {
                context.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unchecked wrapper for directory failures, keeping the original naming or configuration error
     * as the cause.
     */
    public static final class DirectoryUnavailableException extends RuntimeException {
        public DirectoryUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
