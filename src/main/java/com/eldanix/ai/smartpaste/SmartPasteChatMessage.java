/*
 * Holds one chat turn's role and text, sent as one request message.
 */
package com.eldanix.ai.smartpaste;

public record SmartPasteChatMessage(String role, String content) {
}
