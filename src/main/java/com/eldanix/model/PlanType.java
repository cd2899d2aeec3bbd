package com.eldanix.model;

/**
 * Subscription plans, each with a storage quota in gigabytes and a flag for whether that quota
 * counts per seat. code repeats the constant name, while displayName gives a separate label, so
 * PAID reads as Plus.
 */
public enum PlanType {

	// code, storageGb, storagePerSeat
	FREE("FREE", 5, false),
	PAID("PAID",15, true),
	PRO("PRO",30, true),
	BUSINESS("BUSINESS", 100, true),
	ENTERPRISE("ENTERPRISE", 0, false);

	public final String code;
	public final int storageGb;
	public final boolean storagePerSeat;

	PlanType(String code, int storageGb, boolean storagePerSeat) {
		this.code = code;
		this.storageGb = storageGb;
		this.storagePerSeat = storagePerSeat;
	}
	public String displayName() {
		return switch (this) {
			case FREE -> "Free";
			case PAID -> "Plus";
			case PRO -> "Pro";
			case BUSINESS -> "Business";
			case ENTERPRISE -> "Enterprise";
		};
	}

}
