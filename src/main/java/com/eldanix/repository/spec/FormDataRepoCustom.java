/*
 * Declares a FormData lookup for one form that is built by hand, where each null filter argument
 * is ignored.
 */
package com.eldanix.repository.spec;

import com.eldanix.model.FormData;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface FormDataRepoCustom {
    List<FormData> findByFormIdWithFilters(UUID formId, String deviceType, String os, String language, String country, Date dateFrom, Date dateTo);
}
