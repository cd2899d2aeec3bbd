package com.eldanix.calendar.holidays;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Public-holiday and transferred-working-day data per country, loaded from
 * {@code /calendar/holidays.json} once and answered from memory.
 */
@Component
public class HolidayCalendar {

    /**
     * The leading slash resolves from the classpath root. A missing resource gives a null stream
     * and an empty calendar.
     */
    private static final String RESOURCE = "/calendar/holidays.json";

    /** ISO code -> display name, in the order of the data file. */
    private final Map<String, String> names;

    /** ISO code -> days, each set already sorted by date. */
    private final Map<String, List<Day>> days;

    public enum Kind {
        HOLIDAY, DAY_OFF, WORKING_DAY, SHORT_DAY
    }

    public record Day(LocalDate date, Kind type, String name) {
    }

    public record Country(String code, String name) {
    }

    public HolidayCalendar() {
        this(HolidayCalendar.class.getResourceAsStream(RESOURCE));
    }

    /** Reads the data from the given stream; a null stream yields no data. */
    HolidayCalendar(InputStream source) {
        Map<String, String> nameMap = new LinkedHashMap<>();
        Map<String, List<Day>> dayMap = new LinkedHashMap<>();
        if (source != null) {
            // Try-with-resources closes the stream it was handed, even on success.
            try (InputStream in = source) {
                JsonNode countries = new ObjectMapper()
                        .readTree(in).path("countries");
                countries.fields().forEachRemaining(entry -> {
                    // Codes are upper-cased. Keys differing only in case overwrite each other; the
                    // first key's position is kept.
                    String code = entry.getKey().toUpperCase(Locale.ROOT);
                    nameMap.put(code, entry.getValue().path("name").asText(code));
                    List<Day> list = new ArrayList<>();
                    for (var day : entry.getValue().path("days")) {
                        list.add(new Day(
                                LocalDate.parse(day.path("date").asText()),
                                Kind.valueOf(day.path("type").asText("HOLIDAY")),
                                day.path("name").asText("")));
                    }
                    // between() relies on this sort to return days in date order.
                    list.sort((a, b) -> a.date().compareTo(b.date()));
                    dayMap.put(code, Collections.unmodifiableList(list));
                });
            } catch (IOException | RuntimeException broken) {
                // A broken data file must degrade to "no holidays", never to a down endpoint.
                nameMap.clear();
                dayMap.clear();
            }
        }
        this.names = Collections.unmodifiableMap(nameMap);
        this.days = Collections.unmodifiableMap(dayMap);
    }

    /** The full catalogue of carried countries. */
    public List<Country> countries() {
        return names.entrySet().stream()
                .map(e -> new Country(e.getKey(), e.getValue()))
                .toList();
    }

    /**
     * Days for a country inside {@code [from, to]}, sorted by date.
     *
     * <p>A country we do not carry yields an EMPTY list rather than an error.
     */
    public List<Day> between(String country, LocalDate from, LocalDate to) {
        // Null arguments or a reversed range give an empty list, never an error. Both ends are
        // inclusive.
        if (country == null || from == null || to == null || to.isBefore(from)) {
            return List.of();
        }
        // The country lookup ignores case because keys were upper-cased at load.
        List<Day> all = days.get(country.toUpperCase(Locale.ROOT));
        if (all == null) {
            return List.of();
        }
        return all.stream().filter(day -> !day.date().isBefore(from) && !day.date().isAfter(to)).toList();
    }
}
