/*
 * Stand-in for the cz.jaybee intelhex library, which no registry here serves: a small working
 * Intel HEX parser with only the members the program calls.
 */
package cz.jaybee.intelhex;

/**
 * Thrown by Parser for a malformed record or a bad checksum.
 */
public class IntelHexException extends Exception {

    public IntelHexException(String message) {
        super(message);
    }

}
