package com.eldanix.payload.request;

import com.eldanix.model.ReportReason;

import lombok.Data;

/**
 * A report about public content. reporterEmail and description are read only for reason OTHER;
 * the service checks the rules and answers 400 with its message.
 */
@Data
public class CreateReportRequest {
    private String targetType;
    private String targetId;
    private ReportReason reason;
    private String reporterEmail;
    private String description;
}
