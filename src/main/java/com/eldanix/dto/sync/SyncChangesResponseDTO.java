/*
 * Carries a list of change log entries with two sequence values. JsonInclude NON_NULL leaves null
 * fields out of the serialized JSON.
 */
package com.eldanix.dto.sync;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.eldanix.dto.ChangeLogEntryDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncChangesResponseDTO {
	private List<ChangeLogEntryDTO> changes;
	/**
	 * As a primitive, nowSeq is always written, even when 0, while the Long minSeq is omitted
	 * whenever it is null.
	 */
	private long nowSeq;
	private Long minSeq;
}
