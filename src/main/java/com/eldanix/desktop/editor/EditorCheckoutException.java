package com.eldanix.desktop.editor;

/** A checkout or save of a local editor file that could not be done, with the reason. */
public class EditorCheckoutException extends RuntimeException {

    public enum Failure {
        NO_SERVER,
        ATTACHMENT_NOT_FOUND,
        CONTENT_UNAVAILABLE,
        LOCAL_FILE_EMPTY
    }

    private final Failure failure;

    public EditorCheckoutException(Failure failure) {
        super(failure.name());
        this.failure = failure;
    }

    public Failure failure() {
        return failure;
    }
}
