package com.eldanix.booking;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;

public interface OfferingStaffRepository extends JpaRepository<OfferingStaff, UUID> {

    /**
     * Сотрудники, оказывающие услугу.
     */
    List<OfferingStaff> findByOfferingId(UUID offeringId);

    /**
     * Кто оказывает хотя бы одну из услуг.
     */
    List<OfferingStaff> findByOfferingIdIn(List<UUID> offeringIds);

    /**
     * Какие услуги оказывает сотрудник.
     */
    List<OfferingStaff> findByUserId(UUID userId);

    /**
     * Убрать сотрудника одной услуги.
     */
    @Modifying
    @Transactional
    void deleteByOfferingIdAndUserId(UUID offeringId, UUID userId);

}
