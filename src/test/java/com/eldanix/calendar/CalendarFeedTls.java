package com.eldanix.calendar;

/**
 * The certificate of the HTTPS ICS feed server that {@link CalendarSubscriptionJobTest} runs on
 * 127.0.0.1:443. The program makes its feed client's TLS context when it starts, so the trust store
 * is set from {@code ServerJobTest} before the shared program starts, whatever test comes first.
 */
public final class CalendarFeedTls {

    /** Key store (PKCS12, password {@code changeit}) of the feed server's certificate for 127.0.0.1. */
    static final java.nio.file.Path KEYSTORE = feedTrust();

    private CalendarFeedTls() {
    }

    /** Loading the class makes the certificate and sets the JVM trust store. */
    public static void install() {
    }

    /**
     * Makes a self-signed certificate for the HTTPS feed server and lets the program trust it beside
     * the JDK's own authorities (ICS subscriptions accept only https on the default port).
     */
    private static java.nio.file.Path feedTrust() {
        try {
            java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("calendar-feed-tls");
            java.nio.file.Path keys = dir.resolve("feed.p12");
            java.nio.file.Path trust = dir.resolve("trust.p12");
            java.nio.file.Path cert = dir.resolve("feed.cer");
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", "changeit");
            run(keytool, "-exportcert", "-alias", "feed", "-keystore", keys.toString(), "-storepass", "changeit",
                    "-file", cert.toString());
            run(keytool, "-importkeystore", "-srckeystore", System.getProperty("java.home") + "/lib/security/cacerts",
                    "-srcstorepass", "changeit", "-destkeystore", trust.toString(), "-deststoretype", "PKCS12",
                    "-deststorepass", "changeit", "-noprompt");
            run(keytool, "-importcert", "-alias", "calendar-feed", "-file", cert.toString(), "-keystore", trust.toString(),
                    "-storepass", "changeit", "-noprompt");
            System.setProperty("javax.net.ssl.trustStore", trust.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return keys;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
    }
}
