/*
 * Signs passport bytes, verifies them, and keeps the repository of signing keys. sign uses the
 * external signing client when it reports enabled; otherwise it uses an Ed25519 node key pair that
 * is loaded from files or created once next to the configured path. Both branches register the key
 * id before returning a signature. verify looks up the registered key by id and requires the
 * signature's algorithm to match the registered one. For GOST it also requires the signer
 * certificate's serial and issuer to equal the pinned values. Key ids are derived from hashes, so
 * the same key material always yields the same id, and register retires other active keys of that
 * node and algorithm.
 */
package com.eldanix.passport;

import com.eldanix.cluster.InstanceIdProvider;
import com.eldanix.esign.ESignClient;
import com.eldanix.service.AttachmentVersionService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Подпись паспорта версии: при включённом сервисе подписи — ГОСТ
 * («GOST:&lt;mode&gt;»), иначе — Ed25519 ключом узла из файлов .pk8/.pub,
 * которые создаются при первом использовании (права 0600).
 *
 * <p>Ключ регистрируется в реестре до возврата подписи, а прежний ключ узла
 * и алгоритма ретайрится, а не удаляется — ранее выданные паспорта
 * продолжают проверяться.
 */
@Slf4j
@Service
public class PassportSignatureService {

    /**
     * Used both as the JCA algorithm name and as the stored algorithm label.
     */
    static final String ED25519 = "Ed25519";
    /**
     * Stored as the plain label in the registry, while the returned algorithm takes the form
     * "GOST:<mode>".
     */
    static final String GOST = "GOST";

    private final ESignClient esign;
    private final InstanceIdProvider instance;
    private final PassportSigningKeyRepository keys;
    /**
     * The public key file path is derived by appending ".pub" to this path.
     */
    private final Path privateKeyPath;

    public PassportSignatureService(ESignClient esign,
                                    InstanceIdProvider instance,
                                    PassportSigningKeyRepository keys,
                                    @Value("${layers.passport.ed25519-key:/opt/layers/secrets/document-passport-ed25519.pk8}")
                                    String privateKeyPath) {
        this.esign = esign;
        this.instance = instance;
        this.keys = keys;
        this.privateKeyPath = Path.of(privateKeyPath);
    }

    public record Signed(String algorithm, String keyId, String signatureBase64) {}

    /**
     * Подписывает канонические байты паспорта: ГОСТ, когда сервис подписи
     * включён, иначе Ed25519. Сбой ГОСТа не переводит подпись на Ed25519.
     */
    public Signed sign(byte[] canonical) {
        // The choice is made on every call, and a GOST failure propagates instead of falling back
        // to Ed25519.
        return esign.enabled() ? signGost(canonical) : signEd25519(canonical);
    }

    private Signed signGost(byte[] canonical) {
        String nodeId = instance.getNodeId();
        // signingId детерминирован по узлу
        Map<String, Object> result = esign.sign(
                UUID.nameUUIDFromBytes(("passport-node:" + nodeId).getBytes(StandardCharsets.UTF_8)),
                nodeId, "", canonical);
        String signatureBase64 = String.valueOf(result.getOrDefault("signatureBase64", ""));
        if (signatureBase64.isBlank()) {
            throw new IllegalStateException("Сервис подписи не вернул подпись");
        }
        // A missing certificate or one that is not a map becomes an empty map, which then fails
        // the serial and issuer check below.
        Map<?, ?> certificate = result.get("certificate") instanceof Map<?, ?> m ? m : Map.of();
        String serial = text(certificate.get("serialNumber"));
        String issuer = text(certificate.get("issuer"));
        if (serial.isEmpty() || issuer.isEmpty()) {
            throw new IllegalStateException("Сервис подписи не вернул сертификат подписанта");
        }
        // The id hashes the normalized serial and issuer, so the same certificate always yields
        // the same registry row.
        String keyId = gostKeyId(serial, issuer);
        // Регистрируем ДО возврата подписи: не остаётся паспорта,
        // чей ключ некому проверить
        register(PassportSigningKey.builder()
                .keyId(keyId)
                .algorithm(GOST)
                .nodeId(nodeId)
                .certificateSerial(serial)
                .certificateIssuer(issuer)
                .build());
        // When no mode is returned the result reads "GOST:GOST".
        String mode = String.valueOf(result.getOrDefault("mode", GOST));
        return new Signed(GOST + ":" + mode, keyId, signatureBase64);
    }

