package com.eldanix.forms.webhook;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Не даёт заводить вебхуки на внутренние адреса. Без этого владелец воркспейса мог бы настроить
 * вебхук на http://10.0.0.5/internal — и наш сервер стал бы прокси для чужой внутренней сети.
 *
 * По умолчанию разрешён только https; http допускается при включённом allow-http.
 */
@Component
public class FormWebhookUrlPolicy {

  private final boolean allowHttp;
  private final boolean allowPrivateHosts;

  public FormWebhookUrlPolicy(
      @Value("${layers.forms.webhooks.allow-http:false}") boolean allowHttp,
      @Value("${layers.forms.webhooks.allow-private-hosts:false}") boolean allowPrivateHosts) {
    this.allowHttp = allowHttp;
    this.allowPrivateHosts = allowPrivateHosts;
  }

  /**
   * Проверяет адрес и возвращает его URI, когда всё чисто. Бросает с пользовательским сообщением,
   * когда адрес не подходит.
   */
  public URI check(String raw) {
    if (raw == null || raw.isBlank()) {
      throw new IllegalArgumentException("Адрес не указан");
    }
    URI uri;
    try {
      uri = URI.create(raw.trim());
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Адрес не разбирается как URL");
    }
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("https") && !(allowHttp && scheme.equals("http"))) {
      throw new IllegalArgumentException("Нужен адрес https://");
    }
    if (uri.getHost() == null || uri.getHost().isBlank()) {
      throw new IllegalArgumentException("В адресе нет хоста");
    }
    if (uri.getUserInfo() != null) {
      throw new IllegalArgumentException("Логин и пароль в адресе не принимаются");
    }
    if (!allowPrivateHosts) {
      InetAddress[] addresses;
      try {
        addresses = InetAddress.getAllByName(uri.getHost());
      } catch (UnknownHostException e) {
        throw new IllegalArgumentException("Хост не находится: " + uri.getHost());
      }
      for (InetAddress address : addresses) {
        if (isInternal(address)) {
          throw new IllegalArgumentException("Адрес ведёт во внутреннюю сеть");
        }
      }
    }
    return uri;
  }

  /** Локальный, линк-локальный, site-local, multicast-адрес или CGNAT-диапазон 100.64/10. */
  static boolean isInternal(InetAddress address) {
    if (address.isLoopbackAddress() || address.isAnyLocalAddress()
        || address.isLinkLocalAddress() || address.isSiteLocalAddress()
        || address.isMulticastAddress()) {
      return true;
    }
    byte[] bytes = address.getAddress();
    if (address instanceof Inet6Address) {
      return (bytes[0] & 0xfe) == 0xfc; // unique-local fc00::/7
    }
    return (bytes[0] & 0xff) == 100 && (bytes[1] & 0xc0) == 64; // 100.64.0.0/10
  }
}
