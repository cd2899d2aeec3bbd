/*
 * Plain CRUD access to AI profile records keyed by UUID, with no custom queries.
 */
package com.eldanix.repository;

import com.eldanix.model.UserAiProfile;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserAiProfileRepository extends JpaRepository<UserAiProfile, UUID> {
}
