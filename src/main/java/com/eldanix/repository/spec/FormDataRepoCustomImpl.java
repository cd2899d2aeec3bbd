/*
 * Builds a JPA Criteria query over FormData for one form, adding an equality or date-bound
 * predicate for each filter argument that is not null and joining them with AND.
 */
package com.eldanix.repository.spec;

import com.eldanix.model.FormData;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
class FormDataRepoCustomImpl implements FormDataRepoCustom {

    private final EntityManager em;

    @Override
    public List<FormData> findByFormIdWithFilters(UUID formId, String deviceType, String os, String language, String country, Date dateFrom, Date dateTo) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<FormData> cq = cb.createQuery(FormData.class);
        Root<FormData> root = cq.from(FormData.class);

        // formId is always constrained, so passing null for every filter returns all submissions
        // of that form.
        List<Predicate> p = new ArrayList<>();
        // Attributes are named by string, so renaming an entity field breaks this query at
        // runtime, not at compile time.
        p.add(cb.equal(root.get("formId"), formId));
        if (deviceType != null) p.add(cb.equal(root.get("deviceType"), deviceType));
        if (os != null) p.add(cb.equal(root.get("os"), os));
        if (language != null) p.add(cb.equal(root.get("language"), language));
        if (country != null) p.add(cb.equal(root.get("country"), country));
        // Both date bounds are inclusive; a dateFrom later than dateTo yields an empty list.
        if (dateFrom != null) p.add(cb.greaterThanOrEqualTo(root.<Date>get("submittedAt"), dateFrom));
        if (dateTo != null) p.add(cb.lessThanOrEqualTo(root.<Date>get("submittedAt"), dateTo));

        cq.where(p.toArray(Predicate[]::new));
        return em.createQuery(cq).getResultList();
    }
}
