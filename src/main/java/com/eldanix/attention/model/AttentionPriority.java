/*
 * Priority levels stored by name in AttentionFact, which defaults to MED.
 */
package com.eldanix.attention.model;

public enum AttentionPriority {HIGH, MED, LOW}
