/*
 * Keeps a registry of helper hosts and records each node's consent to use a host. From these it
 * builds the mailbox hop that reaches an offline recipient. Host and consent rows are written
 * through the repositories inside transactions, and a blank node id is replaced by the local
 * node's identity. mailboxHopFor reads three stores in turn: the recipient's active mailbox
 * bindings, then each binding's host, then the consent row for that node and host. resolveRoute
 * wraps that result in a route report. The enabled flag is read only by mailboxHopFor, so the
 * registry and consent methods work whether or not it is set.
 */
package com.eldanix.network.helper;

import com.eldanix.network.NodeIdentityService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Менеджер helper-хостов: реестр хостов, согласия узлов на пользование
 * хостом и сборка mailbox-хопа маршрута по ключу получателя.
 */
@Service
public class HelperHostService {

    private static final Logger log = LoggerFactory.getLogger(HelperHostService.class);

    private final HelperHostRepository              hosts;
    private final NodeHelperBindingRepository       bindings;
    private final MailboxBindingRepository          mailboxBindings;
    private final NodeIdentityService               identity;

    /**
     * Defaults to true. When false, mailboxHopFor returns empty, so resolveRoute reports NONE for
     * any recipient that is not online.
     */
    @Value("${network.helper.enabled:true}")
    private boolean enabled;

    public HelperHostService(HelperHostRepository hosts,
                              NodeHelperBindingRepository bindings,
                              MailboxBindingRepository mailboxBindings,
                              NodeIdentityService identity) {
        this.hosts           = hosts;
        this.bindings        = bindings;
        this.mailboxBindings = mailboxBindings;
        this.identity        = identity;
    }

    // ---- helper-хосты ----

    public List<HelperHost> listHosts() {
        return hosts.findAllByOrderByCreatedAtDesc();
    }

    public HelperHost host(UUID helperHostId) {
        // A missing id becomes a not-found HelperException. updateHost, deleteHost and approve
        // call this first, so an unknown id fails before anything is written.
        return hosts.findById(helperHostId).orElseThrow(
                () -> HelperException.notFound("такого helper-хоста здесь нет"));
    }

    /**
     * Создаёт helper-хост. Тип хоста обязателен; уровень доверия по
     * умолчанию UNKNOWN, статус — ACTIVE.
     */
    @Transactional
    public HelperHost createHost(HostForm form) {
        // A null from parse covers both a missing and an unrecognised kind, and either one rejects
        // the whole create.
        HelperHost.HostKind kind = HelperHost.HostKind.parse(form.hostKind());
        if (kind == null) {
            throw HelperException.invalid("не указан или неизвестен hostKind");
        }
        // One Date is used for both createdAt and updatedAt, so a new row starts with the two
        // equal.
        Date now = new Date();
        // Text fields go through trim, so blank values are stored as null and long ones are cut to
        // 255 or 512 characters. endpointHints is stored as given. Trust level and status are
        // parsed with UNKNOWN and ACTIVE as the fallbacks.
        HelperHost host = HelperHost.builder()
                .helperHostId(UUID.randomUUID())
                .nodeId(blankToNode(form.nodeId()))
                .hostKind(kind.name())
                .capabilities(trim(form.capabilities(), 255))
                .endpointHints(form.endpointHints())
                .trustLevel(HelperHost.TrustLevel.parse(form.trustLevel(), HelperHost.TrustLevel.UNKNOWN).name())
                .allowedContentTypes(trim(form.allowedContentTypes(), 512))
                .allowedClassifications(trim(form.allowedClassifications(), 512))
                .retentionPolicy(trim(form.retentionPolicy(), 255))
                .priority(form.priority())
                .status(HelperHost.Status.parse(form.status(), HelperHost.Status.ACTIVE).name())
                .createdAt(now)
                .updatedAt(now)
                .build();
        return hosts.save(host);
    }

