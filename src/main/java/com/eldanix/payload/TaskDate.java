package com.eldanix.payload;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.databind.deser.std.StdDeserializer;

/**
 * Intelligent task date: a {@link java.util.Date} value paired with a "date-only" flag.
 *
 * <ul>
 *   <li>{@code hasTime == false} - <b>date-only</b>: the value carries no time of day and is
 *       serialized as a bare day string ({@code YYYY-MM-DD}), interpreted in UTC.</li>
 *   <li>{@code hasTime == true} - an <b>exact moment</b>: serialized with the default Jackson
 *       {@link java.util.Date} handling.</li>
 * </ul>
 *
 * <p>When no flag is stored, a value at exactly UTC midnight is read as date-only
 * (see {@link #isUtcMidnight(Date)}).</p>
 */
@JsonSerialize(using = TaskDate.Serializer.class)
@JsonDeserialize(using = TaskDate.Deserializer.class)
public final class TaskDate {

    /**
     * This checks the shape only; a well-shaped but impossible day, such as month 13, makes
     * LocalDate.parse throw.
     */
    private static final Pattern BARE_DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private final Date value;
    private final boolean hasTime;

    private TaskDate(Date value, boolean hasTime) {
        // Copies the Date so later changes to the caller's object cannot alter this value. Callers
        // must pass a non-null value.
        this.value = new Date(value.getTime());
        this.hasTime = hasTime;
    }

    /** Returns null for a null value; {@code hasTime} is ignored. */
    public static TaskDate of(Date value, boolean hasTime) {
        return value == null ? null : new TaskDate(value, hasTime);
    }

    /** Date-only intelligent date: no time of day, rendered as a bare {@code YYYY-MM-DD} day. */
    public static TaskDate day(Date value) {
        return of(value, false);
    }

    /** Exact-moment intelligent date: rendered as a full instant. */
    public static TaskDate moment(Date value) {
        return of(value, true);
    }

    /**
     * Reads a stored (timestamp, flag) pair back into a value. A {@code null} flag falls back to
     * inference: exactly UTC midnight reads as date-only.
     *
     * @param value   the stored instant, or null for an unset date
     * @param hasTime the stored flag, or null when none was stored
     * @return the intelligent date, or null when {@code value} is null
     */
    public static TaskDate stored(Date value, Boolean hasTime) {
        if (value == null) {
            return null;
        }
        // Example with no flag: 86_400_000 ms reads as date-only, and 86_400_001 ms reads as a
        // moment.
        return new TaskDate(value, hasTime != null ? hasTime : !isUtcMidnight(value));
    }

    /** Defensive copy of the instant. */
    public Date value() {
        return new Date(value.getTime());
    }

    /** True when the value carries a time of day (exact moment), false for a date-only value. */
    public boolean hasTime() {
        return hasTime;
    }

    /** Nullable instant: {@code date == null ? null : date.value()}. */
    public static Date valueOf(TaskDate date) {
        return date == null ? null : date.value();
    }

    /** Nullable flag: {@code date == null ? null : date.hasTime()}. */
    public static Boolean hasTimeOf(TaskDate date) {
        return date == null ? null : date.hasTime;
    }

    /** True when {@code value} falls exactly on a UTC day boundary (00:00:00.000). */
    public static boolean isUtcMidnight(Date value) {
        // 86_400_000 ms is one day. Epoch millis count no leap seconds, so every UTC midnight is
        // an exact multiple.
        return value != null && Math.floorMod(value.getTime(), 86_400_000L) == 0L;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof TaskDate that) {
            // The same instant as a day and as a moment are not equal.
            return hasTime == that.hasTime && value.getTime() == that.value.getTime();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(value.getTime(), hasTime);
    }

    @Override
    public String toString() {
        return hasTime ? value.toInstant().toString() : bareDay(value);
    }

    private static String bareDay(Date value) {
        // A date-only value that is not at midnight is cut to its UTC day, whatever the server
        // zone.
        return DateTimeFormatter.ISO_LOCAL_DATE.format(value.toInstant().atOffset(ZoneOffset.UTC));
    }

    static final class Serializer extends ValueSerializer<TaskDate> {

        @Override
        public void serialize(TaskDate date, JsonGenerator gen, SerializationContext ctxt) {
            if (date.hasTime) {
                // Goes through the context, so the mapper's configured Date format applies.
                ctxt.defaultSerializeDateValue(date.value, gen);
            } else {
                gen.writeString(bareDay(date.value));
            }
        }
    }

    static final class Deserializer extends StdDeserializer<TaskDate> {

        Deserializer() {
            super(TaskDate.class);
        }

        @Override
        public TaskDate deserialize(JsonParser parser, DeserializationContext context) {
            if (parser.hasToken(JsonToken.VALUE_STRING)) {
                // Surrounding whitespace is ignored.
                String text = parser.getString().trim();
                // A blank string reads as null rather than an error.
                if (text.isEmpty()) {
                    return null;
                }
                // Only the exact four-two-two digit form counts as a day. Single-digit months or
                // days fall through to standard parsing.
                if (BARE_DAY.matcher(text).matches()) {
                    // Anchoring the day at UTC midnight makes it serialize back to the same
                    // string.
                    return day(Date.from(LocalDate.parse(text)
                            .atStartOfDay(ZoneOffset.UTC).toInstant()));
                }
            }
            // Anything else goes through Jackson's standard Date parsing as an exact moment.
            return moment(_parseDate(parser, context));
        }
    }
}
