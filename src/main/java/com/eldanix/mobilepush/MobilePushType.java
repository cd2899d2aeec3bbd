/*
 * Lists the push kinds, each tied to the lowercase string written as the payload's type, and
 * derives from the kind which identifiers validate demands, which Android channel to use and which
 * category applies.
 */
package com.eldanix.mobilepush;

public enum MobilePushType {
  MESSAGE("message"),
  MENTION("mention"),
  INCOMING_CALL("incoming_call"),
  MISSED_CALL("missed_call"),
  CALL_CANCELLED("call_cancelled"),
  CALL_ENDED("call_ended"),
  CONTACT_REQUEST("contact_request"),
  CONTACT_ACCEPTED("contact_accepted"),
  WORKSPACE_EVENT("workspace_event");

  private final String contractValue;

  MobilePushType(String contractValue) {
    this.contractValue = contractValue;
  }

  public String contractValue() {
    return contractValue;
  }

  public boolean requiresRoomId() {
    return this == MESSAGE
        || this == MENTION
        || this == INCOMING_CALL
        || this == MISSED_CALL
        || this == CALL_CANCELLED
        || this == CALL_ENDED;
  }

  public boolean requiresContactId() {
    return this == CONTACT_REQUEST || this == CONTACT_ACCEPTED;
  }

  public boolean isCall() {
    return this == INCOMING_CALL
        || this == MISSED_CALL
        || this == CALL_CANCELLED
        || this == CALL_ENDED;
  }

  /**
   * Each call kind maps to the call channel; every other kind, contact and workspace events
   * included, maps to the message channel.
   */
  public String androidChannelId() {
    return isCall() ? "layers-calls" : "layers-messages";
  }

  public String category() {
    if (this == CONTACT_REQUEST) return "mobile_contact_request";
    if (this == INCOMING_CALL) return "mobile_incoming_call";
    if (this == MESSAGE || this == MENTION) return "mobile_chat_reply";
    return null;
  }
}