    @Transactional
    public HelperHost updateHost(UUID helperHostId, HostForm form) {
        HelperHost host = host(helperHostId);
        // This is a partial update: a null form field leaves the stored value alone. A non-null
        // but unrecognised kind is rejected rather than ignored.
        if (form.hostKind() != null) {
            HelperHost.HostKind kind = HelperHost.HostKind.parse(form.hostKind());
            if (kind == null) {
                throw HelperException.invalid("неизвестен hostKind");
            }
            host.setHostKind(kind.name());
        }
        // A blank (not null) nodeId moves the host to the local node, because blankToNode fills in
        // the identity.
        if (form.nodeId() != null)               host.setNodeId(blankToNode(form.nodeId()));
        // A blank string here clears the field, since trim returns null for it. For example,
        // capabilities "   " stores null.
        if (form.capabilities() != null)         host.setCapabilities(trim(form.capabilities(), 255));
        if (form.endpointHints() != null)        host.setEndpointHints(form.endpointHints());
        if (form.trustLevel() != null)           host.setTrustLevel(HelperHost.TrustLevel
                .parse(form.trustLevel(), HelperHost.TrustLevel.UNKNOWN).name());
        if (form.allowedContentTypes() != null)  host.setAllowedContentTypes(trim(form.allowedContentTypes(), 512));
        if (form.allowedClassifications() != null) host.setAllowedClassifications(trim(form.allowedClassifications(), 512));
        if (form.retentionPolicy() != null)      host.setRetentionPolicy(trim(form.retentionPolicy(), 255));
        if (form.priority() != null)             host.setPriority(form.priority());
        if (form.status() != null)               host.setStatus(HelperHost.Status.parse(form.status(), HelperHost.Status.ACTIVE).name());
        // updatedAt is bumped even if every form field was null.
        host.setUpdatedAt(new Date());
        return hosts.save(host);
    }

    @Transactional
    public void deleteHost(UUID helperHostId) {
        HelperHost host = host(helperHostId);
        hosts.delete(host);
    }

    // ---- согласие узла на пользование хостом ----

    public List<NodeHelperBinding> listBindings() {
        return bindings.findAllByOrderByCreatedAtDesc();
    }

    @Transactional
    public NodeHelperBinding approve(String nodeId, UUID helperHostId, String status, String approvedBy) {
        // The looked-up host is discarded; the call only makes an unknown host fail as not-found
        // before a consent row is written.
        host(helperHostId); // хост обязан существовать
        String node = blankToNode(nodeId);
        // The status is parsed with APPROVED as the fallback. Passing another recognised status,
        // for example one that revokes, changes the same row.
        NodeHelperBinding.Status wanted = NodeHelperBinding.Status.parse(status, NodeHelperBinding.Status.APPROVED);
        Date now = new Date();
        // This is an upsert keyed by node and host. An existing row keeps its id and createdAt,
        // and only status, approvedBy and updatedAt are overwritten, so repeated approvals never
        // create duplicates.
        NodeHelperBinding row = bindings.findByNodeIdAndHelperHostId(node, helperHostId)
                .orElse(NodeHelperBinding.builder()
                        .id(UUID.randomUUID())
                        .nodeId(node)
                        .helperHostId(helperHostId)
                        .createdAt(now)
                        .build());
        row.setStatus(wanted.name());
        row.setApprovedBy(approvedBy);
        row.setUpdatedAt(now);
        return bindings.save(row);
    }

    @Transactional
    public void deleteBinding(UUID id) {
        NodeHelperBinding row = bindings.findById(id).orElseThrow(
                () -> HelperException.notFound("такой привязки нет"));
        bindings.delete(row);
    }

    // ---- mailbox-привязка узла + сборка mailbox-хопа маршрута ----

