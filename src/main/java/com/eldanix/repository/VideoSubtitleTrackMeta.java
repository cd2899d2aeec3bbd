/*
 * Subtitle track fields minus the payload, filled by alias from the metadata query.
 */
package com.eldanix.repository;

import java.util.UUID;

public interface VideoSubtitleTrackMeta {
    UUID getId();

    String getLang();

    String getLabel();

    String getKind();

    Boolean getIsDefault();

    Boolean getIsDisabled();

    String getFormat();
}
