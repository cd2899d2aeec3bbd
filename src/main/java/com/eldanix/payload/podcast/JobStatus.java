/*
 * Podcast job stages, each written to JSON as its lowercase string and read back by fromValue,
 * which trims and ignores case, maps null to null and throws for unknown text.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum JobStatus {
    PENDING("pending"), PROCESSING("processing"), GENERATING_SCRIPT("generating_script"),
    SYNTHESIZING("synthesizing"), MIXING("mixing"), COMPLETED("completed"), FAILED("failed");
    private final String value;
    JobStatus(String v){this.value=v;}
    @JsonValue public String value(){return value;}
    @JsonCreator public static JobStatus fromValue(String v){
        if(v==null)return null;
        for(JobStatus s:values()) if(s.value.equalsIgnoreCase(v.trim())) return s;
        throw new IllegalArgumentException("Unknown job status: "+v);
    }
}
