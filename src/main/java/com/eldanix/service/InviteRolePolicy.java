package com.eldanix.service;

import com.eldanix.model.RoleType;

import java.util.List;

/**
 * The invite rung rule.
 *
 * <p>Rule: an inviter may grant a role iff the requested role is
 * <i>equal to or below</i> their own in the seniority order
 * (mO → mSO → mA → mP → mG). In other words, every member can invite
 * at their own level or any level <em>below</em> them, and no one can
 * invite above themself.
 */
public final class InviteRolePolicy {

    /**
     * List position is seniority: index 0 is the most senior role.
     */
    private static final List<RoleType> SENIORITY = List.of(
            RoleType.mO,
            RoleType.mSO,
            RoleType.mA,
            RoleType.mP,
            RoleType.mG);

    private InviteRolePolicy() {}

    public static boolean canGrant(RoleType inviter, RoleType requested) {
        if (inviter == null || requested == null) return false;
        // A higher index means a more junior role. Example: mA (2) may grant mA or mP (3) but not
        // mSO (1).
        return SENIORITY.indexOf(requested) >= SENIORITY.indexOf(inviter);
    }
}
