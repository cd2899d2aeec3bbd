package com.eldanix.mailbox.identity;

/** Last known validation state of a send identity. */
public enum MailIdentityValidation { OK, INVALID, UNKNOWN }
