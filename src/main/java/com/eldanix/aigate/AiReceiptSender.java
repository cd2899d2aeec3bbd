/*
 * Defines a plain-text mail channel. Implementers supply only send, and the default methods
 * compose the subject and body for a payment receipt or a credits-exhausted notice and pass them
 * to it.
 */
package com.eldanix.aigate;

import java.time.LocalDate;
import java.util.UUID;

/**
 * Отправка писем ИИ-гейта о платежах и кредитах.
 */
public interface AiReceiptSender {

    void send(String to, String subject, String body);

    default void sendReceipt(String to, AiLetters.Receipt receipt, UUID workspaceId) {
        StringBuilder body = new StringBuilder();
        // Rows are joined as "label: value" lines with a newline only between rows, so the body
        // has no trailing newline.
        for (String[] row : AiLetters.rows("ru", receipt)) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(row[0]).append(": ").append(row[1]);
        }
        send(to, AiLetters.subject("ru", receipt), body.toString());
    }

    default void sendCreditsExhausted(String to, String lang, String workspace, UUID workspaceId,
            LocalDate resetsOn) {
        send(to,
                "Кредиты ИИ закончились: " + workspace,
                "Кредиты ИИ пространства «" + workspace
                        + "» израсходованы. Купить ещё можно во вкладке «Кредиты» раздела «ИИ».");
    }
}
