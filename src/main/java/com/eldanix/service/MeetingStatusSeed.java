package com.eldanix.service;

/** A status with its group and position in the ordering. */
record MeetingStatusSeed(String name, String group, int orderIndex) {
}
