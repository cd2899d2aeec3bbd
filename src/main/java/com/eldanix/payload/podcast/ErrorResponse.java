/*
 * Error payload holding a message and a code; Jackson uses snake_case names, and Lombok generates
 * accessors and both constructors.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ErrorResponse {
    private String message;
    private String code;
}
