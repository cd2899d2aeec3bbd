package com.eldanix.calendar;

/** Unchecked refusal of a calendar operation, carrying its {@link CalendarErrorCode}. */
public class CalendarError extends RuntimeException {

    private final CalendarErrorCode code;

    public CalendarError(CalendarErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public CalendarErrorCode code() {
        return code;
    }
}
