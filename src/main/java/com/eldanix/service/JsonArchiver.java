package com.eldanix.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Универсальный класс для компрессии/декомпрессии объектов с помощью
 * Jackson (JSON) и GZIP (Byte[]).
 */
public class JsonArchiver {

    // Jackson ObjectMapper для конвертации POJO <-> JSON
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private JsonArchiver() {
        // Утилитный класс - конструктор приватный
    }

    // Пользовательское исключение для ошибок архивирования
    public static class JsonArchiverException extends Exception {
        public JsonArchiverException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Компрессирует объект в массив байтов, используя Jackson для JSON и GZIP.
     * @param object Объект, который нужно скомпрессировать.
     * @return Массив байтов (byte[]) скомпрессированных данных.
     * @throws JsonArchiverException В случае ошибки сериализации или компрессии.
     */
    public static byte[] compress(Object object) throws JsonArchiverException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        // 1. GZIPOutputStream оборачивает ByteArrayOutputStream для компрессии
        try (GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream)) {

            // 2. Jackson записывает JSON напрямую в поток GZIP (сериализация + компрессия)
            objectMapper.writeValue(gzipStream, object);

        } catch (IOException e) {
            throw new JsonArchiverException("Failed to compress object to GZIP", e);
        }

        return byteStream.toByteArray();
    }

    /**
     * Декомпрессирует массив байтов и десериализует его обратно в объект.
     * @param data Массив байтов (byte[]) скомпрессированных данных.
     * @param clazz Класс целевого объекта.
     * @return Десериализованный объект.
     * @throws JsonArchiverException В случае ошибки декомпрессии или десериализации.
     */
    public static <T> T decompress(byte[] data, Class<T> clazz) throws JsonArchiverException {
        try (GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(data))) {

            // Jackson читает JSON из потока GZIP (декомпрессия + десериализация)
            return objectMapper.readValue(gzipStream, clazz);

        } catch (IOException e) {
            throw new JsonArchiverException("Failed to decompress GZIP data into object of type " + clazz.getName(), e);
        }
    }
}
