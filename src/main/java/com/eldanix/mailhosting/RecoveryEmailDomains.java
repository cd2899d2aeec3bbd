package com.eldanix.mailhosting;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Clock;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Domain checks for recovery e-mails: hostname syntax, a small table of known
 * domain typos, and a DNS lookup telling whether the domain exists.
 * <p>
 * Only the domain is checked, never the mailbox: every answer here says "the
 * domain is off", not "the inbox exists".
 * <p>
 * Lookups fail open: a resolver error or timeout is reported as {@link Lookup#UNKNOWN}
 * and treated as an existing domain.
 */
@Component
public class RecoveryEmailDomains {

    public enum Lookup {
        /** Got an answer and the domain has mail routing (MX, or an A/AAAA fallback). */
        FOUND,
        /** NXDOMAIN, or an answer without MX, A or AAAA records. */
        NOT_FOUND,
        /** Resolver error / timeout. Carries no information about the domain. */
        UNKNOWN
    }

    @FunctionalInterface
    public interface Resolver {
        Lookup lookup(String domain);
    }

    /** {@code domainExists=false} for a malformed address as well. */
    public record Check(String domain, boolean domainExists, String suggestion) {}

    /** Known domain typos mapped to the domain that was meant. */
    private static final Map<String, String> TYPOS = Map.ofEntries(
            Map.entry("gmail.ru", "gmail.com"),
            Map.entry("gmal.com", "gmail.com"),
            Map.entry("gmial.com", "gmail.com"),
            Map.entry("gmai.com", "gmail.com"),
            Map.entry("gamil.com", "gmail.com"),
            Map.entry("gmail.co", "gmail.com"),
            Map.entry("gmail.cm", "gmail.com"),
            Map.entry("gmail.con", "gmail.com"),
            Map.entry("gmaill.com", "gmail.com"),
            Map.entry("googlemail.ru", "gmail.com"),
            Map.entry("yandex.com", "yandex.ru"),
            Map.entry("yande.ru", "yandex.ru"),
            Map.entry("yandeks.ru", "yandex.ru"),
            Map.entry("yandex.ry", "yandex.ru"),
            Map.entry("yndex.ru", "yandex.ru"),
            Map.entry("ya.ry", "ya.ru"),
            Map.entry("mail.ry", "mail.ru"),
            Map.entry("mai.ru", "mail.ru"),
            Map.entry("mail.com.ru", "mail.ru"),
            Map.entry("mial.ru", "mail.ru"),
            Map.entry("rambler.com", "rambler.ru"),
            Map.entry("ramber.ru", "rambler.ru"),
            Map.entry("outlok.com", "outlook.com"),
            Map.entry("outlook.ru", "outlook.com"),
            Map.entry("hotmail.ru", "hotmail.com"),
            Map.entry("icloud.ru", "icloud.com"),
            Map.entry("iclod.com", "icloud.com"),
            Map.entry("bk.com", "bk.ru"),
            Map.entry("inbox.com", "inbox.ru"),
            Map.entry("list.com", "list.ru"));

    /** Half an hour. */
    private static final long CACHE_MS = 30 * 60 * 1000L;

    private static final Pattern LABEL = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    private final Resolver resolver;
    private final Clock clock;
    public static boolean isHostname(String input) {
        String domain = ascii(input);
        if (domain == null || domain.length() > 253 || domain.endsWith(".")) return false;
        String[] labels = domain.split("\\.", -1);
        if (labels.length < 2) return false;
        for (String label : labels) {
            if (!LABEL.matcher(label).matches()) return false;
        }
        String tld = labels[labels.length - 1];
        return tld.startsWith("xn--") || tld.chars().allMatch(Character::isLetter);
    }

    private static String ascii(String input) {
        // Length is capped before conversion as well. Every caller treats null as "not a
        // hostname".
        if (input == null || input.isEmpty() || input.length() > 253) return null;
        try {
            return IDN.toASCII(input, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private record Cached(Lookup lookup, long at) {}

    /** Cleared entirely once it grows past 10,000 entries; a cleared cache just re-pays one lookup per domain. */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    @Autowired
    public RecoveryEmailDomains() {
        // Production uses real DNS and the UTC system clock. The package-private constructors take
        // another resolver or clock.
        this(RecoveryEmailDomains::dns, Clock.systemUTC());
    }

    RecoveryEmailDomains(Resolver resolver) {
        this(resolver, Clock.systemUTC());
    }

    RecoveryEmailDomains(Resolver resolver, Clock clock) {
        this.resolver = resolver;
        this.clock = clock;
    }

    public static String domainOf(String email) {
        if (email == null) return "";
        int at = email.lastIndexOf('@');
        return at < 0 ? "" : email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
    }

    /** The corrected address when the domain is a known typo, otherwise {@code null}. */
    public static String suggestion(String email) {
        String domain = domainOf(email);
        String fixed = TYPOS.get(domain);
        if (fixed == null) return null;
        return email.substring(0, email.lastIndexOf('@') + 1).trim().toLowerCase(Locale.ROOT) + fixed;
    }

    public Check check(String email) {
        String domain = domainOf(email);
        // A syntactically wrong domain gets no DNS query.
        if (!isHostname(domain)) {
            return new Check(domain, false, null);
        }
        // Only NOT_FOUND counts as missing, so UNKNOWN fails open. A typo domain can itself exist
        // in DNS, so the suggestion is computed either way. A malformed domain never gets one.
        boolean exists = lookup(domain) != Lookup.NOT_FOUND;
        return new Check(domain, exists, suggestion(email));
    }

    /**
     * {@code true} unless the domain is provably dead. Garbage syntax counts as
     * dead: it is dead for mail too.
     */
    public boolean exists(String domain) {
        if (!isHostname(domain)) {
            return false;
        }
        return lookup(domain) != Lookup.NOT_FOUND;
    }

    private Lookup lookup(String domain) {
        long now = clock.millis();
        Cached hit = cache.get(domain);
        // A stale entry is not removed here. The next cached answer overwrites it; otherwise it
        // stays until the size clear.
        if (hit != null && now - hit.at() < CACHE_MS) {
            return hit.lookup();
        }
        Lookup result;
        try {
            result = resolver.lookup(domain);
        } catch (RuntimeException e) {
            result = Lookup.UNKNOWN;
        }
        // UNKNOWN is a property of the resolver, not of the domain: caching it would
        // turn a short DNS hiccup into half an hour of a stale answer.
        if (result != Lookup.UNKNOWN) {
            cache.put(domain, new Cached(result, now));
        }
        // This runs after the put, so the map may briefly hold 10,001 entries. Under concurrent
        // use the size is an estimate.
        if (cache.size() > 10_000) {
            cache.clear();
        }
        return result;
    }

    /** MX record, else an A/AAAA fallback. */
    static Lookup dns(String domain) {
        // Repeating the syntax check keeps dns usable on its own, and it guarantees that ascii()
        // below never returns null.
        if (!isHostname(domain)) {
            return Lookup.NOT_FOUND;
        }
        // DnsContext receives the name in plain ASCII; an IDN domain must travel as punycode.
        domain = ascii(domain);
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        // Short timeouts so a slow DNS server does not stall the caller.
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "2");
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            // One query asks for all three types. Any non-empty one means FOUND; an answer holding
            // none of them is NOT_FOUND.
            Attributes attrs = ctx.getAttributes(domain, new String[]{"MX", "A", "AAAA"});
            for (String type : new String[]{"MX", "A", "AAAA"}) {
                Attribute a = attrs.get(type);
                if (a != null && a.size() > 0) return Lookup.FOUND;
            }
            return Lookup.NOT_FOUND;
        } catch (NameNotFoundException noSuchDomain) {
            return Lookup.NOT_FOUND;
        } catch (NamingException unanswered) {
            // The JNDI DNS query failed; fall back to the host resolver.
            return fallbackA(domain);
        } finally {
            if (ctx != null) {
                try { ctx.close(); } catch (NamingException ignored) { /* best effort */ }
            }
        }
    }

    /** A-fallback via the host resolver, for when the JNDI DNS query fails. */
    private static Lookup fallbackA(String domain) {
        try {
            // Any address counts as FOUND. A failure here follows an already failed DNS query, so
            // it stays UNKNOWN rather than NOT_FOUND.
            InetAddress.getAllByName(domain);
            return Lookup.FOUND;
        } catch (UnknownHostException e) {
            return Lookup.UNKNOWN;
        }
    }
}
