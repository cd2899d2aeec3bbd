package com.eldanix.network.presence;

public enum VerificationStatus {
    SELF_VERIFIED,
    SIGNATURE_VERIFIED,
    /** Not verified; {@link #signatureHolds()} is false. */
    UNVERIFIED;

    /**
     * Both SELF_VERIFIED and SIGNATURE_VERIFIED return true here.
     */
    public boolean signatureHolds() {
        return this != UNVERIFIED;
    }
}
