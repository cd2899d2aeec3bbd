/*
 * Receives Telegram bot updates by POST and answers with the reply in the response body. It exists
 * only under the server profile with the reminders property set to true. Each request is checked
 * in order: bot enabled, then secret header. It is then parsed into a command and sent to
 * ReminderService as a stop or a start. The returned text is wrapped as a sendMessage reply.
 */
package com.eldanix.reminders;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bot's inbound webhook: Telegram pushes updates here and the reply is returned
 * in the 200 response body. Authentication is the {@code secret_token} header compare;
 * a disabled bot answers 404, a wrong secret 401.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.reminders.enabled", havingValue = "true")
@RequestMapping("/v1/public/telegram")
public class TelegramWebhookController {

  static final String SECRET_HEADER = "X-Telegram-Bot-Api-Secret-Token";
  private static final Logger log = LoggerFactory.getLogger(TelegramWebhookController.class);

  private final TelegramBot bot;
  private final ReminderService service;

  public TelegramWebhookController(TelegramBot bot, ReminderService service) {
    this.bot = bot;
    this.service = service;
  }

  @PostMapping("/webhook")
  public ResponseEntity<Object> webhook(
      @RequestHeader(value = SECRET_HEADER, required = false) String secret,
      @RequestBody(required = false) String body) {
    // Testing enabled first makes a disabled bot answer 404 whatever header is sent, before any
    // secret compare.
    if (!bot.enabled()) return ResponseEntity.notFound().build();
    if (!bot.secretMatches(secret)) return ResponseEntity.status(401).build();

    // A missing body becomes an empty string, which parse turns into an empty result.
    Optional<TelegramBot.Command> command = bot.parse(body == null ? "" : body);
    if (command.isEmpty()) return ResponseEntity.ok(Map.of()); // updates we don't speak

    TelegramBot.Command c = command.get();
    try {
      // Any kind other than "stop" is handled as start; the argument is null when /start carried
      // no token.
      String text = "stop".equals(c.kind())
          ? service.telegramStop(c.chatId(), c.lang())
          : service.telegramStart(c.chatId(), c.argument(), c.lang());
      return ResponseEntity.ok(TelegramBot.reply(c.chatId(), text));
    } catch (RuntimeException e) {
      // Failures are logged and answered with an empty 200.
      log.warn("telegram webhook failed: {}", e.toString());
      // Only the exception's toString is logged, and the caller sees the same empty object as for
      // an unparsed update.
      return ResponseEntity.ok(Map.of());
    }
  }
}
