package com.eldanix.payments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Настройки оплаты подписок ({@code payments.*}): включена ли продажа, провайдер и параметры
 * платёжки Маяк ({@code payments.mayak.*}). Ключи {@code product}/{@code tariff} — имена
 * {@link com.eldanix.model.PlanType}. По умолчанию оплата выключена.
 */
@Component
@ConfigurationProperties(prefix = "payments")
public class PaymentsProperties {

    private boolean enabled = false;
    private String provider = "mayak";
    private Mayak mayak = new Mayak();

    /** Оплата включена и провайдер задан. */
    public boolean enabled() {
        return enabled && provider != null && !provider.isBlank();
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }
    public Mayak getMayak() { return mayak; }
    public void setMayak(Mayak mayak) { this.mayak = mayak == null ? new Mayak() : mayak; }

    /** Платёжка Маяк: адрес API, учётная запись узла, продукты/тарифы планов и штучный товар пополнения. */
    public static class Mayak {

        private String baseUrl = "";
        private String login = "";
        private String password = "";
        /** План → код продукта Маяка. */
        private Map<String, String> product = new LinkedHashMap<>();
        /** План → id тарифа продукта. */
        private Map<String, String> tariff = new LinkedHashMap<>();
        /** Телефон для заказа, если покупатель его не указал. */
        private String fallbackPhone;
        /** Продукт и тариф пополнения баланса вычислений. */
        private String topupProduct;
        private String topupTariff;
        /** Курс ₽ за 1 USD для пересчёта суммы пополнения; 0 — не задан. */
        private double rubPerUsd = 0;

        public boolean topupProductConfigured() {
            return topupProduct != null && !topupProduct.isBlank()
                    && topupTariff != null && !topupTariff.isBlank();
        }

        public String getBaseUrl() { return baseUrl; }
        public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl == null ? "" : baseUrl; }
        public String getLogin() { return login; }
        public void setLogin(String login) { this.login = login == null ? "" : login; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password == null ? "" : password; }
        public Map<String, String> getProduct() { return product; }
        public void setProduct(Map<String, String> product) { this.product = product == null ? new LinkedHashMap<>() : product; }
        public Map<String, String> getTariff() { return tariff; }
        public void setTariff(Map<String, String> tariff) { this.tariff = tariff == null ? new LinkedHashMap<>() : tariff; }
        public String getFallbackPhone() { return fallbackPhone; }
        public void setFallbackPhone(String fallbackPhone) { this.fallbackPhone = fallbackPhone; }
        public String getTopupProduct() { return topupProduct; }
        public void setTopupProduct(String topupProduct) { this.topupProduct = topupProduct; }
        public String getTopupTariff() { return topupTariff; }
        public void setTopupTariff(String topupTariff) { this.topupTariff = topupTariff; }
        public double getRubPerUsd() { return rubPerUsd; }
        public void setRubPerUsd(double rubPerUsd) { this.rubPerUsd = rubPerUsd; }
    }
}
