/*
 * Builds each plan's quota limits from Spring Environment properties named
 * quota.plan.<plan>.<suffix>. When a key is missing or negative, it falls back to fields on
 * PlanType or to separate per-plan properties. forPlan assembles one PlanQuota, and all does so
 * for every PlanType constant.
 */
package com.eldanix.service;

import com.eldanix.model.PlanType;

import java.util.List;
import java.util.Locale;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class QuotaPlanSettings {

    private static final String PREFIX = "quota.plan.";

    public record PlanQuota(
            PlanType plan,
            int storageGb,
            boolean storagePerSeat,
            int memberLimit,
            int fileLimitMb) {
    }

    private final Environment environment;

    public QuotaPlanSettings(Environment environment) {
        this.environment = environment;
    }

    public List<PlanQuota> all() {
        return java.util.Arrays.stream(PlanType.values()).map(this::forPlan).toList();
    }

    public PlanQuota forPlan(PlanType plan) {
        return new PlanQuota(
                plan,
                intSetting(plan, "storage-gb", defaultStorageGb(plan)),
                boolSetting(plan, "storage-per-seat", plan.storagePerSeat),
                intSetting(plan, "members", defaultMemberLimit(plan)),
                intSetting(plan, "file-mb", defaultFileLimitMb(plan)));
    }

    /**
     * PRO with suffix 'members' gives 'quota.plan.pro.members'.
     */
    public static String key(PlanType plan, String suffix) {
        return PREFIX + plan.name().toLowerCase(Locale.ROOT) + "." + suffix;
    }

    /**
     * Zero or negative means unlimited, so ENTERPRISE's default member limit of 0 becomes
     * Integer.MAX_VALUE for comparisons.
     */
    public static int memberLimitForCheck(int memberLimit) {
        return memberLimit <= 0 ? Integer.MAX_VALUE : memberLimit;
    }

    private int defaultStorageGb(PlanType plan) {
        return plan.storageGb;
    }

    private int defaultMemberLimit(PlanType plan) {
        // A switch expression over the enum must cover every constant, so adding a PlanType breaks
        // compilation here until a case is added.
        return switch (plan) {
            case FREE -> environment.getProperty("quota.members.free", Integer.class, 20);
            case PAID -> environment.getProperty("quota.members.paid", Integer.class, 50);
            case PRO -> environment.getProperty("quota.members.pro", Integer.class, 200);
            case BUSINESS -> environment.getProperty("quota.members.business", Integer.class, 500);
            case ENTERPRISE -> 0;
        };
    }

    private int defaultFileLimitMb(PlanType plan) {
        // Every plan other than FREE defaults to 0.
        return plan == PlanType.FREE
                ? environment.getProperty("quota.file.free-mb", Integer.class, 25)
                : 0;
    }

    private int intSetting(PlanType plan, String suffix, int fallback) {
        Integer value = environment.getProperty(key(plan, suffix), Integer.class);
        // Zero is accepted as a real setting; only missing or negative values fall back.
        return value != null && value >= 0 ? value : fallback;
    }

    private boolean boolSetting(PlanType plan, String suffix, boolean fallback) {
        Boolean value = environment.getProperty(key(plan, suffix), Boolean.class);
        return value != null ? value : fallback;
    }
}
