package com.eldanix.booking;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StaffHoursRepository extends JpaRepository<StaffHours, UUID> {

    /** Интервалы сотрудника во всех пространствах, по дню и началу. */
    List<StaffHours> findByUserIdOrderByDayOfWeekAscStartMinuteAsc(UUID userId);

    /** Удаляет интервалы сотрудника в пространстве (перед полной заменой списка). */
    void deleteByWorkspaceIdAndUserId(UUID workspaceId, UUID userId);
}
