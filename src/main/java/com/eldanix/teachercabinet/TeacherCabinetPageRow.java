package com.eldanix.teachercabinet;

import java.util.Date;
import java.util.UUID;

/**
 * Лёгкая проекция страницы для кабинета: только поля, нужные для выбора и отображения, — без
 * контента. См. {@link com.eldanix.repository.PageRepository#findTeacherCabinetPages}.
 */
public interface TeacherCabinetPageRow {
    UUID getId();
    UUID getRootId();
    String getTitle();
    String getIcon();
    Date getUpdatedAt();
    /**
     * createdBy and updatedBy decide which student a page is attributed to; either may be null.
     */
    UUID getCreatedBy();
    UUID getUpdatedBy();
}
