/*
 * Supplies the key and certificate page used to sign guest PDFs. key() loads the key once, with
 * double-checked locking on a volatile field. With no keystore path it uses
 * DevKeystore.loadOrCreate on a dev directory; otherwise it loads PKCS#12 with the configured
 * password and alias. assembler() builds a new SignedPdfAssembler on each call around the cached
 * key. The constructor registers a configured CJK font globally with OfficeReadablePdf.
 */
package com.eldanix.sendlink.sign;

import com.eldanix.externalroom.OfficeReadablePdf;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Печать и сертификат, которыми сервис подписывает PDF гостя: PKCS#12 из настроек, а без него —
 * ключ разработки из локального каталога (создаётся при первом обращении).
 */
@Component
public class SendSignSeal {

    private final String keystorePath;
    private final String keystorePassword;
    private final String alias;
    private final String devDir;
    private final String cjkFontPath;

    private volatile SealKey key;

    public SendSignSeal(@Value("${layers.send-sign.keystore-path:}") String keystorePath,
            @Value("${layers.send-sign.keystore-password:}") String keystorePassword,
            @Value("${layers.send-sign.keystore-alias:}") String alias,
            @Value("${layers.send-sign.dev-dir:}") String devDir,
            @Value("${layers.send-sign.cjk-font-path:}") String cjkFontPath) {
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.alias = alias;
        this.devDir = devDir;
        this.cjkFontPath = cjkFontPath;
        if (cjkFontPath != null && !cjkFontPath.isBlank()) {
            // Тот же CJK-шрифт используется и для рендера PDF.
            OfficeReadablePdf.useCjkFont(java.nio.file.Path.of(cjkFontPath));
        }
    }

    /** Ключ загружается лениво, при первом обращении. */
    public SealKey key() {
        // Reading the volatile field once into a local gives a lock-free fast path once the key is
        // loaded.
        SealKey k = key;
        if (k != null) {
            return k;
        }
        synchronized (this) {
            // Rechecked under the lock so concurrent first callers load only once. If loading
            // throws, the field stays null and the next call tries again.
            if (key == null) {
                key = keystorePath == null || keystorePath.isBlank()
                        ? DevKeystore.loadOrCreate(devDirectory())
                        : DevKeystore.loadPkcs12(java.nio.file.Path.of(keystorePath),
                                keystorePassword.toCharArray(), alias);
            }
            return key;
        }
    }

    public SignedPdfAssembler assembler() {
        // A blank or absent font setting passes a null font to the certificate page.
        java.nio.file.Path font = cjkFontPath == null || cjkFontPath.isBlank()
                ? null : java.nio.file.Path.of(cjkFontPath);
        // Calling key() here means the first assembler request triggers key loading and surfaces
        // any load failure.
        return new SignedPdfAssembler(new SigningCertificatePage(font), new PadesSigner(key()));
    }

    /** Страница сертификата подписи отдельно, без печати. */
    public SigningCertificatePage certificatePage() {
        java.nio.file.Path font = cjkFontPath == null || cjkFontPath.isBlank()
                ? null : java.nio.file.Path.of(cjkFontPath);
        return new SigningCertificatePage(font);
    }

    private java.nio.file.Path devDirectory() {
        if (devDir != null && !devDir.isBlank()) {
            return java.nio.file.Path.of(devDir);
        }
        // Defaults to a layers-send-sign subdirectory of java.io.tmpdir.
        return java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "layers-send-sign");
    }
}
