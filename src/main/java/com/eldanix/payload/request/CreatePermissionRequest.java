package com.eldanix.payload.request;

import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * Request DTO for creating permissions. Supports both workspace items and attachments.
 */
@Data
public class CreatePermissionRequest {

	/**
	 * No field carries a constraint, so any of them may arrive null.
	 */
	private UUID workspaceItemId;
	private UUID attachmentId;
	private UUID userId;
	private UUID groupId;
	private String accessRight;
	private String accessType;
	private List<String> methodChain;
}
