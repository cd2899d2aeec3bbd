package com.eldanix.forms.webhook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Отправляет одно событие одному приёмнику. Один HttpClient на весь бин,
 * а таймаут задаётся на каждый запрос.
 *
 * POST, заголовки X-Layers-* и подпись из {@link FormWebhookSignature}.
 */
@Component
public class FormWebhookSender {

  /** Итог одной отправки. statusCode null — значит до ответа не дошли (сеть/адрес/таймаут). */
  public record Result(boolean ok, Integer statusCode, String error) {}

  private final FormWebhookUrlPolicy urlPolicy;
  private final HttpClient http;
  private final Duration timeout;

  @Autowired
  public FormWebhookSender(
      FormWebhookUrlPolicy urlPolicy,
      @Value("${layers.forms.webhooks.timeout-ms:10000}") long timeoutMs) {
    this(urlPolicy,
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build(),
        Duration.ofMillis(timeoutMs));
  }

  FormWebhookSender(FormWebhookUrlPolicy urlPolicy, HttpClient http, Duration timeout) {
    this.urlPolicy = urlPolicy;
    this.http = http;
    this.timeout = timeout;
  }

  /**
   * Шлёт {@code body} на адрес вебхука. 2xx — доставлено, всё остальное — провал.
   * Ошибки проверки адреса и самой отправки возвращаются в {@link Result}, а не бросаются.
   */
  public Result send(FormWebhook hook, UUID deliveryId, String event, String body) {
    URI uri;
    try {
      uri = urlPolicy.check(hook.getUrl());
    } catch (IllegalArgumentException e) {
      return new Result(false, null, e.getMessage());
    }

    long ts = System.currentTimeMillis() / 1000;
    HttpRequest request = HttpRequest.newBuilder(uri)
        .timeout(timeout)
        .header("Content-Type", "application/json; charset=utf-8")
        .header("User-Agent", "Layers-Webhooks/1")
        .header("X-Layers-Event", event)
        .header("X-Layers-Delivery", deliveryId.toString())
        .header("X-Layers-Timestamp", Long.toString(ts))
        .header("X-Layers-Signature", FormWebhookSignature.sign(hook.getSecret(), ts, body))
        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
        .build();

    try {
      HttpResponse<Void> response = http.send(
          request, HttpResponse.BodyHandlers.discarding());
      int code = response.statusCode();
      boolean ok = code >= 200 && code < 300;
      return new Result(ok, code, ok ? null : "Получатель ответил " + code);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new Result(false, null, "Звонок прерван");
    } catch (Exception e) {
      // Таймаут, отказ соединения, обрыв — всё это одинаково «не доехало», детали ошибки оператору.
      return new Result(false, null, e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }
}
