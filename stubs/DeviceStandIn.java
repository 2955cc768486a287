/*
 * Stand-in for the cave-survey instrument, a device these machines lack. It speaks the serial
 * protocol of FXMLDocumentController on its standard input and output; socat joins it to a
 * pseudo-terminal that jSerialComm lists as a port:
 *
 *   socat pty,link=/dev/tty.usbmodem0,raw,echo=0 EXEC:"java stubs/DeviceStandIn.java MEMORY FLASH"
 *
 * MEMORY is a DMP file (each byte as a signed decimal followed by ';') sent on a read; FLASH is
 * where the final frame of an update writes the 128 KiB flash image.
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class DeviceStandIn {

    static final int READ_MEMORY = 0x43;
    static final int AUTOBAUD = 0x55;
    static final int COMMAND_SUCCESS = 0x01;
    static final int ERROR_ADDRESS_OUT_OF_RANGE = 0xFE;
    static final int ERROR_INVALID_COMMAND = 0xFF;
    static final int FLASH_SIZE = 128 * 1024;

    public static void main(String[] args) throws IOException {
        Path memory = Path.of(args[0]);
        Path flashFile = Path.of(args[1]);
        byte[] flash = new byte[FLASH_SIZE];
        Arrays.fill(flash, (byte) 0xFF);
        DataInputStream in = new DataInputStream(System.in);
        OutputStream out = System.out;
        System.err.println("ready: memory " + memory + ", flash " + flashFile);
        int first;
        while ((first = in.read()) >= 0) {
            if (first == READ_MEMORY) {
                byte[] date = new byte[5];
                in.readFully(date);
                System.err.printf("date: %d-%d-%d %d:%d%n", date[0], date[1], date[2], date[3], date[4]);
                out.write(readMemory(memory));
                out.flush();
            } else if (first == AUTOBAUD) {
                int command = in.read();
                // The handshake is 9 bytes long, every other frame has a 10-byte header.
                byte[] header = new byte[10];
                header[0] = (byte) first;
                header[1] = (byte) command;
                in.readFully(header, 2, command == 0x00 ? 7 : 8);
                int address = (header[6] & 0xFF) | (header[7] & 0xFF) << 8 | (header[8] & 0xFF) << 16 | (header[9] & 0xFF) << 24;
                byte[] data = new byte[command == 0x02 ? header[2] & 0xFF : 0];
                in.readFully(data);
                int status = COMMAND_SUCCESS;
                if (address < 0 || address + data.length > FLASH_SIZE) {
                    status = ERROR_ADDRESS_OUT_OF_RANGE;
                } else if (command == 0x03) {
                    Arrays.fill(flash, address, FLASH_SIZE, (byte) 0xFF);
                } else if (command == 0x02) {
                    System.arraycopy(data, 0, flash, address, data.length);
                } else if (command == 0x09) {
                    Files.write(flashFile, flash);
                } else if (command != 0x00) {
                    status = ERROR_INVALID_COMMAND;
                }
                byte[] answer = Arrays.copyOf(header, command == 0x00 ? 25 : 11);
                answer[10] = (byte) status;
                out.write(answer);
                out.flush();
            }
        }
    }

    /**
     * A missing or empty file is an empty memory.
     */
    static byte[] readMemory(Path memory) throws IOException {
        if (!Files.exists(memory)) {
            return new byte[0];
        }
        String[] values = Files.readString(memory).replaceAll("\\s", "").split(";");
        byte[] bytes = new byte[values.length];
        int count = 0;
        for (String value : values) {
            if (!value.isEmpty()) {
                bytes[count++] = Byte.parseByte(value);
            }
        }
        return Arrays.copyOf(bytes, count);
    }

}
