/*
 * Sends an SMS by building a GET request URL in one of two gateway query formats and judging the
 * gateway's reply with substring checks. send validates the input and the phone digits, calls
 * urlFor to build the URL, issues the request through the shared client and passes the status and
 * body to accepted. Disabled settings, short numbers, gateway refusals and I/O errors all end as
 * false rather than exceptions.
 */
package com.eldanix.booking.sms;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Отправка SMS через шлюз sms.ru или smsc.ru; профиль server.
 *
 * Если сервис выключен в настройках, отправка пропускается.
 */
@Service
@Profile("server")
public class SmsSender {

    private static final Logger log = LoggerFactory.getLogger(SmsSender.class);
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final SmsProperties properties;
    private final HttpClient http;

    public SmsSender(SmsProperties properties) {
        this.properties = properties;
        // One ten-second limit bounds connecting here and each whole request in send; the client
        // is built once and reused for every message.
        this.http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    }

    public boolean enabled() {
        return properties.enabled();
    }

    /** Отправляет SMS. true — шлюз принял; false — сервис выключен или отправка не удалась. */
    public boolean send(String phone, String text) {
        if (!properties.enabled()) return false;
        if (phone == null || phone.isBlank() || text == null || text.isBlank()) return false;

        // Strips every non-digit, so "+7 (912) 345-67-89" becomes "79123456789", which has 11
        // digits and passes the check below.
        String digits = phone.replaceAll("[^0-9]", "");
        // Меньше 10 цифр — почти наверняка не телефон.
        if (digits.length() < 10) {
            log.info("SMS не отправлена: номер не похож на телефон. длина={}", digits.length());
            return false;
        }

        try {
            String url = urlFor(digits, text);
            HttpResponse<String> resp = http.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            boolean accepted = accepted(resp.statusCode(), resp.body());
            if (!accepted) {
                // Логируем только начало ответа шлюза.
                log.warn("Шлюз SMS отказал. код={} ответ={}",
                        resp.statusCode(),
                        resp.body() == null ? ""
                                : resp.body().substring(0, Math.min(120, resp.body().length())));
            }
            return accepted;
        } catch (IOException | InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers further up the stack.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Пишем только тип исключения, без сообщения.
            log.warn("Шлюз SMS недоступен: {}", e.getClass().getSimpleName());
            return false;
        }
    }

    private String urlFor(String phone, String text) {
        // After trimming and lowercasing, "SmsRu " selects the sms.ru format, and any value other
        // than "smsru" falls through to the smsc.ru format.
        String provider = properties.getProvider().trim().toLowerCase(Locale.ROOT);
        String login = enc(properties.getLogin());
        String password = enc(properties.getPassword());
        String sender = properties.getSender();
        String base = properties.getBaseUrl();
        if ("smsru".equals(provider)) {
            // For sms.ru the password setting travels as api_id; an empty base URL selects the
            // public host.
            return (base.isEmpty() ? "https://sms.ru" : base) + "/sms/send?api_id=" + password
                    + "&to=" + enc(phone) + "&msg=" + enc(text)
                    + (sender.isBlank() ? "" : "&from=" + enc(sender)) + "&json=1";
        }
        // По умолчанию — smsc.ru.
        return (base.isEmpty() ? "https://smsc.ru" : base) + "/sys/send.php?login=" + login + "&psw=" + password
                + "&phones=" + enc(phone) + "&mes=" + enc(text)
                + (sender.isBlank() ? "" : "&sender=" + enc(sender))
                + "&charset=utf-8&fmt=3";
    }

    /**
     * Успех: код 2xx, в теле нет ключа, начинающегося с "error",
     * и есть "id", "cnt" или "status".
     */
    private boolean accepted(int status, String body) {
        if (status < 200 || status >= 300) return false;
        if (body == null) return false;
        String lower = body.toLowerCase(Locale.ROOT);
        // Matching runs on the lowercased body, so a value such as {"status":"ERROR"} also
        // rejects, because "\"error" then appears even though no key starts with error.
        if (lower.contains("\"error")) return false;
        return lower.contains("\"id\"") || lower.contains("\"cnt\"") || lower.contains("\"status\"");
    }

    private static String enc(String s) {
        // Null becomes an empty parameter value instead of failing, and spaces are encoded as "+".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
