/*
 * Stand-in for the cz.jaybee intelhex library, which no registry here serves: a small working
 * Intel HEX parser with only the members the program calls.
 */
package cz.jaybee.intelhex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads Intel HEX records from a stream: data records (00) go to the listener with their full
 * address, extended segment (02) and extended linear (04) records set the upper address, start
 * address records (03, 05) are skipped, and the end of file record (01) calls eof().
 */
public class Parser {

    private final InputStream input;
    private DataListener listener;

    public Parser(InputStream input) {
        this.input = input;
    }

    public void setDataListener(DataListener listener) {
        this.listener = listener;
    }

    public void parse() throws IntelHexException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.US_ASCII));
        long upperAddress = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            byte[] record = decode(line);
            int length = record[0] & 0xFF;
            int address = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
            int type = record[3] & 0xFF;
            byte[] data = new byte[length];
            System.arraycopy(record, 4, data, 0, length);
            switch (type) {
                case 0x00:
                    listener.data(upperAddress + address, data);
                    break;
                case 0x01:
                    listener.eof();
                    return;
                case 0x02:
                    upperAddress = (long) readWord(data, line) << 4;
                    break;
                case 0x04:
                    upperAddress = (long) readWord(data, line) << 16;
                    break;
                case 0x03:
                case 0x05:
                    break;
                default:
                    throw new IntelHexException("Unknown record type " + type + ": " + line);
            }
        }
    }

    /**
     * Turns ":LLAAAATTDD..CC" into its bytes, checking the length and the checksum.
     */
    private static byte[] decode(String line) throws IntelHexException {
        if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
            throw new IntelHexException("Malformed record: " + line);
        }
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            int high = Character.digit(line.charAt(1 + 2 * i), 16);
            int low = Character.digit(line.charAt(2 + 2 * i), 16);
            if (high < 0 || low < 0) {
                throw new IntelHexException("Malformed record: " + line);
            }
            record[i] = (byte) (high * 16 + low);
            sum += high * 16 + low;
        }
        if ((record[0] & 0xFF) + 5 != record.length) {
            throw new IntelHexException("Wrong record length: " + line);
        }
        if ((sum & 0xFF) != 0) {
            throw new IntelHexException("Bad checksum: " + line);
        }
        return record;
    }

    private static int readWord(byte[] data, String line) throws IntelHexException {
        if (data.length != 2) {
            throw new IntelHexException("Malformed address record: " + line);
        }
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

}
