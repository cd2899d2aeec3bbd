/*
 * Mutable holder for one client's awareness state in a document: the document id, a numeric client
 * id, the state as JSON text and an update time.
 */
package com.eldanix.collab.model;

public class AwarenessEntry {
    private String docId;
    private long clientId;
    private String stateJson;
    private long updatedAtMs;

    /**
     * Lets callers build an empty entry and fill it through the setters.
     */
    public AwarenessEntry() {}

    public AwarenessEntry(String docId, long clientId, String stateJson, long updatedAtMs) {
        this.docId = docId;
        this.clientId = clientId;
        this.stateJson = stateJson;
        this.updatedAtMs = updatedAtMs;
    }

    public String getDocId() { return docId; }
    public void setDocId(String docId) { this.docId = docId; }

    public long getClientId() { return clientId; }
    public void setClientId(long clientId) { this.clientId = clientId; }

    public String getStateJson() { return stateJson; }
    public void setStateJson(String stateJson) { this.stateJson = stateJson; }

    public long getUpdatedAtMs() { return updatedAtMs; }
    public void setUpdatedAtMs(long updatedAtMs) { this.updatedAtMs = updatedAtMs; }
}
