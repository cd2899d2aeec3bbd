/*
 * Maps each supported language to a short code that serves as its JSON form. Values are written as
 * that code and read back by case-insensitive match.
 */
package com.eldanix.payload.podcast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Language {
    ENGLISH("en"), ENGLISH_GB("en-gb"), SPANISH("es"),
    FRENCH("fr"), HINDI("hi"), ITALIAN("it"),
    PORTUGUESE("pt"), JAPANESE("ja"), CHINESE("zh"), RUSSIAN("ru");
    private final String value;
    Language(String v){this.value=v;}
    @JsonValue public String value(){return value;}
    /**
     * Trims the input before comparing, so " EN-GB " gives ENGLISH_GB. Null yields null, and an
     * unknown code throws.
     */
    @JsonCreator public static Language fromValue(String v){
        if(v==null)return null;
        for(Language l:values()) if(l.value.equalsIgnoreCase(v.trim())) return l;
        throw new IllegalArgumentException("Unknown language: "+v);
    }
}
