package com.eldanix.reminders;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reminders-only bot: deep-link opt-in via /start, opt-out via /stop, and
 * scheduled messages. Outbound Bot API calls are a plain HttpClient POST; inbound
 * webhooks are authenticated by a fixed secret compare.
 * Inert unless token, username and webhook secret are all configured.
 */
public class TelegramBot implements ReminderService.Telegram {

  /** Dial and request timeouts for Bot API calls. */
  static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
  static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

  /** Bot username: 5–32 [A-Za-z0-9_], starting with a letter. */
  private static final Pattern USERNAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{3,31}$");
  /** The fixed command set: opt-in w/ deep-link token, or opt-out — nothing more. */
  private static final Pattern START = Pattern.compile(
      "^/start(?:@[A-Za-z0-9_]+)?(?:\\s+(\\S+))?\\s*$");
  private static final Pattern STOP = Pattern.compile("^/stop(?:@[A-Za-z0-9_]+)?\\s*$");

  private final String token;
  private final String username;
  private final byte[] secret;
  private final String apiBase;
  private final HttpClient http;
  private final ObjectMapper mapper = new ObjectMapper();

  public TelegramBot(String token, String username, String webhookSecret) {
    this(token, username, webhookSecret, "https://api.telegram.org", null);
  }

  /** Allows overriding the API base and the HTTP client; a null client gets a default one. */
  TelegramBot(String token, String username, String webhookSecret, String apiBase,
      HttpClient http) {
    this.token = token == null ? "" : token.trim();
    String u = username == null ? "" : username.trim();
    // A leading @ is dropped, so both the USERNAME check and startLink see the bare name.
    this.username = u.startsWith("@") ? u.substring(1) : u;
    // A null or blank secret becomes empty, which keeps the bot disabled.
    this.secret = webhookSecret == null ? new byte[0] : webhookSecret.trim().getBytes(StandardCharsets.UTF_8);
    this.apiBase = apiBase;
    this.http = http != null ? http : HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
  }

  @Override
  public boolean enabled() {
    // All three settings are required, and the username must also match USERNAME.
    return !token.isEmpty() && USERNAME.matcher(username).matches() && secret.length > 0;
  }

  @Override
  public String startLink(String startToken) {
    // The token is appended as is, so it must already be URL-safe.
    return "https://t.me/" + username + "?start=" + startToken;
  }

  /** Constant-time webhook secret compare; false while the bot is disabled. */
  boolean secretMatches(String header) {
    // A disabled bot rejects every header, even one equal to the secret. isEqual returns false
    // when the lengths differ.
    if (!enabled() || header == null) return false;
    return MessageDigest.isEqual(secret, header.getBytes(StandardCharsets.UTF_8));
  }

  record Command(long chatId, String kind, String argument, String lang) {}

  /**
   * Reads the command out of a raw Telegram update. Non-private chats, non-command
   * text, malformed JSON and anything outside the two-command grammar parse to nothing.
   */
  Optional<Command> parse(String body) {
    try {
      // path() never returns null, so missing fields fall through to the checks below. Any parse
      // exception ends in the catch.
      JsonNode message = mapper.readTree(body).path("message");
      if (!message.isObject()) return Optional.empty();
      JsonNode chat = message.path("chat");
      // Only private chats are accepted, and only when the chat id converts to a long.
      if (!"private".equals(chat.path("type").asText()) || !chat.path("id").canConvertToLong()) {
        return Optional.empty();
      }
      String text = message.path("text").asText("").trim();
      // Falls back to "en" when the sender has no language_code.
      String lang = message.path("from").path("language_code").asText("en");
      long chatId = chat.path("id").asLong();
      Matcher start = START.matcher(text);
      // group(1) is the single token after /start, or null when there is none. Two or more words
      // fail the match.
      if (start.matches()) return Optional.of(new Command(chatId, "start", start.group(1), lang));
      if (STOP.matcher(text).matches()) return Optional.of(new Command(chatId, "stop", null, lang));
      return Optional.empty();
    } catch (Exception e) {
      return Optional.empty();
    }
  }

  /** The single reply type: plain text, never a parse mode, previews off. */
  static Map<String, Object> reply(long chatId, String text) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("method", "sendMessage");
    out.put("chat_id", chatId);
    out.put("text", text);
    // No parse_mode is set, so the text is shown literally.
    out.put("disable_web_page_preview", true);
    return out;
  }

  /**
   * sendMessage with buttons. http(s) URLs become inline keyboard buttons, one per
   * row; any other URL is appended to the text as a "label: url" line.
   */
  static Map<String, Object> reply(long chatId, String text, List<ReminderService.Button> buttons) {
    StringBuilder body = new StringBuilder(text == null ? "" : text);
    List<List<Map<String, String>>> rows = new ArrayList<>();
    for (ReminderService.Button b : buttons == null ? List.<ReminderService.Button>of() : buttons) {
      if (b == null || b.url() == null || b.url().isBlank()) continue;
      String url = b.url().trim();
      String label = b.text() == null || b.text().isBlank() ? url : b.text().trim();
      if (url.startsWith("https://") || url.startsWith("http://")) {
        rows.add(List.of(Map.of("text", label, "url", url)));
      } else {
        body.append("\n").append(label).append(": ").append(url);
      }
    }
    Map<String, Object> out = reply(chatId, body.toString());
    // reply_markup is added only when there is at least one button.
    if (!rows.isEmpty()) out.put("reply_markup", Map.of("inline_keyboard", rows));
    return out;
  }

  @Override
  public void send(long chatId, String text) {
    post(reply(chatId, text));
  }

  @Override
  public void send(long chatId, String text, List<ReminderService.Button> buttons) {
    post(reply(chatId, text, buttons));
  }

  private void post(Map<String, Object> message) {
    // Every failure surfaces as an IllegalStateException with a short code, such as
    // TELEGRAM_HTTP_429.
    if (!enabled()) throw new IllegalStateException("TELEGRAM_OFF");
    try {
      String json = mapper.writeValueAsString(message);
      // The bot token sits in the URL path, as the Bot API requires.
      HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase + "/bot" + token + "/sendMessage"))
          .timeout(REQUEST_TIMEOUT)
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
          .build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() / 100 != 2) {
        throw new IllegalStateException("TELEGRAM_HTTP_" + response.statusCode());
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting to the unchecked exception.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("TELEGRAM_INTERRUPTED");
    } catch (IOException e) {
      // Only the exception's class name is kept, not its message.
      throw new IllegalStateException("TELEGRAM_IO_" + e.getClass().getSimpleName());
    }
  }
}
