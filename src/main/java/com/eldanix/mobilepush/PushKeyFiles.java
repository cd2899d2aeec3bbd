package com.eldanix.mobilepush;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

/**
 * Проверки, что файл ключа провайдера пушей можно прочитать.
 */
final class PushKeyFiles {

    private PushKeyFiles() {
    }

    /**
     * Файл по пути {@code path} существует и доступен на чтение.
     *
     * @return {@code null}, если можно прочитать, иначе видимое оператору объяснение почему нельзя
     */
    static String unreadable(String provider, String path) {
        Path file;
        try {
            // Whitespace around a configured path is ignored. A null or invalid path throws here
            // and is reported as "неверный путь".
            file = Path.of(path.trim());
        } catch (RuntimeException e) {
            return problem(provider, path, "неверный путь");
        }
        // The checks run from general to specific, and only the first reason that fails is
        // returned.
        if (!Files.exists(file)) {
            return problem(provider, path, "файла нет");
        }
        if (!Files.isRegularFile(file)) {
            return problem(provider, path, "это не файл");
        }
        if (!Files.isReadable(file)) {
            return problem(provider, path, "нет прав на чтение у пользователя процесса");
        }
        return null;
    }

    /**
     * В дополнение к {@link #unreadable}: файл открывается как хранилище PKCS#12 с данным паролем.
     */
    static String unreadablePkcs12(String provider, String path, String password) {
        String unreadable = unreadable(provider, path);
        if (unreadable != null) {
            return unreadable;
        }
        // A null password becomes an empty one rather than failing.
        char[] pass = password != null ? password.toCharArray() : new char[0];
        // The path is trimmed the same way as in unreadable, so the same file is opened. A wrong
        // password, a bad format or an I/O error all end in the catch below.
        try (InputStream in = Files.newInputStream(Path.of(path.trim()))) {
            KeyStore.getInstance("PKCS12").load(in, pass);
            return null;
        } catch (Exception e) {
            return problem(provider, path, "не открывается как PKCS#12: " + e.getClass().getSimpleName());
        }
    }

    /**
     * For example, ("apns", "/k.p12", "файла нет") gives "ключ apns не читается: /k.p12 (файла
     * нет)". The path is shown as it was given, untrimmed.
     */
    static String problem(String provider, String path, String why) {
        return "ключ " + provider + " не читается: " + path + " (" + why + ")";
    }
}
