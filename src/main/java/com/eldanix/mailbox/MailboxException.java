/*
 * Runtime exception carrying only a MailboxErrorCode; the message stays null, and the cause-taking
 * constructor also turns off suppression and stack-trace capture.
 */
package com.eldanix.mailbox;

public class MailboxException extends RuntimeException {

    private final MailboxErrorCode code;

    public MailboxException(MailboxErrorCode code) {
        super((String) null);
        this.code = code;
    }

    public MailboxException(MailboxErrorCode code, Throwable cause) {
        super(null, cause, false, false);
        this.code = code;
    }

    public MailboxErrorCode code() {
        return code;
    }
}
