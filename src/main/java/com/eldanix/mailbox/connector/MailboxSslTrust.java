package com.eldanix.mailbox.connector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ослабление проверки сертификата почтового сервера по переменной окружения
 * {@code MAILBOX_SSL_TRUST}.
 *
 * <p>Принимаются только локальные имена хостов; любое другое имя отклоняется с записью в журнал.
 */
public final class MailboxSslTrust {

    private static final Logger log = LoggerFactory.getLogger(MailboxSslTrust.class);

    private MailboxSslTrust() {
    }

    /** Разрешить приём сертификата почтового сервера по переданным именам — если они локальные. */
    public static void apply(Properties properties, String protocol, String host) {
        // A null result leaves the properties untouched, so full certificate checking stays in
        // place.
        String trusted = localHosts(System.getenv("MAILBOX_SSL_TRUST"));
        if (trusted == null) {
            return;
        }
        // ssl.trust takes a space-separated host list, matching the join in localHosts.
        properties.setProperty("mail." + protocol + ".ssl.trust", trusted);
        // The name check is dropped only when this connection goes to a listed host; any other
        // host of the protocol keeps the check its caller set.
        for (String listed : trusted.split(" ")) {
            if (listed.equalsIgnoreCase(host == null ? "" : host.trim())) {
                properties.setProperty("mail." + protocol + ".ssl.checkserveridentity", "false");
            }
        }
        log.warn("Проверка сертификата почтового сервера ослаблена для {}. протокол={}. "
                + "Так должно быть только на стенде.", trusted, protocol);
    }

    static String localHosts(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        List<String> allowed = new ArrayList<>();
        // Hosts are separated by any whitespace. For "mailhost db.example.net" only "mailhost" is
        // kept.
        for (String host : raw.trim().split("\\s+")) {
            if (isLocal(host)) {
                allowed.add(host);
            } else {
                log.error("MAILBOX_SSL_TRUST: «{}» отклонён — так можно назвать публичный сервер, "
                        + "а рубильник предназначен только для стенда.", host);
            }
        }
        return allowed.isEmpty() ? null : String.join(" ", allowed);
    }

    private static boolean isLocal(String host) {
        // Звёздочку не принимаем: «*.example.net» разрешило бы весь домен.
        String value = host.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return false;
        }
        if (value.equals("localhost") || value.equals("127.0.0.1") || value.equals("::1")) {
            return true;
        }
        // Apart from the three loopback names, only single-label names pass. A dot rejects
        // qualified names and IPv4 addresses, and a colon rejects IPv6 addresses.
        return value.indexOf('.') < 0 && value.indexOf('*') < 0 && value.indexOf(':') < 0;
    }
}
