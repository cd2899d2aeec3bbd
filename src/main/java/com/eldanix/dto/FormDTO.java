/*
 * Carries a form item: the inherited workspace item fields plus an icon, form content, editor and
 * UI config strings, and a sort order.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormDTO extends WorkspaceItemDTO {
    private String icon;

    private String formData;

    private String editorConfig;

    private String uiConfig;

    private int order;
}
