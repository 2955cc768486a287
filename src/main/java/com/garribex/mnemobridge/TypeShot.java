package com.garribex.mnemobridge;

/**
 * Shot types, indexed by the type byte 0 to 3 of a memory record; a shot of type EOC ends its
 * section.
 */
public enum TypeShot {
    /**
     * Order is the type byte; a byte past EOC also ends the section.
     */
    CSA, CSB, STD, EOC
}
