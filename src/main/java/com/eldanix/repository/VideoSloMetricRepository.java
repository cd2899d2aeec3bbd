/*
 * Stores video SLO metric rows and reads those created within a time window; Between includes both
 * endpoints.
 */
package com.eldanix.repository;

import com.eldanix.model.VideoSloMetric;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VideoSloMetricRepository extends JpaRepository<VideoSloMetric, UUID> {

    List<VideoSloMetric> findByCreatedAtBetween(Date start, Date end);

}
