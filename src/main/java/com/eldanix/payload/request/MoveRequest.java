/*
 * Carries a required parent id and type plus two optional ordering values.
 */
package com.eldanix.payload.request;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class MoveRequest {

	@NotNull
	private String parentId;

	@NotNull
	private String parentType;

	private Integer order;
	private Long sortOrder;
}
