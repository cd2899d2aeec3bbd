package com.eldanix.model;

/**
 * Role of a user or group on a workspace item, stored by constant name. mO owner, mA admin, mSO
 * sub-owner, mP participant, mG guest. OWNER names the owner role (mO) where an item's creator gets it.
 */
public enum RoleType {
    mO,
    mA,
    mSO,
    mP,
    mG;

    public static final RoleType OWNER = mO;
}
