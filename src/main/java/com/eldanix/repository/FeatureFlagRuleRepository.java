/*
 * Plain JPA access to FeatureFlagRule rows, keyed by a String id.
 */
package com.eldanix.repository;

import com.eldanix.model.FeatureFlagRule;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeatureFlagRuleRepository extends JpaRepository<FeatureFlagRule, String> {
}
