package com.eldanix.mailbox.identity;

/** Relationship of the envelope sender to the connected account. */
public enum MailIdentityType { SELF, SEND_AS, ON_BEHALF }
