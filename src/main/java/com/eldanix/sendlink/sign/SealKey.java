package com.eldanix.sendlink.sign;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Ключ печати и цепочка сертификатов, которыми сервис подписывает PDF гостя.
 *
 * @param dev ключ для разработки, а не настоящая печать
 */
public record SealKey(PrivateKey privateKey, List<X509Certificate> chain, boolean dev) {

    /**
     * An empty chain is rejected because certificate() reads its first element.
     */
    public SealKey {
        if (privateKey == null || chain == null || chain.isEmpty()) {
            throw new IllegalArgumentException("seal key and certificate are required");
        }
        // The copy makes the chain unmodifiable; List.copyOf also rejects null elements.
        chain = List.copyOf(chain);
    }

    /** Первый сертификат цепочки — сертификат самой печати. */
    public X509Certificate certificate() {
        return chain.get(0);
    }
}
