package com.eldanix.appstore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One app as published in the catalog. {@code requires} lists app ids this app needs installed
 * before it can start; it is optional.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AppEntry(
        String id,
        String name,
        String icon,
        String shortDescription,
        String descriptionMd,
        String version,
        List<String> tags,
        String category,
        String officialWebsite,
        Boolean verified,
        String image,
        String imageDigest,
        Integer containerPort,
        Integer hostPort,
        Map<String, Object> requirements,
        Map<String, String> env,
        List<String> volumes,
        String networkMode,
        Map<String, Object> capabilities,
        List<String> requires
) {
    /** Constructor without {@code requires}: delegates with {@code requires=null}. */
    public AppEntry(String id, String name, String icon, String shortDescription, String descriptionMd,
                    String version, List<String> tags, String category, String officialWebsite,
                    Boolean verified, String image, String imageDigest, Integer containerPort,
                    Integer hostPort, Map<String, Object> requirements, Map<String, String> env,
                    List<String> volumes, String networkMode, Map<String, Object> capabilities) {
        // A record with no requires entry stores null rather than an empty list.
        this(id, name, icon, shortDescription, descriptionMd, version, tags, category, officialWebsite,
                verified, image, imageDigest, containerPort, hostPort, requirements, env, volumes,
                networkMode, capabilities, null);
    }

    /** Copy with {@code image} swapped and the digest cleared. */
    public AppEntry withImage(String newImage) {
        // The digest belongs to the previous image, so keeping it would pin a different image than
        // the one named.
        return new AppEntry(id, name, icon, shortDescription, descriptionMd, version, tags, category,
                officialWebsite, verified, newImage, null, containerPort, hostPort, requirements, env,
                volumes, networkMode, capabilities, requires);
    }

    /**
     * Copy with the given host port applied. When {@code capabilities} declares {@code hostPorts},
     * that entry is rewritten to the new port in the copy; this entry stays untouched.
     */
    public AppEntry withHostPort(int newHostPort) {
        // When the port is unchanged, the same instance is returned rather than a copy.
        if (hostPort != null && hostPort.intValue() == newHostPort) return this;
        Map<String, Object> caps = capabilities;
        // The rewrite happens only when the key is present, even if its value is null. Without the
        // key, the copy shares this entry's capabilities map.
        if (caps != null && caps.containsKey("hostPorts")) {
            // The map is copied so this entry's map, which may be immutable, is never mutated.
            caps = new LinkedHashMap<>(caps);
            // Any list of ports is replaced by the single new port. For example, [8080, 8443] with
            // 9000 becomes [9000].
            caps.put("hostPorts", List.of(newHostPort));
        }
        return new AppEntry(id, name, icon, shortDescription, descriptionMd, version, tags, category,
                officialWebsite, verified, image, imageDigest, containerPort, newHostPort, requirements,
                env, volumes, networkMode, caps, requires);
    }
}
