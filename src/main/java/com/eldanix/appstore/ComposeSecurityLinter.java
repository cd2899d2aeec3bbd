/*
 * Parses a compose document as YAML and reports service settings that weaken container isolation,
 * returning findings instead of throwing. lint reads the text into a tree and passes each entry
 * under services to checkService, which appends to one shared list; fatal and warn label each
 * entry with a service.field path. Bind-mount sources go through climbsAboveBase and
 * normalizeAbsolutePath before being matched against the host path list. hasFatal then tells a
 * caller whether any blocking finding exists.
 */
package com.eldanix.appstore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Validator for app compose files.
 * Catches dangerous patterns that bypass container isolation.
 */
@Component
public class ComposeSecurityLinter {

    /**
     * Entries are compared after lowercasing and stripping a cap_ prefix, so they carry neither;
     * CAP_SYS_ADMIN in the file matches sys_admin.
     */
    private static final Set<String> DANGEROUS_CAPS = Set.of(
            "all", "sys_admin", "sys_module", "sys_ptrace", "sys_rawio",
            "dac_read_search", "dac_override", "net_admin", "net_raw",
            "linux_immutable", "bpf", "sys_boot"
    );

    /**
     * A path is forbidden if it equals an entry or lies beneath it; the root entry matches only
     * the bare root, since no normalized path starts with a double slash.
     */
    private static final List<String> FORBIDDEN_HOST_PATHS = List.of(
            "/", "/etc", "/proc", "/sys", "/run", "/var/run", "/var/lib",
            "/root", "/home", "/boot", "/dev", "/lib", "/usr", "/bin", "/sbin"
    );

    private final ObjectMapper yaml = new ObjectMapper(new YAMLFactory());

    public record Finding(String severity, String path, String message) {}

    /**
     * A parse failure yields a single error finding and stops; a document without a services
     * mapping yields an empty list, so an empty result does not prove the file is valid compose.
     */
    public List<Finding> lint(String yamlText) {
        List<Finding> findings = new ArrayList<>();
        JsonNode root;
        try {
            root = yaml.readTree(yamlText);
        } catch (IOException e) {
            findings.add(new Finding("error", "yaml", "unparsable yaml: " + e.getMessage()));
            return findings;
        }

        JsonNode services = root.path("services");
        if (!services.isObject()) return findings;

        services.fields().forEachRemaining(entry -> {
            String serviceName = entry.getKey();
            JsonNode svc = entry.getValue();
            checkService(serviceName, svc, findings);
        });

        return findings;
    }

    private void checkService(String name, JsonNode svc, List<Finding> findings) {
        // 1. privileged: true
        if (svc.path("privileged").asBoolean(false)) {
            findings.add(fatal(name, "privileged", "privileged: true grants root on the host"));
        }

        // 2. pid: host / ipc: host
        String pid = svc.path("pid").asText("");
        if ("host".equals(pid)) {
            findings.add(fatal(name, "pid", "pid: host exposes every host process to the container"));
        }
        String ipc = svc.path("ipc").asText("");
        if ("host".equals(ipc)) {
            findings.add(fatal(name, "ipc", "ipc: host shares the host IPC namespace"));
        }

        // 3. network_mode: host
        String network = svc.path("network_mode").asText("");
        if ("host".equals(network)) {
            findings.add(fatal(name, "network_mode", "network_mode: host bypasses Docker network isolation"));
        }

        // 4. cap_add with dangerous capability
        JsonNode caps = svc.path("cap_add");
        if (caps.isArray()) {
            caps.forEach(c -> {
                String cap = c.asText("").trim().toLowerCase();
                if (cap.startsWith("cap_")) cap = cap.substring(4);
                if (DANGEROUS_CAPS.contains(cap)) {
                    findings.add(fatal(name, "cap_add", "cap_add " + cap + " can escape the container"));
                }
            });
        }

        // 5. volumes: bind-mount with forbidden host path
        JsonNode volumes = svc.path("volumes");
        if (volumes.isArray()) {
            volumes.forEach(v -> {
                // Short syntax is host:container[:mode], so the host side is the text before the
                // first colon, e.g. /etc:/data:ro gives /etc; long syntax reads the source key.
                String spec = v.isTextual() ? v.asText() : v.path("source").asText("");
                if (spec.isEmpty()) return;
                String host = spec.split(":")[0];
                // Named volumes (no leading /) are allowed
                if ((host.startsWith("/") || climbsAboveBase(host)) && isForbiddenHostPath(host)) {
                    findings.add(fatal(name, "volumes", "bind-mount of " + host + " is forbidden (host read/write access)"));
                }
            });
        }

        // 6. devices: /dev/...
        JsonNode devices = svc.path("devices");
        // Any non-empty devices list is fatal, whichever device it names.
        if (devices.isArray() && devices.size() > 0) {
            findings.add(fatal(name, "devices", "device passthrough bypasses container isolation"));
        }

        // 7. user: 0 or root
        String user = svc.path("user").asText("");
        // Root is matched by name or UID 0, with or without a group, e.g. 0:1000; this is only a
        // warning, so hasFatal ignores it.
        if ("0".equals(user) || "root".equals(user) || user.startsWith("0:") || user.startsWith("root:")) {
            findings.add(warn(name, "user", "container runs as root — prefer a non-zero UID"));
        }
    }

    private static boolean isForbiddenHostPath(String host) {
        if (host == null || host.isBlank()) return false;
        String normalized = normalizeAbsolutePath(host);
        for (String bad : FORBIDDEN_HOST_PATHS) {
            if (normalized.equals(bad) || normalized.startsWith(bad + "/")) return true;
        }
        return false;
    }

    /**
     * Tracks directory depth segment by segment and returns true as soon as a .. would go below
     * the start; a/../.. returns true, a/.. returns false.
     */
    private static boolean climbsAboveBase(String path) {
        int depth = 0;
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || ".".equals(seg)) continue;
            if ("..".equals(seg)) {
                if (--depth < 0) return true;
            } else {
                depth++;
            }
        }
        return false;
    }

    /**
     * Resolves . and .. against a stack of segments; a .. with nothing left to pop is dropped, so
     * the result begins with one slash and never rises above the root.
     */
    private static String normalizeAbsolutePath(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || ".".equals(seg)) continue;
            if ("..".equals(seg)) {
                parts.pollLast();
                continue;
            }
            parts.addLast(seg);
        }
        return "/" + String.join("/", parts);
    }

    private static Finding fatal(String service, String field, String msg) {
        return new Finding("fatal", service + "." + field, msg);
    }

    private static Finding warn(String service, String field, String msg) {
        return new Finding("warn", service + "." + field, msg);
    }

    /**
     * Only fatal entries count; the error finding from unparsable YAML and warn findings do not.
     */
    public static boolean hasFatal(List<Finding> findings) {
        return findings.stream().anyMatch(f -> "fatal".equals(f.severity()));
    }
}
