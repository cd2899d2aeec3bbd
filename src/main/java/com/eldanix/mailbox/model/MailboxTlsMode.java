/*
 * Lists the two transport security modes an account can use: TLS or STARTTLS.
 */
package com.eldanix.mailbox.model;

public enum MailboxTlsMode { TLS, STARTTLS }
