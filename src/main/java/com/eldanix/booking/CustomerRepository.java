/*
 * Spring Data repository for customer cards, which are looked up by workspace plus phone, by
 * workspace plus e-mail, or by a substring search.
 */
package com.eldanix.booking;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * search expects needle to be already lower-cased and wrapped in % signs. Name and e-mail are
 * lower-cased before matching, but phone is not, and null fields compare as empty strings. The
 * most recently updated cards come first.
 */
public interface CustomerRepository extends JpaRepository<Customer, UUID> {

    /**
     * Основной ключ карточки
     */
    Optional<Customer> findByWorkspaceIdAndPhone(UUID workspaceId, String phone);

    /**
     * Клиент, оставивший только контакт (e-mail), без телефона
     */
    List<Customer> findByWorkspaceIdAndEmail(UUID workspaceId, String email);

    /**
     * Поиск клиента по имени, телефону или e-mail
     */
    @Query("SELECT c FROM Customer c WHERE c.workspaceId = :workspaceId " +
            "AND (LOWER(COALESCE(c.name, '')) LIKE :needle " +
            "OR COALESCE(c.phone, '') LIKE :needle " +
            "OR LOWER(COALESCE(c.email, '')) LIKE :needle) " +
            "ORDER BY c.updatedAt DESC")
    List<Customer> search(@Param("workspaceId") UUID workspaceId,
                          @Param("needle") String needle,
                          Pageable pageable);

}
