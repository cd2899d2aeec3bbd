package com.eldanix.network.contact;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Derives the action set a contact card offers from the contact's {@link ContactStatus}.
 * Message/call are offered for every status except {@link ContactStatus#BLOCKED}.
 */
public final class ContactCapabilities {

    /**
     * Declaration order is also the order names() reports actions in, because EnumSet iterates in
     * that order.
     */
    public enum Action {
        OPEN_CARD,
        ADD_CONTACT,
        REQUEST_CONFIRMATION,
        RESEND_REQUEST,
        ACCEPT,
        DECLINE,
        REFRESH_CARD,
        BLOCK,
        UNBLOCK,
        DELETE,
        MESSAGE_PRIMARY_CONTACT,
        CALL_PRIMARY_CONTACT
    }

    private ContactCapabilities() {
    }

    /** Action names for a status. */
    public static List<String> names(ContactStatus status) {
        // For example, BLOCKED gives ["OPEN_CARD", "UNBLOCK"].
        return forStatus(status).stream().map(Enum::name).toList();
    }

    /** {@code true} if the status expands to offer the given action. */
    public static boolean allows(ContactStatus status, Action action) {
        return forStatus(status).contains(action);
    }

    /**
     * The full action set for a status, including message/call unless blocked.
     * A {@code null} status only offers {@link Action#OPEN_CARD}.
     */
    public static Set<Action> forStatus(ContactStatus status) {
        // A missing status still lets the card be opened, and nothing else.
        if (status == null) {
            return EnumSet.of(Action.OPEN_CARD);
        }
        // baseFor builds a new mutable EnumSet on every call, so adding to it here changes no
        // shared state.
        Set<Action> actions = baseFor(status);
        // Blocked is the only status that loses message and call.
        if (status != ContactStatus.BLOCKED) {
            actions.add(Action.MESSAGE_PRIMARY_CONTACT);
            actions.add(Action.CALL_PRIMARY_CONTACT);
        }
        return actions;
    }

    private static Set<Action> baseFor(ContactStatus status) {
        // This has no default branch, so a new ContactStatus constant will not compile until it is
        // mapped here.
        return switch (status) {
            case DISCOVERED -> EnumSet.of(Action.OPEN_CARD, Action.ADD_CONTACT);
            case SAVED_UNCONFIRMED -> EnumSet.of(Action.OPEN_CARD, Action.REQUEST_CONFIRMATION, Action.REFRESH_CARD, Action.BLOCK, Action.DELETE);
            case PENDING_OUTBOUND_CONFIRM -> EnumSet.of(Action.OPEN_CARD, Action.RESEND_REQUEST, Action.REFRESH_CARD, Action.BLOCK, Action.DELETE);
            case PENDING_INBOUND_CONFIRM -> EnumSet.of(Action.OPEN_CARD, Action.ACCEPT, Action.DECLINE, Action.BLOCK);
            case LOCAL_ONLY_CONFIRMED -> EnumSet.of(Action.OPEN_CARD, Action.REQUEST_CONFIRMATION, Action.REFRESH_CARD, Action.BLOCK, Action.DELETE);
            case REMOTE_ONLY_CONFIRMED -> EnumSet.of(Action.OPEN_CARD, Action.REQUEST_CONFIRMATION, Action.REFRESH_CARD, Action.BLOCK, Action.DELETE);
            case MUTUAL_CONFIRMED -> EnumSet.of(Action.OPEN_CARD, Action.REFRESH_CARD, Action.BLOCK, Action.DELETE);
            case BLOCKED -> EnumSet.of(Action.OPEN_CARD, Action.UNBLOCK);
        };
    }
}
