/*
 * Collects parked envelopes for this node from helper hosts. pullDue takes the node's ACTIVE
 * bindings and resolves each one to its host's first http(s) address. It deduplicates those
 * addresses in binding order, then pullFrom sends one signed request per address. requestPull
 * builds a body with the signed node card, the node id, a millisecond timestamp and a signature
 * over canonical bytes. Each returned item goes to inject, which parses its sealedEnvelope JSON
 * and passes the fields to the inbound service. A failed request or rejected envelope is logged
 * and counted as zero, so the rest still proceed.
 */
package com.eldanix.network.transfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.helper.HelperHost;
import com.eldanix.network.helper.HelperHostRepository;
import com.eldanix.network.helper.MailboxBinding;
import com.eldanix.network.helper.MailboxBindingRepository;
import com.eldanix.network.helper.MailboxSigner;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Клиент mailbox-pull. Узел идёт на {@code POST /v1/network/mailbox/pull} к хостам,
 * к которым он привязан ({@code MailboxBinding ACTIVE}), подписывает запрос ключом
 * узла и передаёт отданные запаркованные конверты в {@link TransferInboundService} —
 * тот же inbound, что и для проталкиваемой почты.
 */
@Service
public class MailboxPullService {

    private static final Logger log = LoggerFactory.getLogger(MailboxPullService.class);

    private final MailboxBindingRepository bindings;
    private final HelperHostRepository hosts;
    private final NodeIdentityService identity;
    private final MailboxSigner signer;
    private final TransferInboundService inbound;
    private final ObjectMapper json;
    /**
     * Shared by all requests; the default one has 10 s connect and 30 s read timeouts.
     */
    private final RestTemplate client;

    /**
     * Field-injected after construction; when false, pullDue returns 0 before any lookup.
     */
    @Value("${network.mailbox.pull.enabled:true}")
    private boolean enabled;

    @Autowired
    public MailboxPullService(MailboxBindingRepository bindings,
                              HelperHostRepository hosts,
                              NodeIdentityService identity,
                              MailboxSigner signer,
                              TransferInboundService inbound,
                              ObjectMapper json) {
        this(bindings, hosts, identity, signer, inbound, json, defaultClient());
    }

    /** Конструктор с внешним HTTP-клиентом. */
    MailboxPullService(MailboxBindingRepository bindings,
                       HelperHostRepository hosts,
                       NodeIdentityService identity,
                       MailboxSigner signer,
                       TransferInboundService inbound,
                       ObjectMapper json,
                       RestTemplate client) {
        this.bindings = bindings;
        this.hosts = hosts;
        this.identity = identity;
        this.signer = signer;
        this.inbound = inbound;
        this.json = json;
        this.client = client;
    }

