package com.eldanix.carddav;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CardDavCardRepository extends JpaRepository<CardDavCard, UUID> {

    /** Live cards of an owner, by uid. */
    List<CardDavCard> findByOwnerIdAndDeletedFalseOrderByUidAsc(UUID ownerId);

    /** Every card of an owner, tombstones included. */
    List<CardDavCard> findByOwnerId(UUID ownerId);

    Optional<CardDavCard> findByOwnerIdAndUid(UUID ownerId, String uid);

    /** Cards changed after {@code changeSeq}, oldest change first. */
    List<CardDavCard> findByOwnerIdAndChangeSeqGreaterThanOrderByChangeSeqAsc(UUID ownerId, long changeSeq);

    /** Highest change number of the owner's cards; 0 without cards. */
    @Query("SELECT COALESCE(MAX(c.changeSeq), 0) FROM CardDavCard c WHERE c.ownerId = :ownerId")
    long findMaxChangeSeqByOwnerId(@Param("ownerId") UUID ownerId);
}
