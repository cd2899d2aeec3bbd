package com.eldanix.booking;

import java.util.UUID;

/**
 * An appointment was booked. Carries only the appointment reference; listeners reload the appointment
 * themselves.
 */
public record AppointmentBooked(UUID appointmentId) {}
