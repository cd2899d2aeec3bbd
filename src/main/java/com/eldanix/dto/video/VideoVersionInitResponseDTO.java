/*
 * Response to starting a video version, with the ids, the endpoint URLs and the storage quota
 * figures; Jackson leaves null fields out of the JSON.
 */
package com.eldanix.dto.video;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoVersionInitResponseDTO {

	private UUID videoId;

	private UUID versionId;

	private Long revisionNumber;
	/**
	 * The wrapper types let a field stay null, so the NON_NULL rule drops it from the output.
	 */
	private Boolean existingDraft;

	// upload
	private String uploadUrl;
	private String statusUrl;

	private String rawUrl;

	// activate
	private String activateUrl;

	// cancel
	private String cancelUrl;

	private Long nextOffset;

	private Long storageUsedBytes;
	private Long storageLimitBytes;
	private Long storageAvailableBytes;
}
