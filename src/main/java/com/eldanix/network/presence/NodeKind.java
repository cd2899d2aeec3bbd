package com.eldanix.network.presence;

/**
 * What a node is. Each kind carries the visibility it gets by default.
 */
public enum NodeKind {
    /** A server that answers for an organisation; LISTED by default. */
    ORG_SERVER(NodeVisibility.LISTED),
    /** A server that serves the network; LISTED by default. */
    SERVER(NodeVisibility.LISTED),
    /** A service node; reachable and usable, but UNLISTED by default. */
    SERVICE(NodeVisibility.UNLISTED),
    /** A desktop install; PRIVATE by default. */
    DESKTOP(NodeVisibility.PRIVATE),
    /** A test node; PRIVATE by default, like {@link #DESKTOP}. */
    TEST(NodeVisibility.PRIVATE);

    private final NodeVisibility defaultVisibility;

    NodeKind(NodeVisibility defaultVisibility) {
        this.defaultVisibility = defaultVisibility;
    }

    /**
     * The visibility a node of this kind gets before anyone decides otherwise.
     */
    public NodeVisibility defaultVisibility() {
        return defaultVisibility;
    }

    /** Parses a declared kind, falling back to {@code fallback} for unknown/empty. */
    public static NodeKind parse(String raw, NodeKind fallback) {
        // Null or blank input returns the fallback unchanged, and the fallback may itself be null.
        if (raw == null || raw.isBlank()) return fallback;
        for (NodeKind value : values()) {
            // Matching trims the input and ignores case, so " server " parses to SERVER. A name
            // with no match also returns the fallback.
            if (value.name().equalsIgnoreCase(raw.trim())) return value;
        }
        return fallback;
    }
}
