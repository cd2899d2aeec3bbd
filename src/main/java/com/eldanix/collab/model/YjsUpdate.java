package com.eldanix.collab.model;

import java.sql.Timestamp;

/**
 * Plain holder of one yjs_updates row: a binary Yjs update of a document. The id orders the
 * updates and serves as the polling cursor.
 */
public class YjsUpdate {
    private long id;
    private String docId;
    private Timestamp createdAt;
    private byte[] updateBytes;

    public YjsUpdate() {}

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getDocId() { return docId; }
    public void setDocId(String docId) { this.docId = docId; }

    public Timestamp getCreatedAt() { return createdAt; }
    public void setCreatedAt(Timestamp createdAt) { this.createdAt = createdAt; }

    public byte[] getUpdateBytes() { return updateBytes; }
    public void setUpdateBytes(byte[] updateBytes) { this.updateBytes = updateBytes; }
}
