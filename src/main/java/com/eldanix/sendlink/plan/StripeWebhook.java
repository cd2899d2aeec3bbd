package com.eldanix.sendlink.plan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.analytics.FirstTouch;
import com.eldanix.analytics.GuestSid;
import com.eldanix.sendlink.SendLinkMail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Вебхук Stripe для подписки Send: проверка подписи и разбор событий checkout,
 * подписки и счетов. События других продуктов (без {@code metadata.product=send})
 * передаются их обработчику, если он задан, иначе игнорируются.
 *
 * <p>Подписка сохраняется upsert'ом — повтор события перезапишет те же значения.
 */
public class StripeWebhook {

	private static final Logger log = LoggerFactory.getLogger(StripeWebhook.class);
	private static final ObjectMapper JSON = new ObjectMapper();

	/** Допуск по времени подписи (защита от повторов). */
	public static final long TOLERANCE_SECONDS = 300;

	private final String secret;
	private final SendPlanStore store;
	/** Обработчик событий других продуктов. Может быть не задан. */
	private OtherProduct other;

	private final Events events;
	private final Mailer mailer;
	private Payments payments;
	private OneTimePayment oneTime;

	public static final String CHECKOUT_EXPIRED = "checkout_expired";

	/** Отправка письма; последний аргумент — ключ идемпотентности. */
	@FunctionalInterface
	public interface Mailer {
		/**
		 * Callers pass a key that stays stable across deliveries of the same event, so repeated
		 * deliveries can be recognised.
		 */
		void send(String to, com.eldanix.reminders.ReminderTexts.Letter letter, String idempotencyKey);
	}

	/** Запись события воронки. */
	@FunctionalInterface
	public interface Events { void record(String event, java.util.Map<String, Object> data); }

	/** Оплаченный счёт Stripe: пространство, id счёта, сумма в центах, валюта, время. */
	@FunctionalInterface
	public interface Payments {
		void paid(String workspaceId, String invoiceId, long amountTotal, String currency, Instant paidAt);
	}

	/**
	 * Обработчик событий Stripe других продуктов. Методы возвращают код исхода
	 * или null, если событие не его.
	 */
	public interface OtherProduct {
		/** Сессия подписки оплачена; исход или null. */
		String checkoutCompleted(JsonNode session, Instant now);
		/** Подписка изменена или удалена; исход или null. */
		String subscriptionChanged(JsonNode subscription, boolean deleted, Instant now);
	}

	/** Разовая оплата (не подписка): {@code checkout.session.completed} с {@code mode=payment}.
	 *  Возвращает исход или null, если событие не обработано. */
	@FunctionalInterface
	public interface OneTimePayment { String paymentCompleted(JsonNode session, Instant now); }

	public StripeWebhook(String secret, SendPlanStore store) {
		this(secret, store, null, null);
	}

	public StripeWebhook(String secret, SendPlanStore store, Events events, Mailer mailer) {
		// The secret is trimmed. A blank or missing secret disables the webhook, and verify then
		// answers 503.
		this.secret = (secret == null) ? "" : secret.trim();
		this.store = store;
		this.events = events;
		this.mailer = mailer;
		if (this.secret.isEmpty()) {
			log.warn("[SendPlan] вебхук Stripe выключен: STRIPE_WEBHOOK_SECRET не задан");
		}
	}

	/** Подключить обработчик других продуктов; без него их события игнорируются. */
	public void setOtherProduct(OtherProduct other) { this.other = other; }

	/** Получатель оплаченных счетов подписки. */
	public void setPayments(Payments payments) { this.payments = payments; }

	public boolean enabled() { return !secret.isEmpty(); }

