package com.eldanix.ai.registry;

/**
 * Ответ HTTP. Когда ответа нет, {@code status} равен 0, а {@code failure} содержит причину.
 */
public record AiHttpAnswer(int status, String body, String failure) {

    /**
     * Any 2xx counts as success. Status 0, meaning no answer, is never ok.
     */
    public boolean ok() {
        return status >= 200 && status < 300;
    }

    /** Ключ отклонён. */
    public boolean rejected() {
        return status == 401 || status == 403;
    }
}
