package com.eldanix.ai.credits;

/** One slice of a usage report; credits in the report's basis. */
public record UsageSlice(String name, long calls, long credits) { }
