package com.eldanix.delo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** Persistence for cases, lawyers and offers. */
public interface DeloStore {

    /**
     * fileDocx is an array, so the record's generated equals and hashCode compare it by reference.
     */
    record Case(
            String id, String tokenHash, String country, String topic,
            String templateSlug, String lang, String fromTag,
            String answers, String caseJson,
            String anonSummary, String region, byte[] fileDocx,
            String status, String contactEmail,
            String ownerUserId, String chosenOfferId,
            Instant createdAt, Instant updatedAt, Instant publishedAt, Instant expiresAt) {

        /** Copy with the mutable fields replaced. */
        Case with(String answers, String caseJson, String anonSummary, String region,
                  byte[] fileDocx, String status, String contactEmail, String chosenOfferId,
                  Instant updatedAt, Instant publishedAt) {
            // Keeps identity, ownership, creation and expiry. The replaceable fields match the
            // columns JdbcDeloStore.update writes, so change both together.
            return new Case(id, tokenHash, country, topic, templateSlug, lang, fromTag,
                    answers, caseJson, anonSummary, region, fileDocx, status, contactEmail,
                    ownerUserId, chosenOfferId, createdAt, updatedAt, publishedAt, expiresAt);
        }
    }

    void insert(Case c);

    /**
     * Cases that have expired by now are not returned.
     */
    Optional<Case> find(String id, Instant now);

    /** Updates the mutable columns of a case by id. */
    void update(Case c);

    void delete(String id);

    /** Published, unexpired cases of a country, newest first. */
    List<Case> published(String country, Instant now, int limit);

    record Lawyer(String userId, String displayName, String country, String city,
                  String topics, String langs, String rollNo, String barChapter,
                  Instant verifiedAt, String verifiedBy,
                  String status, Instant createdAt) {

        /**
         * Needs both a verification time and status "active"; with any other status the lawyer is
         * not verified even with verifiedAt set.
         */
        boolean verified() { return verifiedAt != null && "active".equals(status); }

        /** Empty/null topics = every topic. */
        boolean takes(String topic) {
            // topics is comma-separated; entries are trimmed and matched exactly,
            // case-sensitively. Example: "rent, debt" takes "debt" but not "Debt" or "deb".
            if (topics == null || topics.isBlank()) return true;
            for (String t : topics.split(","))
                if (t.trim().equals(topic)) return true;
            return false;
        }
    }

    Optional<Lawyer> lawyer(String userId);

    void saveLawyer(Lawyer l);

    record Offer(String id, String caseId, String lawyerUserId,
                 BigDecimal priceAmount, String currency, int days,
                 String note, String status, Instant createdAt) {}

    List<Offer> offers(String caseId);

    Optional<Offer> offer(String id);

    void saveOffer(Offer o);

    void updateOfferStatus(String id, String status);

    /** Unexpired cases whose chosen offer is this lawyer's. */
    List<Case> chosenFor(String lawyerUserId, Instant now);

    /** Case ids this lawyer has already offered on. */
    List<String> offeredCaseIds(String lawyerUserId);

    /** Records a case event. */
    void event(String caseId, String kind, String country, String topic, Instant at);

    /** Drops expired cases. */
    int deleteExpired(Instant now);
}
