package com.eldanix.username;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Удержание освободившегося имени.
 *
 * <p>Когда пользователь меняет или снимает имя, его прежнее имя <b>не</b> становится свободным сразу:
 * до {@link #heldUntil} оно недоступно никому, кроме прежнего владельца. Истёкшие строки убирает
 * {@code UsernameService#sweepExpiredHolds}.
 */
@Entity
@Table(name = "username_reservation", indexes = {
    @Index(name = "idx_username_reservation_until", columnList = "held_until")
})
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UsernameReservation {

    /** Идентификатор генерируется в приложении и хранится строкой. */
    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    /** Нормализованное имя. */
    @Column(name = "username_normalized", length = 64, nullable = false)
    private String usernameNormalized;

    /**
     * Кто оставил имя. Под защитой находится <b>только он</b>: для всех прочих оно занято, а он
     * вправе вернуть его себе до истечения {@link #heldUntil}.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "previous_owner_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID previousOwnerId;

    // Defaults to when the object was built, and hold() resets it on every reuse, so on a reused
    // row it holds the latest release rather than the first. heldUntil has no default and its
    // column is declared non-null, so it must be set before saving; once it passes, the row stops
    // blocking even before the sweep deletes it.
    @Builder.Default
    @Column(name = "released_at", nullable = false)
    private Instant releasedAt = Instant.now();

    /**
     * До какого момента имя забронировано. Протухшее не считается занятым и при обращении: иначе
     * имя зависло бы до тех пор, пока фоновая уборка не доберётся до строки.
     */
    @Column(name = "held_until", nullable = false)
    private Instant heldUntil;
}
