package com.eldanix.username;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Настройки подсистемы юзернеймов ({@code layers.username.*}). Правила также отдаются наружу
 * через {@link #asContract()}.
 */
@Component
@ConfigurationProperties(prefix = "layers.username")
public class UsernameProperties {

  /** Сколько секунд освобожденное имя удерживается; по умолчанию сутки. */
  private long holdSeconds = 86_400;

  /** Смены юзернейма за окно. */
  private int maxChangesPerWindow = 3;

  /** Окно смен в секундах; по умолчанию 30 дней. */
  private long rateWindowSeconds = 30L * 86_400;

  /** Отклонять имена, похожие на занятые. По умолчанию выключено. */
  private boolean blockConfusables = false;

  /**
   * Setting layers.username.reserved replaces this whole list rather than adding to it.
   */
  private List<String> reserved =
      List.of(
          "admin", "administrator", "root", "support", "help", "api", "layers", "me", "self",
          "settings", "login", "signin", "signup", "register", "about", "terms", "privacy",
          "status", "team", "billing", "security", "abuse", "postmaster", "webmaster", "noreply",
          "no_reply", "system", "official", "everyone", "channel", "moderator", "staff", "www",
          "mail", "email", "search", "explore", "invite", "contacts", "profile", "profiles",
          "users", "user", "account", "accounts", "workspace", "workspaces", "download",
          "downloads", "docs", "blog", "news", "legal", "static", "assets", "public", "health");

  public long getHoldSeconds() {
    return holdSeconds;
  }

  public void setHoldSeconds(long holdSeconds) {
    this.holdSeconds = holdSeconds;
  }

  public int getMaxChangesPerWindow() {
    return maxChangesPerWindow;
  }

  public void setMaxChangesPerWindow(int maxChangesPerWindow) {
    this.maxChangesPerWindow = maxChangesPerWindow;
  }

  public long getRateWindowSeconds() {
    return rateWindowSeconds;
  }

  public void setRateWindowSeconds(long rateWindowSeconds) {
    this.rateWindowSeconds = rateWindowSeconds;
  }

  public boolean isBlockConfusables() {
    return blockConfusables;
  }

  public void setBlockConfusables(boolean blockConfusables) {
    this.blockConfusables = blockConfusables;
  }

  public List<String> getReserved() {
    return reserved;
  }

  public void setReserved(List<String> reserved) {
    this.reserved = reserved;
  }

  /** Зарезервированные имена в нижнем регистре. */
  public Set<String> reservedSet() {
    // Lowercasing with Locale.ROOT lets entries such as "Admin" still match. A new set is built on
    // every call.
    return reserved.stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
  }

  /**
   * Правила в виде, который можно отдать интерфейсу как есть — чтобы он подсказывал ввод теми же
   * цифрами, которые проверяет сервер.
   */
  public Map<String, Object> asContract() {
    Map<String, Object> m = new LinkedHashMap<>();
    // minLength, maxLength and pattern are literals, not bound from layers.username.*. A change to
    // validation rules must be mirrored here.
    m.put("minLength", 5);
    m.put("maxLength", 32);
    // The pattern allows one character or an alphanumeric start and end: "a_b" passes, "_ab" and
    // "ab_" fail. On its own it still accepts "a__b".
    m.put("pattern", "^[a-z0-9](?:[a-z0-9_]*[a-z0-9])?$");
    m.put("caseInsensitive", true);
    // By default holdSeconds is 86,400 (one day), and rateWindowSeconds is 2,592,000 (30 days).
    m.put("holdSeconds", holdSeconds);
    m.put("maxChangesPerWindow", maxChangesPerWindow);
    m.put("rateWindowSeconds", rateWindowSeconds);
    m.put("blockConfusables", blockConfusables);
    return m;
  }
}
