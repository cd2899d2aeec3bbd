/*
 * Mutable holder for six calendar feed settings, read and written only through plain getters and
 * setters with no validation, defaults or other logic.
 */
package com.eldanix.dto.calendar;

public class TaskCalendarFeedPatchRequest {

    /**
     * Every field is a String or a wrapper type, so each starts as null and any of them can be
     * left unset, unlike the primitive fields of the response record.
     */
    private String preferredMode;
    private Boolean reminderEnabled;
    /**
     * Neither reminder Integer is range-checked here, so negative or very large values are stored
     * exactly as given.
     */
    private Integer reminderMinutesBefore;
    private Integer reminderLocalTimeMinutes;
    private String timeZone;
    private Boolean includeMeetings;

    public String getPreferredMode() {
        return preferredMode;
    }

    public void setPreferredMode(String preferredMode) {
        this.preferredMode = preferredMode;
    }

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

    public Boolean getIncludeMeetings() {
        return includeMeetings;
    }

    public void setIncludeMeetings(Boolean includeMeetings) {
        this.includeMeetings = includeMeetings;
    }
}