	/** Проверка подписи Stripe ({@code t=…,v1=…}) по сырому телу; сравнение за постоянное время.
	 *  Нет подписи, плохая или просроченная подпись → {@link Rejected}. */
	public void verify(String payload, String signatureHeader, Instant now) {
		if (!enabled()) throw new Rejected(503, "webhook_disabled");
		if (signatureHeader == null || signatureHeader.isBlank()) throw new Rejected(400, "no_signature");

		Long t = null;
		List<String> v1 = new ArrayList<>();
		// The header may contain several v1 values, and any one of them may match. Parts without
		// '=' or with an empty key are skipped. If t appears more than once, the last value wins.
		// Other keys are ignored.
		for (String part : signatureHeader.split(",")) {
			int eq = part.indexOf('=');
			if (eq <= 0) continue;
			String k = part.substring(0, eq).trim();
			String v = part.substring(eq + 1).trim();
			if ("t".equals(k)) {
				try { t = Long.parseLong(v); } catch (NumberFormatException e) { throw new Rejected(400, "bad_signature"); }
			} else if ("v1".equals(k)) {
				v1.add(v);
			}
		}
		if (t == null || v1.isEmpty()) throw new Rejected(400, "bad_signature");

		// The signed string is "t.payload", and a null payload is signed as empty. The signature
		// is checked before the age, so a forged header that is also stale reports bad_signature,
		// not signature_expired.
		byte[] expected = sign(t + "." + (payload == null ? "" : payload));
		boolean match = false;
		for (String candidate : v1) {
			byte[] got;
			// A candidate that is not hex is skipped rather than rejected, so one bad entry does
			// not hide a good one.
			try { got = HexFormat.of().parseHex(candidate); } catch (IllegalArgumentException e) { continue; }
			// The loop does not stop at the first match, so every candidate is compared.
			if (MessageDigest.isEqual(expected, got)) match = true;   // постоянное время
		}
		if (!match) throw new Rejected(400, "bad_signature");
		// The window applies in both directions. Example: with t=1000, now=1300 passes, while
		// now=1301 or now=699 is rejected.
		if (Math.abs(now.getEpochSecond() - t) > TOLERANCE_SECONDS) throw new Rejected(400, "signature_expired");
	}

	/** Собрать заголовок подписи Stripe для тела и времени. */
	public String header(String payload, long t) {
		// This builds the same format that verify parses, so verify accepts the result for the
		// same payload and a time within tolerance.
		return "t=" + t + ",v1=" + HexFormat.of().formatHex(sign(t + "." + payload));
	}

