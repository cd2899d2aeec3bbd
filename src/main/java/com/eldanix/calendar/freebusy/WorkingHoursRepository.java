package com.eldanix.calendar.freebusy;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The id is the user id: the service loads rows with findById(userId).
 */
public interface WorkingHoursRepository extends JpaRepository<WorkingHours, UUID> {

    /** Loads the working hours of several users in one query. */
    List<WorkingHours> findByUserIdIn(Collection<UUID> userIds);
}
