/*
 * Holds the profile policy that Spring Boot binds from properties under layers.profile, split into
 * five nested groups that each start with built-in defaults. The group fields are final and have
 * no setters, so Spring fills them through their getters, while scalar and list values are
 * replaced through setters. Media, Username, Qr and Setup each build an ordered map through
 * asContract, and Federation has none. Several of those maps leave fields out or add fixed
 * literals, so a new setting reaches clients only once it is added to its map.
 */
package com.eldanix.profile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Config-driven profile policy. The {@code asContract} methods publish the
 * user-facing subset of these settings to clients.
 */
@Component
@ConfigurationProperties(prefix = "layers.profile")
public class ProfileProperties {

    /** Contract version of this descriptor. */
    private String contractVersion = "2026.08.18.1";

    /**
     * Each group is created once and never reassigned, so its getter always returns the same
     * non-null object, which binding changes in place.
     */
    private final Media media = new Media();
    private final Username username = new Username();
    private final Qr qr = new Qr();
    private final Federation federation = new Federation();
    private final Setup setup = new Setup();

    public String getContractVersion() { return contractVersion; }
    public void setContractVersion(String contractVersion) { this.contractVersion = contractVersion; }
    public Media getMedia() { return media; }
    public Username getUsername() { return username; }
    public Qr getQr() { return qr; }
    public Federation getFederation() { return federation; }
    public Setup getSetup() { return setup; }

    /**
     * Upload limits for profile photos and videos; byte counts and durations are longs while
     * counts and pixel sizes are ints.
     */
    public static class Media {
        private boolean enabled = true;
        private int maxItems = 10;
        private int maxVideos = 1;
        /**
         * 12 × 1024 × 1024 = 12,582,912 bytes; the L suffix makes the product a long, matching the
         * field.
         */
        private long maxPhotoBytes = 12L * 1024 * 1024;     // 12 MiB per photo
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes.
         */
        private long maxVideoBytes = 100L * 1024 * 1024;    // 100 MiB per video
        /**
         * Milliseconds, unlike the draft TTL below, which is in seconds.
         */
        private long maxVideoDurationMs = 60_000L;          // 60 s
        private int maxDimension = 4096;
        private long draftTtlSeconds = 3600L;               // 1 hour
        /**
         * Defaults are immutable List.of values; configuration swaps in a whole new list through
         * the setter instead of adding to this one.
         */
        private List<String> photoMimeTypes = List.of("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif");
        private List<String> videoMimeTypes = List.of("video/mp4", "video/quicktime");
        private int thumbnailSize = 256;
        private int previewSize = 1024;
        private boolean stripMetadata = true;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public int getMaxItems() { return maxItems; }
        public void setMaxItems(int maxItems) { this.maxItems = maxItems; }
        public int getMaxVideos() { return maxVideos; }
        public void setMaxVideos(int maxVideos) { this.maxVideos = maxVideos; }
        public long getMaxPhotoBytes() { return maxPhotoBytes; }
        public void setMaxPhotoBytes(long maxPhotoBytes) { this.maxPhotoBytes = maxPhotoBytes; }
        public long getMaxVideoBytes() { return maxVideoBytes; }
        public void setMaxVideoBytes(long maxVideoBytes) { this.maxVideoBytes = maxVideoBytes; }
        public long getMaxVideoDurationMs() { return maxVideoDurationMs; }
        public void setMaxVideoDurationMs(long maxVideoDurationMs) { this.maxVideoDurationMs = maxVideoDurationMs; }
        public int getMaxDimension() { return maxDimension; }
        public void setMaxDimension(int maxDimension) { this.maxDimension = maxDimension; }
        public long getDraftTtlSeconds() { return draftTtlSeconds; }
        public void setDraftTtlSeconds(long draftTtlSeconds) { this.draftTtlSeconds = draftTtlSeconds; }
        public List<String> getPhotoMimeTypes() { return photoMimeTypes; }
        public void setPhotoMimeTypes(List<String> photoMimeTypes) { this.photoMimeTypes = photoMimeTypes; }
        public List<String> getVideoMimeTypes() { return videoMimeTypes; }
        public void setVideoMimeTypes(List<String> videoMimeTypes) { this.videoMimeTypes = videoMimeTypes; }
        public int getThumbnailSize() { return thumbnailSize; }
        public void setThumbnailSize(int thumbnailSize) { this.thumbnailSize = thumbnailSize; }
        public int getPreviewSize() { return previewSize; }
        public void setPreviewSize(int previewSize) { this.previewSize = previewSize; }
        public boolean isStripMetadata() { return stripMetadata; }
        public void setStripMetadata(boolean stripMetadata) { this.stripMetadata = stripMetadata; }

