package com.eldanix.dto.calendar;

/**
 * Partial update of a task's calendar reminder. Every field uses a wrapper type, so a field left
 * out (null) keeps its current value.
 */
public class TaskCalendarReminderPatchRequest {
    private Boolean reminderEnabled;
    private Integer reminderMinutesBefore;
    private Integer reminderLocalTimeMinutes;
    private String timeZone;

    public Boolean getReminderEnabled() {
        return reminderEnabled;
    }

    public void setReminderEnabled(Boolean reminderEnabled) {
        this.reminderEnabled = reminderEnabled;
    }

    public Integer getReminderMinutesBefore() {
        return reminderMinutesBefore;
    }

    public void setReminderMinutesBefore(Integer reminderMinutesBefore) {
        this.reminderMinutesBefore = reminderMinutesBefore;
    }

    public Integer getReminderLocalTimeMinutes() {
        return reminderLocalTimeMinutes;
    }

    public void setReminderLocalTimeMinutes(Integer reminderLocalTimeMinutes) {
        this.reminderLocalTimeMinutes = reminderLocalTimeMinutes;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
