package com.eldanix.minutes;

/**
 * A failure of a minutes run. Carries the stable {@link MinutesErrors} code.
 */
public class MinutesFailure extends RuntimeException {

    private final String code;
    private final boolean beforeAi;

    /**
     * Nothing here checks that code is one of the MinutesErrors values.
     */
    public MinutesFailure(String code, String message, boolean beforeAi) {
        super(message);
        this.code = code;
        this.beforeAi = beforeAi;
    }

    public String code() {
        return code;
    }

    public boolean beforeAi() {
        return beforeAi;
    }
}