        /** Public media limits for the contract descriptor. */
        public Map<String, Object> asContract() {
            // A LinkedHashMap keeps the keys in the order they are put below; enabled is not among
            // them, so clients cannot read from this map whether media is switched off.
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("maxItems", maxItems);
            m.put("maxVideos", maxVideos);
            m.put("maxPhotoBytes", maxPhotoBytes);
            m.put("maxVideoBytes", maxVideoBytes);
            m.put("maxVideoDurationMs", maxVideoDurationMs);
            m.put("maxDimension", maxDimension);
            m.put("draftTtlSeconds", draftTtlSeconds);
            // The field's list object goes into the map as is, not a copy of it.
            m.put("photoMimeTypes", photoMimeTypes);
            m.put("videoMimeTypes", videoMimeTypes);
            m.put("thumbnailSize", thumbnailSize);
            m.put("previewSize", previewSize);
            m.put("stripMetadata", stripMetadata);
            return m;
        }
    }

    /**
     * Rules for usernames; both time limits are in seconds.
     */
    public static class Username {
        private int minLength = 3;
        private int maxLength = 32;
        /**
         * 7 × 24 × 60 × 60 = 604,800 seconds.
         */
        private long renameCooldownSeconds = 7L * 24 * 60 * 60;   // 7 days
        /**
         * 30 × 24 × 60 × 60 = 2,592,000 seconds.
         */
        private long quarantineSeconds = 30L * 24 * 60 * 60;       // 30 days
        /**
         * The default list has 24 entries, all lowercase.
         */
        private List<String> reserved = List.of(
            "admin", "administrator", "root", "support", "help", "system", "layers",
            "api", "www", "me", "self", "null", "undefined", "everyone", "all",
            "here", "channel", "moderator", "security", "abuse", "postmaster",
            "webmaster", "noreply", "no-reply");

        public int getMinLength() { return minLength; }
        public void setMinLength(int minLength) { this.minLength = minLength; }
        public int getMaxLength() { return maxLength; }
        public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
        public long getRenameCooldownSeconds() { return renameCooldownSeconds; }
        public void setRenameCooldownSeconds(long renameCooldownSeconds) { this.renameCooldownSeconds = renameCooldownSeconds; }
        public long getQuarantineSeconds() { return quarantineSeconds; }
        public void setQuarantineSeconds(long quarantineSeconds) { this.quarantineSeconds = quarantineSeconds; }
        public List<String> getReserved() { return reserved; }
        public void setReserved(List<String> reserved) { this.reserved = reserved; }

        /**
         * Mixes configured values with literals: pattern, caseFolding, uniquenessScope and
         * canonicalForm are written here and cannot be changed through configuration.
         */
        public Map<String, Object> asContract() {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("minLength", minLength);
            m.put("maxLength", maxLength);
            // A lowercase letter or digit must start and end the name, and dots, underscores and
            // hyphens may appear only between them, so "a.b" matches while "a." and "-ab" do not;
            // the pattern has no length bound and alone admits a single character, so the length
            // limits come only from minLength and maxLength.
            m.put("pattern", "^[a-z0-9]([a-z0-9._-]*[a-z0-9])?$");
            m.put("caseFolding", "lower");
            m.put("uniquenessScope", "host");
            m.put("canonicalForm", "@username@host");
            m.put("renameCooldownSeconds", renameCooldownSeconds);
            m.put("quarantineSeconds", quarantineSeconds);
            // With the default list this publishes 24.
            m.put("reservedCount", reserved.size());
            // Only the size of the reserved list is published, not its entries.
            return m;
        }
    }

