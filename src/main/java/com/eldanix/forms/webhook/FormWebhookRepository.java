package com.eldanix.forms.webhook;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * findFormName returns an empty Optional when no Form has that id. The payload then carries a null
 * name.
 */
public interface FormWebhookRepository extends JpaRepository<FormWebhook, UUID> {

    /** Все вебхуки формы (активные и выключенные). */
    List<FormWebhook> findByFormIdOrderByCreatedAtAsc(UUID formId);

    /** Активные вебхуки формы — адресаты на каждое событие отправки ответа (отключённые пропускаются). */
    List<FormWebhook> findByFormIdAndActiveTrue(UUID formId);

    /** Имя формы для тела вебхука — живое на момент отправки (переименовали — попадёт новое). */
    @Query("select f.name from Form f where f.id = :id")
    Optional<String> findFormName(@Param("id") UUID formId);
}