    /**
     * Находит mailbox-хоп для офлайн-получателя: активная mailbox-привязка
     * на узле-получателе + её хост (тип mailbox, active) + подтверждённое
     * согласие узла на этот хост. При выключенных helper-ах — пусто.
     */
    @Transactional(readOnly = true)
    public Optional<MailboxHop> mailboxHopFor(String recipientNodeId) {
        // Helpers being disabled and a missing recipient id both give empty before any repository
        // is read.
        if (!enabled || recipientNodeId == null || recipientNodeId.isBlank()) {
            return Optional.empty();
        }
        // The first binding, in the order the repository returns them, that passes every check
        // wins. Later bindings are not looked at.
        for (MailboxBinding mb : mailboxBindings.findByNodeIdAndStatus(recipientNodeId,
                MailboxBinding.Status.ACTIVE.name())) {
            if (mb.getHelperHostId() == null) continue;
            HelperHost host = hosts.findById(mb.getHelperHostId()).orElse(null);
            // The host must exist, be of kind MAILBOX, and have a status that parses to ACTIVE.
            // DISABLED is the fallback, so an unreadable status excludes the host.
            if (host == null
                    || HelperHost.HostKind.parse(host.getHostKind()) != HelperHost.HostKind.MAILBOX
                    || HelperHost.Status.parse(host.getStatus(), HelperHost.Status.DISABLED)
                    != HelperHost.Status.ACTIVE) {
                continue;
            }
            // A missing consent row counts as not approved. Only a status string exactly equal to
            // APPROVED passes.
            boolean approved = bindings.findByNodeIdAndHelperHostId(recipientNodeId, host.getHelperHostId())
                    .map(b -> NodeHelperBinding.Status.APPROVED.name().equals(b.getStatus()))
                    .orElse(false);
            if (!approved) {
                continue;
            }
            return Optional.of(new MailboxHop(recipientNodeId, host.getHelperHostId(),
                    mb.getBindingId(), mb.getMailboxAddress(), host.getEndpointHints()));
        }
        return Optional.empty();
    }

    /**
     * Предварительный отчёт о маршруте до получателя: {@code DIRECT}, если
     * он онлайн, иначе mailbox-хоп, иначе {@code NONE} с причиной.
     */
    @Transactional(readOnly = true)
    public Map<String, Object> resolveRoute(String recipientNodeId, boolean onlineDirect) {
        // LinkedHashMap keeps the keys in insertion order, so the report's fields come out in this
        // order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("recipientNodeId", recipientNodeId);
        out.put("onlineDirect", onlineDirect);
        // An online recipient short-circuits: no mailbox lookup is made, and the enabled flag
        // plays no part.
        if (onlineDirect) {
            out.put("terminal", "DIRECT");
            out.put("hops", List.of("DIRECT"));
            return out;
        }
        Optional<MailboxHop> hop = mailboxHopFor(recipientNodeId);
        if (hop.isPresent()) {
            out.put("terminal", "MAILBOX");
            out.put("hops", List.of("MAILBOX"));
            out.put("mailbox", hop.get().toMap());
        } else {
            // NONE is also the result when helpers are disabled or the recipient id is blank,
            // because mailboxHopFor returns empty in those cases too.
            out.put("terminal", "NONE");
            out.put("hops", List.of());
            out.put("reason", "у получателя нет ни онлайн-пути, ни утверждённого mailbox-хелпера");
        }
        return out;
    }

    // ---- вспомогательное ----

    private String blankToNode(String nodeId) {
        // A failure to read the node identity is passed on to the caller, so nothing is stored
        // or queried for it.
        if (nodeId == null || nodeId.isBlank()) {
            return identity.nodeId();
        }
        return nodeId.trim();
    }

    /**
     * Null and all-blank input give null, and anything longer than max is cut. For example, "
     * abcd  " with max 3 becomes "abc".
     */
    private static String trim(String s, int max) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        return t.length() <= max ? t : t.substring(0, max);
    }

    /** Поля для создания/частичного обновления реестра хостов. */
    public record HostForm(String nodeId, String hostKind, String capabilities, String endpointHints,
                            String trustLevel, String allowedContentTypes, String allowedClassifications,
                            String retentionPolicy, Integer priority, String status) {}

    /** Mailbox-хоп маршрута. */
    public record MailboxHop(String recipientNodeId, UUID helperHostId, UUID mailboxBindingId,
                              String mailboxAddress, String endpointHints) {
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("recipientNodeId", recipientNodeId);
            // LinkedHashMap accepts null values, so a missing id appears as an explicit null
            // entry; a map built with Map.of would reject null values. UUIDs are rendered as
            // strings.
            m.put("helperHostId", helperHostId == null ? null : helperHostId.toString());
            m.put("mailboxBindingId", mailboxBindingId == null ? null : mailboxBindingId.toString());
            m.put("mailboxAddress", mailboxAddress);
            m.put("endpointHints", endpointHints);
            return m;
        }
    }
}
