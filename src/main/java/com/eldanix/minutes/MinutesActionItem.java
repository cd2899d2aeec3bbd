package com.eldanix.minutes;

import java.time.LocalDate;

/**
 * One action item from a minutes note: its text, an owner and a due date.
 */
public record MinutesActionItem(String text, String owner, LocalDate due) {}
