/*
 * Mutable request body holding two optional secret strings, read and written through plain getters
 * and setters.
 */
package com.eldanix.dto.user;

public class UserAiProfileUpdateRequestDTO {

    /**
     * Neither setter validates or trims input, so null or blank values pass through unchanged.
     */
    private String openAiApiKey;
    private String mcpSecretKey;

    public String getOpenAiApiKey() {
        return openAiApiKey;
    }

    public void setOpenAiApiKey(String openAiApiKey) {
        this.openAiApiKey = openAiApiKey;
    }

    public String getMcpSecretKey() {
        return mcpSecretKey;
    }

    public void setMcpSecretKey(String mcpSecretKey) {
        this.mcpSecretKey = mcpSecretKey;
    }
}