    /**
     * Of the four settings, only enabled and ttlSeconds reach the contract; linkBase and
     * allowedHosts are readable only through their getters.
     */
    public static class Qr {
        private boolean enabled = true;
        /**
         * 90 × 24 × 60 × 60 = 7,776,000 seconds.
         */
        private long ttlSeconds = 90L * 24 * 60 * 60;   // 90 days
        private String linkBase = "";
        private List<String> allowedHosts = List.of();

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public long getTtlSeconds() { return ttlSeconds; }
        public void setTtlSeconds(long ttlSeconds) { this.ttlSeconds = ttlSeconds; }
        public String getLinkBase() { return linkBase; }
        public void setLinkBase(String linkBase) { this.linkBase = linkBase; }
        public List<String> getAllowedHosts() { return allowedHosts; }
        public void setAllowedHosts(List<String> allowedHosts) { this.allowedHosts = allowedHosts; }

        public Map<String, Object> asContract() {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("enabled", enabled);
            // payloadVersion, signed and carriesUsername are fixed literals, not settings, so
            // changing them means editing this method.
            m.put("payloadVersion", 1);
            m.put("ttlSeconds", ttlSeconds);
            m.put("signed", true);
            m.put("carriesUsername", false);
            return m;
        }
    }

    /**
     * With no asContract, none of these values are published by this class; the projection TTL is
     * in seconds.
     */
    public static class Federation {
        /**
         * Off by default, while media and QR default to on.
         */
        private boolean enabled = false;
        private int maxAttempts = 8;
        private int batchSize = 50;
        /**
         * 15 × 60 = 900 seconds.
         */
        private long projectionTtlSeconds = 15L * 60;   // 15 minutes

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public int getMaxAttempts() { return maxAttempts; }
        public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }
        public int getBatchSize() { return batchSize; }
        public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
        public long getProjectionTtlSeconds() { return projectionTtlSeconds; }
        public void setProjectionTtlSeconds(long projectionTtlSeconds) { this.projectionTtlSeconds = projectionTtlSeconds; }
    }

    /**
     * Which profile fields setup insists on; only a display name is required by default.
     */
    public static class Setup {
        private boolean requireDisplayName = true;
        private boolean requireUsername = false;
        private boolean requireAvatar = false;
        /**
         * A string rather than a number, so any text may be set.
         */
        private String policyVersion = "1";

        public boolean isRequireDisplayName() { return requireDisplayName; }
        public void setRequireDisplayName(boolean requireDisplayName) { this.requireDisplayName = requireDisplayName; }
        public boolean isRequireUsername() { return requireUsername; }
        public void setRequireUsername(boolean requireUsername) { this.requireUsername = requireUsername; }
        public boolean isRequireAvatar() { return requireAvatar; }
        public void setRequireAvatar(boolean requireAvatar) { this.requireAvatar = requireAvatar; }
        public String getPolicyVersion() { return policyVersion; }
        public void setPolicyVersion(String policyVersion) { this.policyVersion = policyVersion; }

        /**
         * Unlike the media and QR maps, this one publishes every field of its group, with
         * policyVersion first.
         */
        public Map<String, Object> asContract() {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("policyVersion", policyVersion);
            m.put("requireDisplayName", requireDisplayName);
            m.put("requireUsername", requireUsername);
            m.put("requireAvatar", requireAvatar);
            return m;
        }
    }
}
