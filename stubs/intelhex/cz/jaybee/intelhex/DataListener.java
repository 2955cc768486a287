/*
 * Stand-in for the cz.jaybee intelhex library, which no registry here serves: a small working
 * Intel HEX parser with only the members the program calls.
 */
package cz.jaybee.intelhex;

/**
 * Receives what Parser reads: each data record at its full address, then the end of file.
 */
public interface DataListener {

    void data(long address, byte[] data);

    void eof();

}