    private Signed signEd25519(byte[] canonical) {
        KeyPair pair = ed25519KeyPair();
        try {
            String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            // The id depends only on the public key bytes, so a reloaded pair keeps its id and
            // register returns early.
            String keyId = ed25519KeyId(pair.getPublic().getEncoded());
            // Registration comes before signing, so a returned signature always has a registry row
            // behind it.
            register(PassportSigningKey.builder()
                    .keyId(keyId)
                    .algorithm(ED25519)
                    .nodeId(instance.getNodeId())
                    .publicKey(publicKey)
                    .build());
            Signature sig = Signature.getInstance(ED25519);
            sig.initSign(pair.getPrivate());
            sig.update(canonical);
            return new Signed(ED25519, keyId, Base64.getEncoder().encodeToString(sig.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Не удалось подписать паспорт версии", e);
        }
    }

    /**
     * Проверяет подпись паспорта по реестру ключей: неизвестный ключ
     * отказывает проверку. ГОСТ-подпись проверяется сервисом подписи
     * и дополнительно сверяется с закреплённым при регистрации сертификатом.
     */
    public boolean verify(byte[] canonical, String algorithm, String keyId, String signatureBase64) {
        try {
            // Missing inputs return false instead of throwing.
            if (algorithm == null || keyId == null || keyId.isBlank() || signatureBase64 == null) {
                return false;
            }
            // Retired keys are still found by id and retiredAt is not checked, so passports signed
            // with an earlier key remain verifiable.
            Optional<PassportSigningKey> registered = keys.findById(keyId);
            if (registered.isEmpty()) {
                return false;
            }
            PassportSigningKey key = registered.get();
            // Malformed Base64 throws IllegalArgumentException, which the outer catch turns into
            // false.
            byte[] sig = Base64.getDecoder().decode(signatureBase64);
            if (algorithm.startsWith(GOST + ":")) {
                // A GOST signature requires a GOST registry row and a running signing client; if
                // either is missing, the signature is rejected without being checked.
                if (!GOST.equals(key.getAlgorithm()) || !esign.enabled()) {
                    return false;
                }
                Map<String, Object> result = esign.verify(canonical, sig);
                // Only a Boolean TRUE passes, so a string "true" is rejected.
                if (!Boolean.TRUE.equals(result.get("valid"))) {
                    return false;
                }
                Map<?, ?> signer = result.get("signer") instanceof Map<?, ?> m ? m : Map.of();
                // Serials are compared after normalization, while issuers are compared only after
                // trimming, so an issuer that differs in case or spacing does not match.
                return sameSerial(text(signer.get("serialNumber")), key.getCertificateSerial())
                        && text(signer.get("issuer")).equals(text(key.getCertificateIssuer()));
            }
            // The label and the registry row must both say Ed25519, so a key registered for GOST
            // cannot verify an Ed25519 claim.
            if (!ED25519.equals(algorithm) || !ED25519.equals(key.getAlgorithm())) {
                return false;
            }
            // The public key comes from the registry, not from the local file, so passports signed
            // on other nodes also verify here.
            PublicKey publicKey = KeyFactory.getInstance(ED25519)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.getPublicKey())));
            Signature verifier = Signature.getInstance(ED25519);
            verifier.initVerify(publicKey);
            verifier.update(canonical);
            return verifier.verify(sig);
        } catch (Exception e) {
            // Any failure (decoding, key parsing, the client call) means the signature is not
            // valid.
            return false;
        }
    }

    /**
     * Регистрирует ключ и ретайрит прежние активные ключи этого узла и
     * алгоритма. Гонка двух параллельных регистраций не роняет подпись.
     */
    private void register(PassportSigningKey key) {
        // An already registered id returns before the retirement pass, so re-signing with the same
        // key does no rotation work.
        if (keys.existsById(key.getKeyId())) {
            return;
        }
        // One timestamp serves as both the new key's createdAt and the retiredAt of the keys it
        // replaces.
        Instant now = Instant.now();
        key.setCreatedAt(now);
        try {
            keys.save(key);
        } catch (DataIntegrityViolationException race) {
            // Параллельный выпуск зарегистрировал тот же ключ — он уже записан
            return;
        }
        // Runs only after a successful insert, so losing a duplicate race leaves retirement to the
        // registration that won.
        for (PassportSigningKey previous : keys.findByNodeIdAndAlgorithmAndRetiredAtIsNull(
                key.getNodeId(), key.getAlgorithm())) {
            // The new key is itself active and is returned by this query, so it is skipped.
            if (!previous.getKeyId().equals(key.getKeyId())) {
                previous.setRetiredAt(now);
                keys.save(previous);
                log.info("Passport signing key rotated: node={} algorithm={} retired={} active={}",
                        key.getNodeId(), key.getAlgorithm(), previous.getKeyId(), key.getKeyId());
            }
        }
    }

    /** Ed25519-пара узла: читается из .pk8/.pub или создаётся, если обоих файлов нет. */
    private synchronized KeyPair ed25519KeyPair() {
        // For the default path this is the .pk8 file name with ".pub" appended.
        Path publicKeyPath = Path.of(privateKeyPath + ".pub");
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ED25519);
            // Both files must be readable before either one is parsed; the private key is PKCS#8
            // and the public key is X.509-encoded.
            if (Files.isReadable(privateKeyPath) && Files.isReadable(publicKeyPath)) {
                PublicKey publicKey = keyFactory.generatePublic(
                        new X509EncodedKeySpec(Files.readAllBytes(publicKeyPath)));
                PrivateKey privateKey = keyFactory.generatePrivate(
                        new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyPath)));
                return new KeyPair(publicKey, privateKey);
            }
            if (Files.exists(privateKeyPath) || Files.exists(publicKeyPath)) {
                // Новую пару поверх существующих файлов не создаём: сменился бы
                // keyId и пара разошлась бы с уже зарегистрированной в реестре
                throw keyUnavailable("файлы ключа есть, но не читаются или ключ неполный "
                        + "(нужны .pk8 и .pub)");
            }
            // A new pair is generated only when neither file exists.
            KeyPair pair = KeyPairGenerator.getInstance(ED25519).generateKeyPair();
            if (privateKeyPath.getParent() != null) {
                Files.createDirectories(privateKeyPath.getParent());
            }
            // Оба файла записываются с правами 0600
            writeSecret(privateKeyPath, pair.getPrivate().getEncoded());
            writeSecret(publicKeyPath, pair.getPublic().getEncoded());
            return pair;
        } catch (ResponseStatusException e) {
            // Rethrown as is so that a keyUnavailable error from the partial-files check is not
            // wrapped again as a generic failure.
            throw e;
        } catch (IOException | GeneralSecurityException | SecurityException e) {
            log.warn("Passport signing key unavailable at {}: {}", privateKeyPath, e.toString());
            // 503, а не 500: проблема конфигурации узла (не тот путь / права /
            // битый ключ); путь и причина — в WARN выше
            throw keyUnavailable("каталог закрыт на запись или ключ повреждён");
        }
    }

    /**
     * Builds a 503 response whose message carries the key path and the cause.
     */
    private ResponseStatusException keyUnavailable(String cause) {
        return new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
                "Ключ подписи паспортов недоступен (" + privateKeyPath + "): " + cause
                        + ". Задайте layers.passport.ed25519-key или выдайте api права на каталог");
    }

    /**
     * synchronized on ed25519KeyPair guards only this instance; across processes, CREATE_NEW and
     * the atomic move below keep one writer's file in place.
     */
    private static void writeSecret(Path path, byte[] encoded) throws IOException {
        // Запись во временный файл (CREATE_NEW) и атомарное переименование
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp-" + UUID.randomUUID());
        // The random temp name plus CREATE_NEW means two writers never share a temporary file.
        Files.write(tmp, encoded, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            // Permissions are set before the move, so the final path never appears with broader
            // rights.
            Files.setPosixFilePermissions(tmp, Set.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
            // Не POSIX — оставляем права файловой системы по умолчанию
        }
        try {
            // If the target already exists, the move either fails with FileAlreadyExistsException,
            // which is handled here, or replaces the file, depending on the platform.
            Files.move(tmp, path, StandardCopyOption.ATOMIC_MOVE);
        } catch (FileAlreadyExistsException raceWon) {
            // Файл уже создан параллельно — оставляем его
            Files.deleteIfExists(tmp);
        }
    }

    static String ed25519KeyId(byte[] encodedPublicKey) {
        // The id is "ed25519:" followed by the first 32 characters of the key's SHA-256 string.
        return "ed25519:" + AttachmentVersionService.sha256(encodedPublicKey).substring(0, 32);
    }

    static String gostKeyId(String certificateSerial, String certificateIssuer) {
        // The serial is normalized, but the issuer is used as given.
        String material = normalizedSerial(certificateSerial) + "\n" + certificateIssuer;
        return "gost:" + AttachmentVersionService.sha256(material.getBytes(StandardCharsets.UTF_8)).substring(0, 32);
    }

    /** Серийные номера сверяются в нормализованной форме. */
    private static boolean sameSerial(String fromSignature, String registered) {
        // An empty serial from the signature never matches, even though a blank registered serial
        // normalizes to "0".
        return !fromSignature.isEmpty() && normalizedSerial(fromSignature).equals(normalizedSerial(registered));
    }

    private static String normalizedSerial(String serial) {
        // Colons are removed, letters upper-cased and leading zeros stripped: "00:0a:ff" gives
        // "000AFF", then "AFF"; "00:00" becomes empty and is returned as "0".
        String normalized = text(serial).replace(":", "").toUpperCase(Locale.ROOT).replaceFirst("^0+", "");
        return normalized.isEmpty() ? "0" : normalized;
    }

    private static String text(Object value) {
        // Turns null into an empty string and trims everything else, so missing map entries
        // compare as empty.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
