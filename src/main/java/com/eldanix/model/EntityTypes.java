/*
 * Gives each entity kind a fixed integer code that Jackson writes in place of the constant name.
 * Codes are not contiguous: 13 and 19 to 29 have no constant.
 */
package com.eldanix.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum EntityTypes {

    UNKNOWN(0),
    FILE(1),
    DOCUMENT(2),
    DIRECTORY(3),
    CUSTOMER(4),
    USER(5),
    FAVORITE(6),
    EVENT(7),
    CALL(8),
    VISITOR(9),
    RECEPTION(10),
    BIRTHDAY(11),
    MEETING(12),
    CALENDAR(14),
    CONTACT(15),
    APPLICATION(16),
    USER_GROUP(17),
    CLIENT_APPLICATION(18),
    OFFLINE_DOCUMENT(30),
    EMAIL_FOLDER(31),
    EMAIL_MESSAGE(32),
    EMAIL_ATTACHMENT(33),
    ROLE(34),
    EVENT_PARTICIPANT(35),
    ADDRESS_BOOK(36),
    CHANGE_EVENT(37),
    PROJECT(38),
    PROJECT_TASK(39),
    PROJECT_TASK_ACTIVITY(40),
    SPRINT(41),
    AUTH(42),
    CANCEL_EVENT(43),
    ACCEPT_EVENT(44),
    DECLINE_EVENT(45),
    TENTATIVE_EVENT(46),
    ;

    EntityTypes(final int value) {
        this.value = value;
    }

    private final int value;

    @JsonValue
    public int getValue() {
        return this.value;
    }

    /**
     * Does a linear scan of all constants; a code with no match, such as 13 or -1, returns UNKNOWN
     * rather than null or an exception, the same result as code 0.
     */
    public static EntityTypes fromValue(final int value) {
        for (EntityTypes e : values())
            if (e.getValue() == value)
                return e;

        return UNKNOWN;
    }
}
