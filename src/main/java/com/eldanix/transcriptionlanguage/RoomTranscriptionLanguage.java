package com.eldanix.transcriptionlanguage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The transcription language a meeting chose for its own recordings.
 *
 * One row per room; no row means no language was chosen. {@code language} stores the ISO 639-1
 * code as given by the host.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "livekit_room_transcription_language")
public class RoomTranscriptionLanguage {

    /** Two lowercase letters, the shape of an ISO 639-1 code. */
    private static final Pattern ISO_639_1 = Pattern.compile("[a-z]{2}");

    /**
     * The room id is the primary key, so a room has at most one row, and saving again for that
     * room replaces it.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    /**
     * The column allows 8 characters, but normalize only ever yields two lowercase letters.
     */
    @Column(name = "language", length = 8, nullable = false)
    private String language;

    /** Who last set it. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "set_by", columnDefinition = "CHAR(36)", nullable = false)
    private UUID setBy;

    @Column(name = "set_at", nullable = false)
    private Date setAt;

    /**
     * The trimmed, lowercased two-letter code from untrusted input, or {@link Optional#empty()}
     * if the input is {@code null} or not of that shape.
     */
    public static Optional<String> normalize(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // With Locale.ROOT, " EN " becomes "en" on any server. matches() needs the whole string,
        // so "eng" and "en-US" are rejected.
        String code = raw.trim().toLowerCase(Locale.ROOT);
        return ISO_639_1.matcher(code).matches()
                ? Optional.of(code)
                : Optional.empty();
    }
}
