package com.eldanix.booking.sms;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Настройки SMS-шлюза ({@code booking.sms.*}): провайдер {@code smsru} или {@code smsc},
 * логин, пароль (для sms.ru — api_id) и имя отправителя. По умолчанию выключено.
 */
@Component
@Profile("server")
@ConfigurationProperties(prefix = "booking.sms")
public class SmsProperties {

    private boolean enabled = false;
    private String provider = "smsc";
    private String login = "";
    private String password = "";
    private String sender = "";
    /** Gateway base URL ({@code booking.sms.base-url}); blank means the provider's own host. */
    private String baseUrl = "";

    public boolean enabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider == null ? "" : provider; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login == null ? "" : login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password == null ? "" : password; }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender == null ? "" : sender; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl == null ? "" : baseUrl.trim().replaceAll("/+$", ""); }
}
