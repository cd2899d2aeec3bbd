package com.eldanix.repository;

import com.eldanix.model.Group;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Jpa Repository for Group.
 */
@Repository
public interface GroupRepository extends JpaRepository<Group, UUID> {

  // Case-insensitive "name contains" over LIVE rows; the part is bound as :part,
  // never interpolated.
  @Query("""
    SELECT g
    FROM Group g
    WHERE g.deleted = false
      AND LOWER(g.name) LIKE LOWER(CONCAT('%', :part, '%'))
""")
  List<Group> searchByNamePart(@Param("part") String part);
}
