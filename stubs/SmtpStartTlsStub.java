// Stand-in for the STARTTLS front of a mail server's submission port (Mailu's on 587), which hosted
// mailboxes send through: layers.mail-hosting.smtp-host/smtp-port pointed at 127.0.0.1:<port>. It speaks
// SMTP up to STARTTLS itself, upgrades the connection with a self-signed certificate made by the JDK's
// keytool at start (the program accepts it for hosts named in MAILBOX_SSL_TRUST), then relays the session
// to a plain SMTP server (GreenMail in the tests) at 127.0.0.1:<upstream-port>, which does the rest.
// Run: java stubs/SmtpStartTlsStub.java <port> <upstream-port>
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SmtpStartTlsStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int upstream = Integer.parseInt(args[1]);
        SSLContext tls = selfSigned();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("SMTP STARTTLS stub on 127.0.0.1:" + port + " -> 127.0.0.1:" + upstream);
            while (true) {
                Socket client = server.accept();
                Thread.ofVirtual().start(() -> serve(client, tls, upstream));
            }
        }
    }

    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("smtp-stub", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(Socket client, SSLContext tls, int upstream) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = client.getOutputStream();
            say(out, "220 localhost ESMTP stand-in");
            for (String line; (line = in.readLine()) != null; ) {
                String verb = line.trim().toUpperCase();
                if (verb.startsWith("EHLO")) {
                    say(out, "250-localhost\r\n250-STARTTLS\r\n250 8BITMIME");
                } else if (verb.startsWith("HELO") || verb.equals("NOOP") || verb.startsWith("RSET")) {
                    say(out, "250 OK");
                } else if (verb.equals("QUIT")) {
                    say(out, "221 Bye");
                    return;
                } else if (verb.equals("STARTTLS")) {
                    say(out, "220 Ready to start TLS");
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), false);
                    secure.setUseClientMode(false);
                    secure.startHandshake();
                    relay(secure, upstream);
                    return;
                } else {
                    say(out, "530 Must issue a STARTTLS command first");
                }
            }
        } catch (IOException e) {
            System.out.println("session ended: " + e);
        }
    }

    /** After TLS: the upstream server's greeting is swallowed, then bytes flow both ways. */
    private static void relay(SSLSocket secure, int upstream) throws IOException {
        try (secure; Socket up = new Socket(InetAddress.getLoopbackAddress(), upstream)) {
            InputStream fromUp = up.getInputStream();
            StringBuilder greeting = new StringBuilder();
            for (int c; (c = fromUp.read()) != -1 && c != '\n'; ) greeting.append((char) c);
            Thread back = Thread.ofVirtual().start(() -> pipe(fromUp, secure));
            pipe(secure.getInputStream(), up);
            try {
                back.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException ignored) {
            // the other side closed
        }
    }

    private static void say(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
