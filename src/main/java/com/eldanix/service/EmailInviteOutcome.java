/*
 * Result of trying to send an invitation or letter immediately.
 */
package com.eldanix.service;

public enum EmailInviteOutcome { SENT, QUEUED, MAIL_DISABLED, FAILED }
