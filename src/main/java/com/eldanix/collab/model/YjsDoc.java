package com.eldanix.collab.model;

import java.sql.Timestamp;

/**
 * Plain holder of one yjs_docs row: the document id and whether its Yjs state was already
 * bootstrapped from the stored content.
 */
public class YjsDoc {
    private String docId;
    private boolean bootstrapped;
    private Timestamp createdAt;
    private Timestamp updatedAt;

    public YjsDoc() {}

    public String getDocId() { return docId; }
    public void setDocId(String docId) { this.docId = docId; }

    public boolean isBootstrapped() { return bootstrapped; }
    public void setBootstrapped(boolean bootstrapped) { this.bootstrapped = bootstrapped; }

    public Timestamp getCreatedAt() { return createdAt; }
    public void setCreatedAt(Timestamp createdAt) { this.createdAt = createdAt; }

    public Timestamp getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Timestamp updatedAt) { this.updatedAt = updatedAt; }
}