	private byte[] sign(String signed) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e); // нет HMAC-SHA256 в JDK — ненормально
		}
	}

	/** Подключить обработчик разовых оплат (см. {@link OneTimePayment}). */
	public void setOneTimePayment(OneTimePayment oneTime) { this.oneTime = oneTime; }

	/** Разовая оплата: обработчику передаётся только оплаченная сессия
	 *  ({@code payment_status=paid}); остальные → {@code payment_pending}. */
	private String paymentCompleted(JsonNode session, Instant now) {
		if (oneTime == null) return "ignored";
		// A session that is not yet paid returns payment_pending. It is handled again when
		// checkout.session.async_payment_succeeded arrives.
		if (!"paid".equals(session.path("payment_status").asText(""))) return "payment_pending";
		String done = oneTime.paymentCompleted(session, now);
		return done == null ? "ignored" : done;
	}

	/**
	 * Обработать событие. Возвращает краткий исход для лога. Неизвестные события
	 * игнорируются. Невалидная подпись или тело — {@link Rejected}.
	 */
	public String receive(String payload, String signatureHeader, Instant now) {
		verify(payload, signatureHeader, now);
		JsonNode event;
		try {
			event = JSON.readTree(payload);
		} catch (IOException e) {
			throw new Rejected(400, "bad_payload");
		}
		String type = event.path("type").asText("");
		JsonNode obj = event.path("data").path("object");

		return switch (type) {
			// Only mode=payment goes to the one-time path. Every other mode reaches
			// checkoutCompleted, which ignores anything that is not a subscription.
			case "checkout.session.completed" -> "payment".equals(obj.path("mode").asText(""))
					? paymentCompleted(obj, now) : checkoutCompleted(obj, now);
			/* Отложенная оплата разовой сессии. */
			case "checkout.session.async_payment_succeeded" ->
					"payment".equals(obj.path("mode").asText(""))
							? paymentCompleted(obj, now) : "ignored";
			case "checkout.session.expired" -> checkoutExpired(obj, now);
			case "customer.subscription.updated",
			     "customer.subscription.deleted" ->
					subscriptionChanged(obj, "customer.subscription.deleted".equals(type), now);
			case "invoice.upcoming" -> invoiceUpcoming(obj);
			case "invoice.paid" -> invoicePaid(obj, now);
			default -> "ignored";
		};
	}

	private String checkoutCompleted(JsonNode session, Instant now) {
		if (!"subscription".equals(session.path("mode").asText(""))) return "ignored";
		if (!ours(session.path("metadata"))) {
			// Другой продукт: исход от его обработчика и событие «paid»; null — игнорируем.
			String done = other == null ? null : other.checkoutCompleted(session, now);
			if (done == null) return "ignored";
			String paidWs = text(session.path("client_reference_id"));
			if (paidWs == null) paidWs = text(session.path("metadata").path("workspace_id"));
			String product = text(session.path("metadata").path("product"));
			String sid = text(session.path("metadata").path("sid"));
			// This is an effectively final copy for the lambda, because paidWs is reassigned
			// above.
			String ws0 = paidWs;
			GuestSid.with(sid, () -> {
				event("paid", paidData(ws0, product == null ? "other" : product, session));
				return null;
			});
			return done;
		}
		// The workspace comes from client_reference_id, with metadata.workspace_id as a fallback.
		// Without either, nothing is stored.
		String ws = text(session.path("client_reference_id"));
		if (ws == null) ws = text(session.path("metadata").path("workspace_id"));
		if (ws == null) return "ignored";

		// Период подписки берём из метаданных сессии.
		SendPlan.Interval parsed = SendPlan.Interval.parse(text(session.path("metadata").path("interval")));
		String interval = parsed == null ? null : parsed.code();
		// periodEnd stays null here and is filled by later subscription events. An unknown
		// interval is stored as null.
		store.upsert(new SendPlan.Subscription(
				ws, "stripe", "active", null,
				text(session.path("customer")), text(session.path("subscription")), interval), now);
		log.info("[SendPlan] подписка Send оплачена: пространство {}", ws);

		String trigger = text(session.path("metadata").path("trigger"));
		var data = new java.util.LinkedHashMap<String, Object>();
		data.put("workspace_id", ws);
		data.put("plan", "send");
		data.put("period", interval);
		// A trigger outside SendPlan.TRIGGERS is recorded as "other".
		data.put("trigger", trigger != null && SendPlan.TRIGGERS.contains(trigger) ? trigger : "other");
		java.util.Map<String, Object> paid = paidData(ws, "send", session);
		String sid = text(session.path("metadata").path("sid"));
		GuestSid.with(sid, () -> {
			event("plan_upgrade", data);
			event("paid", paid);
			return null;
		});
		return "subscription_active";
	}

	/**
	 * Брошенная сессия подписки ({@code checkout.session.expired}): событие воронки
	 * и, если возможно, письмо с возвратом к оплате.
	 */
	private String checkoutExpired(JsonNode session, Instant now) {
		if (!"subscription".equals(session.path("mode").asText(""))) return "ignored";
		String product = text(session.path("metadata").path("product"));
		if (product == null || !ABANDONABLE.contains(product)) return "ignored";
		// A completed session was paid, so it is not treated as abandoned.
		if ("complete".equals(text(session.path("status")))) return "ignored";
		String ws = text(session.path("client_reference_id"));
		if (ws == null) ws = text(session.path("metadata").path("workspace_id"));
		// ws may be null, and then workspace_id is left out of the event.
		var data = paidData(ws, product, session);
		/* Сумму не пишем: оплаты не было. */
		data.remove("amount_cents");
		data.remove("currency");
		String sid = text(session.path("metadata").path("sid"));
		GuestSid.with(sid, () -> {
			event("checkout_expired", data);
			return null;
		});
		log.info("[SendPlan] Checkout брошен: пространство {}, продукт {}", ws, product);
		return recoveryLetter(session, ws, product) ? "checkout_expired_letter" : "checkout_expired";
	}

	/** Получатель письма: подтверждённая почта и язык. */
	public record Recipient(String email, String lang) {}

	@FunctionalInterface
	public interface Recipients {
		java.util.Optional<Recipient> confirmed(java.util.UUID userId);
	}

	private Recipients recipients;
	/** Шаблон ссылки возврата к оплате; {session} заменяется на id сессии. */
	private String recoverUrl = "";

	public void setRecipients(Recipients r) { this.recipients = r; }
	public void setRecoverUrl(String template) { this.recoverUrl = template == null ? "" : template; }

	/** Проверки «уже оплачено» по продуктам: по пространству. */
	private final Map<String, Predicate<String>> alreadyPaid = new ConcurrentHashMap<>();

	/** Зарегистрировать проверку оплаты для продукта; без неё письмо не блокируется. */
	public void setAlreadyPaid(String product, Predicate<String> paid) {
		if (product != null && paid != null) alreadyPaid.put(product, paid);
	}

	private boolean recoveryLetter(JsonNode session, String ws, String product) {
		// Without a mailer, recipients or a link template, no letter is attempted.
		if (mailer == null || recipients == null || recoverUrl.isBlank()) return false;
		String sessionId = text(session.path("id"));
		// The session id is checked before it goes into the link. For example, cs_live_abc passes,
		// while cs_abc or an id with other characters sends no letter.
		if (sessionId == null || !sessionId.matches("cs_(test|live)_[A-Za-z0-9]{1,200}")) return false;

		java.util.UUID userId;
		try {
			String raw = text(session.path("metadata").path("user_id"));
			if (raw == null) return false;
			userId = java.util.UUID.fromString(raw);
		} catch (IllegalArgumentException bad) {
			return false;
		}

		if (ws != null) {
			try {
				/* Для Send — живая ли подписка в хранилище */
				Predicate<String> paid = "send".equals(product)
						? w -> store.subscription(w).map(s -> s.liveAt(Instant.now())).orElse(false)
						: alreadyPaid.get(product);
				// A product with no registered check never blocks the letter. If the check throws,
				// no letter is sent.
				if (paid != null && paid.test(ws)) return false;
			} catch (RuntimeException e) {
				log.warn("[SendPlan] проверка оплаты перед письмом не удалась: {}", e.getMessage());
				return false;
			}
		}

		Optional<Recipient> to;
		try {
			to = recipients.confirmed(userId);
		} catch (RuntimeException e) {
			log.warn("[SendPlan] учётка для письма о брошенной оплате не найдена: {}", e.getMessage());
			return false;
		}
		// An account with no confirmed, non-blank e-mail gets no letter.
		if (to.isEmpty() || to.get().email() == null || to.get().email().isBlank()) return false;

		String url = recoverUrl.replace("{session}", sessionId);
		mailer.send(to.get().email().trim(),
				CheckoutRecoveryLetter.letter(product, url, to.get().lang(), letterBrand()),
				"checkout-recovery:" + sessionId);
		return true;
	}

	/** Продукты, по брошенной оплате которых пишем событие и письмо. */
	static final java.util.Set<String> ABANDONABLE = java.util.Set.of("send", "plus");

	/** Подписка изменена/удалена: статус, конец периода, интервал и
	 *  cancel_at_period_end сохраняются как есть. */
	private String subscriptionChanged(JsonNode sub, boolean deleted, Instant now) {
		String subId = text(sub.path("id"));
		if (subId == null) return "ignored";
		// Уже известная подписка — метаданные не проверяем.
		java.util.Optional<SendPlan.Subscription> known = store.byStripeSubscription(subId);
		String ws = known.map(SendPlan.Subscription::workspaceId).orElse(null);
		if (ws == null) {
			if (!ours(sub.path("metadata"))) {
				// Другой продукт: исход от его обработчика, иначе игнорируем.
				String done = other == null ? null : other.subscriptionChanged(sub, deleted, now);
				return done == null ? "ignored" : done;
			}
			ws = text(sub.path("metadata").path("workspace_id"));
			if (ws == null) return "ignored";
		}

		String status = text(sub.path("status"));
		// Deletion always forces canceled. A missing status on an update is treated as active.
		if (deleted || status == null) status = deleted ? "canceled" : "active";

		// current_period_end — с подписки, иначе с первого элемента.
		JsonNode item = sub.path("items").path("data").path(0);
		long end = sub.path("current_period_end").asLong(0);
		// If current_period_end is missing on the subscription, it is taken from the first item.
		if (end == 0) end = item.path("current_period_end").asLong(0);

		// Интервал — из цены первого элемента.
		String interval = text(item.path("price").path("recurring").path("interval"));
		SendPlan.Interval parsed = SendPlan.Interval.parse(interval);
		store.upsert(new SendPlan.Subscription(
				ws, "stripe", status,
				end == 0 ? known.map(SendPlan.Subscription::periodEnd).orElse(null) : Instant.ofEpochSecond(end),
				text(sub.path("customer")), subId, parsed == null ? null : parsed.code(),
				sub.has("cancel_at_period_end") ? sub.path("cancel_at_period_end").asBoolean() : null), now);
		log.info("[SendPlan] подписка Send {}: пространство {}, статус {}", subId, ws, status);
		return deleted ? "subscription_deleted" : "subscription_updated";
	}

	/** Предстоящее списание: письмо о продлении, если подписка не отменяется в конце периода. */
	private String invoiceUpcoming(JsonNode inv) {
		java.util.Optional<SendPlan.Subscription> sub =
				store.byStripeSubscription(invoiceSubscription(inv));
		// Only an explicit TRUE suppresses the renewal letter; null counts as renewing.
		if (sub.isEmpty() || Boolean.TRUE.equals(sub.get().cancelAtPeriodEnd())) return "ignored";
		String to = text(inv.path("customer_email"));
		if (to == null || mailer == null) return "ignored";

		long cents = inv.path("amount_due").asLong(0);
		String currency = text(inv.path("currency"));
		long at = inv.path("next_payment_attempt").asLong(0);
		if (at == 0) at = inv.path("period_end").asLong(0);
		// If both timestamps are missing, the date is an empty string and the key ends in ":0".
		String when = at == 0 ? ""
				: java.time.format.DateTimeFormatter.ISO_LOCAL_DATE
						.format(java.time.Instant.ofEpochSecond(at).atOffset(java.time.ZoneOffset.UTC));
		String amount = money(cents, currency);
		String ws = sub.get().workspaceId();
		String lang = RenewalLetter.lang(payerLang.apply(to));
		mailer.send(to,
				RenewalLetter.letter(amount, when, settingsUrl(ws), lang, letterBrand()),
				"send-plan-upcoming:" + text(inv.path("id")) + ":" + at);
		return "renewal_notice";
	}

	/** Оплаченный счёт: запись платежа и письмо об оплате. */
	private String invoicePaid(JsonNode inv, Instant now) {
		java.util.Optional<SendPlan.Subscription> sub =
				store.byStripeSubscription(invoiceSubscription(inv));
		if (sub.isEmpty()) return "ignored";

		long cents = inv.path("amount_paid").asLong(0);
		// Invoices with a zero amount record no payment and send no letter.
		if (payments != null && cents > 0)
			payments.paid(sub.get().workspaceId(),
					text(inv.path("id")), cents, text(inv.path("currency")), now);

		String to = text(inv.path("customer_email"));
		if (mailer != null && cents > 0 && to != null) {
			// Only the invoice that creates the subscription gets the first-payment wording.
			boolean first = "subscription_create".equals(text(inv.path("billing_reason")));
			String lang = PaidLetter.lang(payerLang.apply(to));
			mailer.send(to,
					PaidLetter.letter(first, money(cents, text(inv.path("currency"))),
							text(inv.path("hosted_invoice_url")), settingsUrl(sub.get().workspaceId()),
							lang, letterBrand()),
					"send-plan-paid:" + text(inv.path("id")));
		}
		return "invoice_paid";
	}

	/**
	 * Example: 1999 with "usd" gives "19.99 USD", and 5 gives "0.05". A null currency leaves a
	 * trailing space.
	 */
	private static String money(long cents, String currency) {
		return String.format(java.util.Locale.ROOT, "%d.%02d %s",
				cents / 100, cents % 100, currency == null ? "" : currency.toUpperCase(java.util.Locale.ROOT));
	}

	/** Язык плательщика по e-mail; по умолчанию неизвестен. */
	private java.util.function.Function<String, String> payerLang = to -> null;

	/** Шаблон ссылки на настройки; {workspaceId} заменяется на пространство. */
	private String settingsUrl = "";
	private SendLinkMail.Brand brand = SendLinkMail.Brand.DEFAULT;

	public void setPayerLang(java.util.function.Function<String, String> payerLang) {
		this.payerLang = payerLang == null ? to -> null : payerLang;
	}

	public void setBrand(SendLinkMail.Brand brand) {
		this.brand = brand == null ? SendLinkMail.Brand.DEFAULT : brand;
	}

	public void setSettingsUrl(String template) {
		this.settingsUrl = template == null ? "" : template;
	}

	/** Бренд письма с адресом приложения, взятым из ссылки на настройки. */
	private SendLinkMail.Brand letterBrand() {
		String app = "";
		try {
			// The placeholder is replaced first so the braces do not break URI parsing. Only the
			// scheme and authority are kept.
			java.net.URI u = java.net.URI.create(settingsUrl.replace("{workspaceId}", "x"));
			if (u.getScheme() != null && u.getRawAuthority() != null)
				app = u.getScheme() + "://" + u.getRawAuthority();
		} catch (IllegalArgumentException ignore) {
			// не распарсили — бренд без адреса приложения
		}
		return brand.withApp(app);
	}

	private String settingsUrl(String ws) { return settingsUrl.replace("{workspaceId}", ws); }

	private static String invoiceSubscription(JsonNode inv) {
		String s = text(inv.path("subscription"));
		if (s == null) s = text(inv.path("parent").path("subscription_details").path("subscription"));
		// Never returns null. Falls back to parent.subscription_details.subscription.
		return s == null ? "" : s;
	}

	/** Наше ли событие — по {@code metadata.product=send}. */
	private static boolean ours(JsonNode metadata) {
		return "send".equals(text(metadata.path("product")));
	}

	/** Данные события «оплачено»: пространство, продукт, источник, метки и сумма. */
	private static java.util.Map<String, Object> paidData(
			String workspaceId, String product, JsonNode session) {
		var data = new java.util.LinkedHashMap<String, Object>();
		if (workspaceId != null) data.put("workspace_id", workspaceId);
		data.put("product", product);
		String from = PriceMoment.clean(text(session.path("metadata").path("from")));
		data.put("place", from == null ? "other" : from);
		java.util.Optional<String> ft = FirstTouch.ads(
				text(session.path("metadata").path("first_touch")));
		// first_touch is written under both first_touch and from, because nothing earlier sets
		// from.
		ft.ifPresent(v -> { data.put("first_touch", v); data.putIfAbsent("from", v); });
		FirstTouch.ads(text(session.path("metadata").path("from_sender")))
				.ifPresent(v -> data.put("from_sender", v));
		FirstTouch.gclid(text(session.path("metadata").path("gclid")))
				.ifPresent(v -> data.put("gclid", v));
		if (text(session.path("recovered_from")) != null) data.put("recovered", "1");
		long cents = session.path("amount_total").asLong(0);
		String currency = text(session.path("currency"));
		// The amount is written only when it is positive and the currency is present. The currency
		// is lowercased.
		if (cents > 0 && currency != null) {
			data.put("amount_cents", String.valueOf(cents));
			data.put("currency", currency.toLowerCase(java.util.Locale.ROOT));
		}
		return data;
	}

	private void event(String event, java.util.Map<String, Object> data) {
		// Without an Events sink, recording is a no-op.
		if (events == null) return;
		try {
			events.record(event, data);
		} catch (RuntimeException e) {
			/* Ошибка записи события не прерывает обработку вебхука. */
			log.warn("[SendPlan] событие {} не записано: {}", event, e.getMessage());
		}
	}

	private static String text(JsonNode n) {
		// Missing, null and blank nodes all give null. Non-text values give their text form.
		return (n == null || n.isMissingNode() || n.isNull()
				|| n.asText("").isBlank()) ? null : n.asText("");
	}

	/** Отказ в обработке вебхука: HTTP-статус и код. */
	public static class Rejected extends RuntimeException {
		public final int status;
		public final String code;
		/**
		 * status is the HTTP status to answer with, and code is the short reason, also used as the
		 * message.
		 */
		public Rejected(int status, String code) { super(code); this.status = status; this.code = code; }
	}
}
