/*
 * Milestone patch bound by Jackson through setters. Eight hand-written setters store the value and
 * raise a matching *Present flag, so the service can tell an explicit null from an absent key.
 * Lombok keeps these setters and generates only the rest.
 */
package com.eldanix.payload.request;

import com.eldanix.payload.MilestoneStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

/**
 * Partial milestone update. Name and order apply only when non-null; the other fields remember
 * whether their key was sent, so an explicit null clears the value.
 */
@Data
public class UpdateMilestoneRequest {
    private String name;
    private Integer order;
    private String description;
    private String icon;
    private UUID responsibleUserId;
    private Date startDatePlan;
    private Date startDateFact;
    private Date endDatePlan;
    private Date endDateFact;
    private MilestoneStatus status;

    @JsonIgnore
    private boolean descriptionPresent;
    @JsonIgnore
    private boolean iconPresent;
    @JsonIgnore
    private boolean responsibleUserIdPresent;
    @JsonIgnore
    private boolean startDatePlanPresent;
    @JsonIgnore
    private boolean startDateFactPresent;
    @JsonIgnore
    private boolean endDatePlanPresent;
    @JsonIgnore
    private boolean endDateFactPresent;
    @JsonIgnore
    private boolean statusPresent;

    /**
     * Any call marks the key as sent, including calls from code. For example, {"description":null}
     * gives a null description with descriptionPresent true, while a body without the key leaves
     * the flag false.
     */
    public void setDescription(String description) {
        this.description = description;
        this.descriptionPresent = true;
    }

    public void setIcon(String icon) {
        this.icon = icon;
        this.iconPresent = true;
    }

    public void setResponsibleUserId(UUID responsibleUserId) {
        this.responsibleUserId = responsibleUserId;
        this.responsibleUserIdPresent = true;
    }

    public void setStartDatePlan(Date startDatePlan) {
        this.startDatePlan = startDatePlan;
        this.startDatePlanPresent = true;
    }

    public void setStartDateFact(Date startDateFact) {
        this.startDateFact = startDateFact;
        this.startDateFactPresent = true;
    }

    public void setEndDatePlan(Date endDatePlan) {
        this.endDatePlan = endDatePlan;
        this.endDatePlanPresent = true;
    }

    public void setEndDateFact(Date endDateFact) {
        this.endDateFact = endDateFact;
        this.endDateFactPresent = true;
    }

    public void setStatus(MilestoneStatus status) {
        this.status = status;
        this.statusPresent = true;
    }
}
