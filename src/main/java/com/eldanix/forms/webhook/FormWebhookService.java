package com.eldanix.forms.webhook;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Вебхуки формы: заведение, секрет, пауза и журнал доставок.
 *
 * Методы с formId сами проверяют, что вебхук относится к указанной форме,
 * так через чужую форму до вебхука не достучаться.
 */
@Service
@RequiredArgsConstructor
public class FormWebhookService {

  /** Сколько вебхуков может быть у одной формы. */
  static final int MAX_PER_FORM = 10;

  private final FormWebhookRepository hooks;
  private final FormWebhookDeliveryRepository deliveries;
  private final FormWebhookUrlPolicy urlPolicy;
  private final FormWebhookPresence presence;

  public List<FormWebhook> list(UUID formId) {
    return hooks.findByFormIdOrderByCreatedAtAsc(formId);
  }

  /** Создаёт вебхук с готовой к работе подписью. */
  @Transactional
  public FormWebhook create(UUID formId, String url, UUID userId) {
    if (hooks.findByFormIdOrderByCreatedAtAsc(formId).size() >= MAX_PER_FORM) {
      throw new IllegalArgumentException("У формы уже 10 вебхуков");
    }
    Date now = new Date();
    presence.forget(formId);
    // Адрес проверяется политикой до сохранения.
    return hooks.save(FormWebhook.builder()
        .formId(formId)
        .url(urlPolicy.check(url).toString())
        .secret(FormWebhookSignature.newSecret())
        .active(true)
        .createdBy(userId)
        .createdAt(now)
        .updatedAt(now)
        .build());
  }

  /** Меняет адрес или паузу. Секрет здесь не трогается. */
  @Transactional
  public FormWebhook update(UUID formId, UUID webhookId, String url, Boolean active) {
    FormWebhook hook = get(formId, webhookId);
    if (url != null) {
      hook.setUrl(urlPolicy.check(url).toString());
    }
    if (active != null) {
      hook.setActive(active);
    }
    presence.forget(formId);
    hook.setUpdatedAt(new Date());
    return hook;
  }

  /** Меняет секрет подписи на новый. */
  @Transactional
  public FormWebhook rotateSecret(UUID formId, UUID webhookId) {
    FormWebhook hook = get(formId, webhookId);
    hook.setSecret(FormWebhookSignature.newSecret());
    hook.setUpdatedAt(new Date());
    return hook;
  }

  @Transactional
  public void delete(UUID formId, UUID webhookId) {
    FormWebhook hook = get(formId, webhookId);
    deliveries.deleteByWebhookId(hook.getId());
    hooks.delete(hook);
    presence.forget(formId);
  }

  /** Последние доставки вебхука, от новых к старым; размер от 1 до 100. */
  public List<FormWebhookDelivery> recentDeliveries(UUID formId, UUID webhookId, int limit) {
    FormWebhook hook = get(formId, webhookId);
    int size = Math.max(1, Math.min(limit, 100));
    return deliveries.findByWebhookIdOrderByCreatedAtDesc(hook.getId(), PageRequest.of(0, size));
  }

  /** Одна доставка по её id. */
  public FormWebhookDelivery delivery(UUID deliveryId) {
    return deliveries.findById(deliveryId)
        .orElseThrow(() -> new java.util.NoSuchElementException("Доставка не найдена"));
  }

  /** Находит вебхук, привязанный именно к этой форме. */
  public FormWebhook get(UUID formId, UUID webhookId) {
    return hooks.findById(webhookId)
        .filter((h) -> h.getFormId().equals(formId))
        .orElseThrow(() -> new java.util.NoSuchElementException("Вебхук не найден"));
  }
}
