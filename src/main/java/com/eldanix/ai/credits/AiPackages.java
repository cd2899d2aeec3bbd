package com.eldanix.ai.credits;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.ai.registry.AiNodeSettings;
import com.eldanix.ai.registry.AiNodeSettingsRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * The credit packages on sale, read from the node settings.
 *
 * <p>Prices are in minor units; 100 minor units make one unit.
 */
@Service
public class AiPackages {

    private final AiNodeSettings settings;
    private final ObjectMapper mapper;

    /**
     * 100 minor = 1 unit.
     */
    static final long MINOR_IN_UNIT = 100;

    /**
     * 10,000 basis points are 100%.
     */
    private static final long BASIS_POINTS = 10_000;

    /**
     * One package as the program holds it.
     *
     * @param belowMargin the package's margin is under the threshold the
     *                    settings set
     */
    public record Package(String id, long credits, long priceMinor,
                          String currency, boolean belowMargin) {}


    public AiPackages(AiNodeSettings settings, ObjectMapper mapper) {
        this.settings = settings;
        this.mapper = mapper;
    }

    /**
     * The list exactly as configured. An absent or unreadable list is an
     * empty one.
     */
    public List<Package> list() {
        AiNodeSettingsRow node = settings.get();
        String raw = node.getPackagesJson();
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<Package> out = new ArrayList<>();
        try {
            // Any parse error empties the whole list, not only the bad item.
            for (JsonNode item : mapper.readTree(raw)) {
                String id = item.path("id").asText(null);
                // Items without an id are skipped.
                if (id == null || id.isBlank()) {
                    continue;
                }
                // Missing credits or price read as 0.
                long credits = item.path("credits").asLong(0);
                long priceMinor = item.path("priceMinor").asLong(0);
                out.add(new Package(id, credits, priceMinor, node.getCurrency(),
                        belowMargin(credits, priceMinor,
                                node.getCreditMicroUsd(),
                                node.getRateMicroUsdPerUnit(),
                                node.getMarginThresholdBp())));
            }
        } catch (Exception unreadable) {
            return List.of();
        }
        return out;
    }

    /**
     * Whether the revenue left after paying for the credits is under the
     * margin threshold, in basis points of the revenue.
     */
    static boolean belowMargin(long credits, long priceMinor, long creditMicroUsd,
                               long rateMicroUsdPerUnit, int marginThresholdBp) {
        long cost = Math.max(0, credits) * Math.max(0, creditMicroUsd);
        long revenue = microUsdOf(priceMinor, rateMicroUsdPerUnit);
        // With no revenue, a package is below margin whenever its credits cost anything.
        if (revenue <= 0) {
            return cost > 0;
        }
        // Revenue 1,000,000 and cost 850,000 leave 1,500 bp, below a threshold of 2,000.
        return (revenue - cost) * BASIS_POINTS / revenue < marginThresholdBp;
    }

    /**
     * {@code floor(price * rate / 100)}, negative inputs counted as zero.
     */
    public static long microUsdOf(long priceMinor, long rateMicroUsdPerUnit) {
        // 1,999 minor at 1,000,000 per unit is 19,990,000.
        return Math.floorDiv(Math.max(0, priceMinor) * Math.max(0, rateMicroUsdPerUnit), MINOR_IN_UNIT);
    }

    /**
     * The price in whole units, rounded up.
     */
    public static int unitsOf(long priceMinor) {
        // 1,999 minor is 20 units; 0 is 0.
        return (int) Math.ceilDiv(Math.max(0, priceMinor), MINOR_IN_UNIT);
    }

    public Optional<Package> find(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // Rereads the settings on every call; with repeated ids the first match wins.
        return list().stream().filter(p -> id.equals(p.id())).findFirst();
    }
}
