package com.eldanix.directory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory for {@code ldaps:} connections that trusts the directory's own CA
 * ({@code directory.ca-file}, PEM, one or more certificates). JNDI instantiates it by class name
 * through the static {@link #getDefault()}, so {@link #use(String)} must be called first.
 */
public class DirectoryTrust extends SSLSocketFactory {

    private static volatile String loadedFrom;
    private static volatile SSLSocketFactory delegate;

    private final SSLSocketFactory factory;

    private DirectoryTrust(SSLSocketFactory factory) {
        this.factory = factory;
    }

    /** Loads the CA file into the trust store used by new ldaps: connections (reloaded when the path changes). */
    public static synchronized void use(String caFile) {
        if (caFile.equals(loadedFrom) && delegate != null) {
            return;
        }
        try (InputStream in = Files.newInputStream(Path.of(caFile))) {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            int i = 0;
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trust.setCertificateEntry("directory-ca-" + i++, cert);
            }
            if (i == 0) {
                throw new IllegalStateException("no certificate in " + caFile);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            delegate = ssl.getSocketFactory();
            loadedFrom = caFile;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("directory CA file cannot be read: " + caFile, e);
        }
    }

    /** Called by JNDI. */
    public static SocketFactory getDefault() {
        SSLSocketFactory current = delegate;
        if (current == null) {
            throw new IllegalStateException("directory CA is not loaded");
        }
        return new DirectoryTrust(current);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
