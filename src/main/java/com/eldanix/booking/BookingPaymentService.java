package com.eldanix.booking;

import com.eldanix.config.ExternalConfig;
import com.eldanix.payments.PaymentsProperties;
import com.eldanix.payments.mayak.MayakClient;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Оплата самой записи через платёжного провайдера. Решает, нужна ли услуге онлайн-оплата,
 * выставляет счёт и отдаёт клиенту ссылку.
 *
 * Главное правило: ЗАПИСЬ ДОМИНИРУЕТ. Сбой платежа НИКОГДА не отменяет слот —
 * оплата лишь помечается сбоем.
 *
 * Когда платежи на узле отключены (выключены в настройках или нет клиента провайдера),
 * счёт не выставляется и статус оплаты не трогаем.
 */
@Service
@Profile("server")
public class BookingPaymentService {

    private static final Logger log = LoggerFactory.getLogger(BookingPaymentService.class);

    /** Режим оплаты услуги — хранится строкой. */
    public static final String PREPAY = "PREPAY";
    public static final String ON_SITE = "ON_SITE";

    private static final String AWAITING = "AWAITING";
    private static final String FAILED = "FAILED";

    private final AppointmentRepository appointments;
    private final ServiceOfferingRepository offerings;
    private final CustomerRepository customers;
    private final PaymentsProperties properties;
    private final ExternalConfig externalConfig;
    private final MayakClient provider;

    public BookingPaymentService(AppointmentRepository appointments,
                                 ServiceOfferingRepository offerings,
                                 CustomerRepository customers,
                                 PaymentsProperties properties,
                                 ExternalConfig externalConfig,
                                 @Autowired(required = false) MayakClient provider) {
        this.appointments = appointments;
        this.offerings = offerings;
        this.customers = customers;
        this.properties = properties;
        this.externalConfig = externalConfig;
        // This may be null when no MayakClient bean exists; requestPayment checks for that before
        // any provider call.
        this.provider = provider;
    }

    /** Услуга требует предоплаты? (по умолчанию — нет, если поле пустое). */
    public boolean prepays(ServiceOffering offering) {
        // A null offering, or a blank or missing mode (normalised to NONE), never counts as
        // prepay, so only an explicit PREPAY in any letter case turns online payment on.
        return offering != null && PREPAY.equalsIgnoreCase(mode(offering));
    }

    private String mode(ServiceOffering offering) {
        String raw = offering.getPaymentMode();
        // Locale.ROOT keeps upper-casing independent of the server locale, so a stored "prepay"
        // always matches PREPAY.
        return raw == null || raw.isBlank() ? "NONE" : raw.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Выставляет онлайн-счёт на запись и возвращает адрес страницы оплаты — или пусто, если
     * платить нельзя/платёжка выключена/запрос упал. Счёт выставляется в своей транзакции;
     * здесь всё ловится, чтобы падение не задело слот.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<String> requestPayment(UUID appointmentId, String baseUrl) {
        Appointment appointment = appointments.findById(appointmentId).orElse(null);
        if (appointment == null) return Optional.empty();
        ServiceOffering offering = offerings.findById(appointment.getOfferingId()).orElse(null);
        if (offering == null) return Optional.empty();

        // Payment status is left untouched here and in the two early returns below; only the
        // provider call can set AWAITING or FAILED.
        if (!properties.enabled() || provider == null) {
            // Платёжки на узле нет — оплату отмечают руками.
            log.info("Платёжка на узле не подключена — оплату отмечают руками. appointmentId={}",
                    appointmentId);
            return Optional.empty();
        }
        if (offering.getPaymentProductId() == null || offering.getPaymentTariffId() == null) {
            // Услуга не сопоставлена с каталогом платёжки — провайдеру нечего «продать».
            log.warn("🔴 Услуга требует оплату, но не сопоставлена с каталогом платёжки — ссылки не будет. "
                    + "offeringId={} режим={}", offering.getId(), mode(offering));
            return Optional.empty();
        }
        Customer customer = appointment.getCustomerId() == null
                ? null : customers.findById(appointment.getCustomerId()).orElse(null);
        String email = customer == null ? null : customer.getEmail();
        // After this check customer is non-null, so the customer.getPhone() and getName() calls
        // below cannot hit a null customer.
        if (email == null || !email.contains("@")) {
            log.info("Оплата по ссылке невозможна: у клиента нет почты. appointmentId={}", appointmentId);
            return Optional.empty();
        }

        try {
            // The fingerprint comes from the appointment id, so the login and the order for one
            // appointment share the same value.
            String fp = MayakClient.fingerprintOf(appointment.getId());
            String token = provider.login(fp);
            MayakClient.Created created = provider.createOrder(token, fp, new MayakClient.OrderRequest(
                    offering.getPaymentProductId(),
                    offering.getPaymentTariffId(),
                    returnUrl(appointment, true, baseUrl),
                    returnUrl(appointment, false, baseUrl),
                    email,
                    customer.getPhone(),
                    customer.getName()));
            // AWAITING and the order data are saved only after createOrder returns, so a failed
            // call never leaves a half-filled order.
            appointment.setPaymentOrderId(created.orderId());
            appointment.setPaymentUrl(created.paymentUrl());
            appointment.setPaymentStatus(AWAITING);
            appointment.setUpdatedAt(new Date());
            appointments.save(appointment);
            // The result can be empty even when the status is now AWAITING, if the provider
            // returned no payment URL.
            return Optional.ofNullable(created.paymentUrl());
        } catch (Exception e) {
            // Сбой платежа НЕ отменяет запись: только помечаем сбой оплаты.
            log.warn("Счёт по записи не выставлен, запись цела. appointmentId={} причина={}",
                    appointmentId, e.getClass().getSimpleName());
            // Every exception is caught, so this separate transaction commits FAILED and the
            // caller's transaction and the slot stay untouched.
            appointment.setPaymentStatus(FAILED);
            appointment.setUpdatedAt(new Date());
            appointments.save(appointment);
            return Optional.empty();
        }
    }

    /** Куда провайдер вернёт клиента: страница управления записью с отметкой paid=1 или paid=0. */
    private String returnUrl(Appointment appointment, boolean success, String requestBase) {
        // Базовый адрес — из запроса; запасной — внешний адрес узла из настроек.
        String base = (requestBase != null && !requestBase.isBlank())
                ? requestBase : externalConfig.getResolvedFrontendApiBaseUrl();
        // With manage token "abc" and success, this gives "/booking/abc?paid=1"; a failure gives
        // "?paid=0".
        String path = "/booking/" + appointment.getManageToken() + (success ? "?paid=1" : "?paid=0");
        if (base == null || base.isBlank()) {
            // Внешний адрес узла неизвестен — отдаём относительный путь и предупреждаем в журнале.
            log.warn("У узла не задан внешний адрес — платёжка получит относительный путь возврата");
            return path;
        }
        // Only one trailing slash is removed, so a base ending in "/app/" joins as
        // "/app/booking/abc?paid=1" without a double slash.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path;
    }
}
