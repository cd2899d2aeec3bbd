package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxUnsubscribe;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxMessage;
import com.eldanix.mailbox.repository.MailboxMessageRepository;
import com.eldanix.model.EmailType;
import com.eldanix.service.EmailDeliveryQueueService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hc.client5.http.DnsResolver;
import org.apache.hc.client5.http.SystemDefaultDnsResolver;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Unsubscribes from the list a message came from, the way the message itself offers: an RFC 8058
 * one-click POST, else a mail to its {@code mailto} target sent from the account, else its web page,
 * which only the user can open.
 */
@Service
@Profile("server")
public class MailboxUnsubscribeService {

    /** ONE_CLICK and MAILTO are done here; LINK leaves {@code url} for the user to open. */
    public enum Method { ONE_CLICK, MAILTO, LINK }

    public record Result(Method method, boolean done, String url) {
    }

    private final MailboxMessageRepository messages;
    private final MailboxAccountService accounts;
    private final EmailDeliveryQueueService queue;
    private final CloseableHttpClient http;

    public MailboxUnsubscribeService(MailboxMessageRepository messages, MailboxAccountService accounts,
                                     EmailDeliveryQueueService queue,
                                     @Value("${mailbox.unsubscribe.allow-private-hosts:false}") boolean allowPrivateHosts) {
        this.messages = messages;
        this.accounts = accounts;
        this.queue = queue;
        Timeout timeout = Timeout.ofSeconds(10);
        this.http = HttpClients.custom()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setDnsResolver(safeDns(allowPrivateHosts)).build())
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout)
                        .setConnectionRequestTimeout(timeout).setResponseTimeout(timeout).build())
                .disableRedirectHandling()
                .disableCookieManagement()
                .disableAutomaticRetries()
                .build();
    }

    public Result unsubscribe(UUID userId, UUID messageId) {
        MailboxMessage message = messages.findByIdAndUserId(messageId, userId)
                .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_NOT_FOUND));
        MailboxUnsubscribe target = MailboxUnsubscribe.of(message.getListUnsubscribe(), message.getListUnsubscribePost());
        if (target == null) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
        }
        if (target.oneClick()) {
            HttpPost post = new HttpPost(target.http());
            post.setEntity(new StringEntity("List-Unsubscribe=One-Click", ContentType.APPLICATION_FORM_URLENCODED));
            try {
                int status = http.execute(post, response -> response.getCode());
                if (status >= 200 && status < 300) {
                    return new Result(Method.ONE_CLICK, true, null);
                }
            } catch (IOException failed) {
                // falls back to the other ways the message offers
            }
        }
        if (target.mailto() != null) {
            MailboxAccount account = accounts.requireConnected(userId, message.getAccountId());
            sendMail(account, message, target.mailto());
            return new Result(Method.MAILTO, true, null);
        }
        if (target.http() != null) {
            return new Result(Method.LINK, false, target.http());
        }
        throw new MailboxException(MailboxErrorCode.MAILBOX_SEND_REJECTED);
    }

    // mailto:list@example.org?subject=unsubscribe&body=... (RFC 6068)
    private void sendMail(MailboxAccount account, MailboxMessage message, String mailto) {
        String rest = mailto.substring("mailto:".length());
        int query = rest.indexOf('?');
        String to = decode(query < 0 ? rest : rest.substring(0, query));
        Map<String, String> fields = new LinkedHashMap<>();
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(decode(pair.substring(0, eq)).toLowerCase(java.util.Locale.ROOT), decode(pair.substring(eq + 1)));
                }
            }
        }
        if (to.isBlank() || !to.contains("@")) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_RECIPIENT_INVALID);
        }
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("subject", fields.getOrDefault("subject", "unsubscribe"));
        payload.put("body", fields.getOrDefault("body", "unsubscribe"));
        payload.put("to", to);
        queue.enqueue(EmailType.MAILBOX, null, to, payload, "mailbox-unsubscribe:" + message.getId(), List.of(),
                account.getId());
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8).trim();
    }

    /**
     * A resolver that refuses names resolving to loopback, private, link-local or otherwise
     * internal addresses, so a link in a letter cannot reach this server's own network.
     */
    public static DnsResolver safeDns(boolean allowPrivateHosts) {
        return new DnsResolver() {
            @Override
            public InetAddress[] resolve(String host) throws UnknownHostException {
                InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
                if (!allowPrivateHosts) {
                    for (InetAddress address : addresses) {
                        if (internal(address)) {
                            throw new UnknownHostException("internal address refused: " + host);
                        }
                    }
                }
                return addresses;
            }

            @Override
            public String resolveCanonicalHostname(String host) throws UnknownHostException {
                return SystemDefaultDnsResolver.INSTANCE.resolveCanonicalHostname(host);
            }
        };
    }

    static boolean internal(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return true;
        }
        byte[] raw = address.getAddress();
        if (raw.length == 4) {
            int first = raw[0] & 0xFF;
            int second = raw[1] & 0xFF;
            // 100.64/10 carrier-grade NAT, 0/8 "this network"
            return first == 0 || (first == 100 && second >= 64 && second < 128);
        }
        // fc00::/7 unique local
        return (raw[0] & 0xFE) == 0xFC;
    }
}
