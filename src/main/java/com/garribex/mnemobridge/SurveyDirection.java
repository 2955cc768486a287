package com.garribex.mnemobridge;

/**
 * Survey directions, indexed by the direction byte 0 and 1 of a memory record.
 */
public enum SurveyDirection {
    /**
     * Order is the direction byte; a byte of 2 stops loading.
     */
    IN, OUT
}