    private static RestTemplate defaultClient() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(Duration.ofSeconds(10));
        factory.setReadTimeout(Duration.ofSeconds(30));
        return new RestTemplate(factory);
    }

    /** Опрашивает хосты ACTIVE-привязок, адреса хостов дедупятся. Возвращает число принятых конвертов. */
    public int pullDue() {
        if (!enabled) return 0;
        String me = identity.nodeId();
        // Two bindings whose hosts share the same first address produce one request, and hosts are
        // polled in binding order.
        Set<String> hostEndpoints = new LinkedHashSet<>();
        for (MailboxBinding mb : bindings.findByNodeIdAndStatus(me,
                MailboxBinding.Status.ACTIVE.name())) {
            // Bindings with no host id, or whose host row no longer exists, are skipped without
            // logging.
            if (mb.getHelperHostId() == null) continue;
            HelperHost host = hosts.findById(mb.getHelperHostId()).orElse(null);
            if (host == null) continue;
            String base = firstAddress(host.getEndpointHints());
            if (base != null) hostEndpoints.add(base);
        }
        int accepted = 0;
        // Hosts are polled one after another, so a slow host delays the later ones by up to the
        // read timeout.
        for (String base : hostEndpoints) accepted += pullFrom(base, me);
        return accepted;
    }

    /** Забирает конверты с одного хоста; сбой запроса даёт 0. */
    private int pullFrom(String base, String me) {
        List<Map<String, Object>> envelopes;
        // By default RestTemplate throws runtime exceptions for connection errors and 4xx/5xx
        // statuses, so any such failure makes this host count as 0.
        try {
            envelopes = requestPull(base, me);
        } catch (RuntimeException e) {
            log.warn("network: mailbox pull from {} failed: {}", base, e.toString());
            return 0;
        }
        int accepted = 0;
        for (Map<String, Object> env : envelopes) {
            if (inject(env)) accepted++;
        }
        if (accepted > 0) {
            log.info("network: pulled {} envelope(s) from mailbox {}", accepted, base);
        }
        return accepted;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> requestPull(String base, String me) {
        NodeIdentityService.SignedNodeCard signed = identity.signedCard();
        // The signed Instant is parsed back from the very string put in the body, so the signature
        // covers exactly what is sent, at millisecond precision.
        String pulledAt = Instant.now()
                .truncatedTo(ChronoUnit.MILLIS).toString();
        // Подпись над canonical-байтами nodeId и pulledAt.
        String signature = identity.signCanonical(signer.canonicalBytes(me, Instant.parse(pulledAt)));

        // LinkedHashMap keeps the keys in insertion order when serialized.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("nodeCard", signed.card().toMap());
        body.put("cardSignature", signed.signature());
        body.put("nodeId", me);
        body.put("pulledAt", pulledAt);
        body.put("signature", signature);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Returns null when the response has no body, which is handled next.
        Map<String, Object> response = client.postForObject(
                base + "/v1/network/mailbox/pull",
                new HttpEntity<>(body, headers), Map.class);
        if (response == null) return List.of();
        Object raw = response.get("envelopes");
        // A missing or non-list "envelopes" value gives an empty list, and items that are not maps
        // are dropped.
        if (raw instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
            return out;
        }
        return List.of();
    }

    /**
     * Передаёт один запаркованный конверт ({@code sealedEnvelope} — JSON wire-body)
     * в {@link TransferInboundService}. Возвращает {@code true}, если конверт принят.
     */
    @SuppressWarnings("unchecked")
    boolean inject(Map<String, Object> pulled) {
        Object sealed = pulled == null ? null : pulled.get("sealedEnvelope");
        // Null, non-string or blank sealedEnvelope values are rejected without logging.
        if (!(sealed instanceof String blob) || blob.isBlank()) return false;
        Map<String, Object> wire;
        try {
            wire = json.readValue(blob, Map.class);
        } catch (Exception e) {
            // нечитаемый blob пропускаем
            log.warn("network: parked envelope is not readable json, skipping: {}", e.toString());
            return false;
        }
        try {
            // Missing fields are passed as null; for example, a numeric receiveCode of 42 arrives
            // as the string "42" through str.
            inbound.receiveInbound(
                    asMap(wire.get("envelope")),
                    str(wire.get("envelopeSignature")),
                    str(wire.get("sealedPayload")),
                    asMap(wire.get("senderNodeCard")),
                    str(wire.get("senderCardSignature")),
                    asMap(wire.get("file")),
                    str(wire.get("receiveCode")));
            // Accepted means receiveInbound returned without throwing.
            return true;
        } catch (RuntimeException e) {
            // отбитый конверт не должен валить весь pull — остальные конверты обрабатываются
            log.warn("network: pulled envelope rejected on inbound, skipping: {}", e.toString());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // Any value that is not a map, including null, becomes null.
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String firstAddress(String hints) {
        if (hints == null || hints.isBlank()) return null;
        // A leading separator yields an empty first token, which stripSlash turns into null and
        // the loop skips.
        for (String part : hints.split("[,\\s]+")) {
            String addr = stripSlash(part);
            if (addr != null && (addr.startsWith("http://") || addr.startsWith("https://"))) {
                return addr;
            }
        }
        return null;
    }

    private static String stripSlash(String url) {
        if (url == null) return null;
        String t = url.trim();
        // A token made only of slashes becomes empty after stripping; it is returned as is and
        // then fails the scheme check.
        if (t.isEmpty()) return null;
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }
}
