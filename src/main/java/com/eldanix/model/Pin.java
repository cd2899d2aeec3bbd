/*
 * JPA entity for one row of ws_pins: a pin string tied to a workspace item id, plus a
 * failed-attempt counter. Ids are stored as 36-character text columns.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "ws_pins")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Pin {
	
	@Id
	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(unique = true, columnDefinition = "CHAR(36)", nullable = false)
	@Builder.Default
	private UUID id = UUID.randomUUID();

	@JdbcTypeCode(SqlTypes.CHAR)
	@Column(columnDefinition = "CHAR(36)", nullable = false)
	private UUID workspaceItemId;
	
	@Column(name = "i_pin", nullable = false)
	private String pin;
	
	@Builder.Default
	private int failedAttempts = 0;
}
