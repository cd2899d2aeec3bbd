/*
 * Repository for answer receipts, with a bulk purge by age.
 */
package com.eldanix.carecall;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface CareAnswerReceiptRepository extends JpaRepository<CareAnswerReceipt, CareAnswerReceiptId> {
    /**
     * This bulk JPQL delete returns the count removed, and its strict less-than keeps rows created
     * exactly at before.
     */
    @Modifying
    @Transactional
    @Query("delete from CareAnswerReceipt r where r.createdAt < :before")
    int deleteOlderThan(@Param("before") Date before);
}
