/*
 * CRUD store of calendar mail opt-outs, keyed by String id.
 */
package com.eldanix.repository;

import com.eldanix.model.calendar.CalendarMailOptOut;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CalendarMailOptOutRepository extends JpaRepository<CalendarMailOptOut, String> {
}
