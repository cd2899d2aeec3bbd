package com.eldanix.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Sync wire shape of a priority. Weight, orderIndex and deleted are boxed so that a missing
 * value stays null.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrioritySyncDTO {
	private UUID id;
	private String parentType;
	private UUID parentId;
	private String name;
	private String icon;
	private Integer orderIndex;
	private Integer weight;
	private Boolean deleted;
	private Long version;
}
