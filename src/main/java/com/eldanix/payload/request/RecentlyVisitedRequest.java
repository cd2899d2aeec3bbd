package com.eldanix.payload.request;

import java.util.List;

import lombok.Data;

/**
 * Payload for retrieving recently visited entities
 */
@Data
public class RecentlyVisitedRequest {

	/**
	 * The default applies when omitted; an explicit null replaces it.
	 */
	private Integer limit = 20;

	private List<String> entityTypes;

	private String workspaceId;
}
