package com.eldanix.controller;

import com.eldanix.customfield.CustomFieldType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists the custom field types the server supports, read off the
 * {@link CustomFieldType} enum.
 */
@RestController
@Tag(name = "Custom Fields", description = "Custom field types supported by the server")
public class CustomFieldTypeController
{
    /** One supported type and whether it carries selectable options. */
    public record CustomFieldTypeResponse(String code, boolean hasOptions) {}

    /**
     * Built once at class load, in the enum's declaration order. Stream.toList makes the list
     * unmodifiable, so the same instance can be handed to every caller.
     */
    private static final List<CustomFieldTypeResponse> TYPES =
            Arrays.stream(CustomFieldType.values())
                    .map(type -> new CustomFieldTypeResponse(type.code(), type.hasOptions()))
                    .toList();

    @GetMapping("/v1/custom-fields/types")
    @Operation(summary = "List custom field types accepted by the server")
    public List<CustomFieldTypeResponse> listTypes()
    {
        return TYPES;
    }
}
