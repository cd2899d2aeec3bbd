/*
 * Checks an account's SMTP settings by opening, then closing, one transport connection with the
 * given credential; the bean exists only under the server profile. A MessagingException is
 * rethrown as MailboxException, with its cause taken from MailboxFailureCause.of.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAuthType;
import com.eldanix.mailbox.model.MailboxTlsMode;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;

import java.util.Properties;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("server")
public class MailboxSmtpProbe {

    public void test(MailboxAccount account, String credential) {
        // TLS mode uses smtps, which is encrypted from the start, while STARTTLS uses smtp and
        // requires the upgrade.
        boolean smtps = account.getSmtpTlsMode() == MailboxTlsMode.TLS;
        String protocol = smtps ? "smtps" : "smtp";
        Properties properties = new Properties();
        properties.setProperty("mail." + protocol + ".connectiontimeout", "15000");
        properties.setProperty("mail." + protocol + ".timeout", "30000");
        properties.setProperty("mail." + protocol + ".ssl.checkserveridentity", "true");
        // This runs after checkserveridentity is set to true, so it can switch that check off for
        // a listed local host.
        MailboxSslTrust.apply(properties, protocol, account.getSmtpHost());
        if (account.getSmtpTlsMode() == MailboxTlsMode.STARTTLS) {
            properties.setProperty("mail.smtp.starttls.enable", "true");
            properties.setProperty("mail.smtp.starttls.required", "true");
        }
        // With BEARER_TOKEN the credential is sent as a token through XOAUTH2 instead of as a
        // password.
        if (account.getAuthType() == MailboxAuthType.BEARER_TOKEN) {
            properties.setProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        }
        try (Transport transport = Session.getInstance(properties).getTransport(protocol)) {
            transport.connect(account.getSmtpHost(), account.getSmtpPort(),
                    account.getUsername(), credential);
        } catch (MessagingException exception) {
            throw new MailboxException(MailboxFailureCause.of(exception), exception);
        }
    }
}
