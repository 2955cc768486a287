/*
 * Runs the window against a serial device program, stubs/DeviceStandIn.java, which socat exposes
 * as a pseudo-terminal at LINK. The class setup starts it once, and each test opens a fresh window
 * and drives it through FxTest's press, waitUntil and answer helpers. The device rereads
 * MEMORY_FILE on every read command and writes its flash image to FLASH_FILE only on the final
 * frame of an update. So tests rewrite or delete those files before acting and inspect them
 * afterwards.
 */
package com.garribex.mnemobridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What needs the device, through jSerialComm and stubs/DeviceStandIn.java joined by socat to a
 * pseudo-terminal: find the device, read its memory, update and cancel.
 */
class DeviceTest extends FxTest {

    /**
     * socat creates this symlink to its pseudo-terminal. stopDevice deletes it, so a refresh made
     * while the device is down finds no port.
     */
    static final Path LINK = Path.of("/dev/tty.usbmodemtest");
    /**
     * Holds the memory and flash files, the HEX files the update tests write, and the device log.
     */
    static final Path DEVICE = Path.of("target/device");
    static final Path MEMORY_FILE = DEVICE.resolve("memory.dmp");
    static final Path FLASH_FILE = DEVICE.resolve("flash.bin");
    /**
     * Shared by every test; refreshFindsTheDeviceOnlyWhileItIsThere stops socat and starts a new
     * one, which reassigns this field.
     */
    static Process socat;

    @BeforeAll
    static void startDevice() throws Exception {
        Files.createDirectories(DEVICE);
        // The old log is deleted so the "ready" check below can only match output from this run.
        Path log = DEVICE.resolve("device.log");
        Files.deleteIfExists(log);
        // The raw mode with echo=0 keeps bytes the controller writes from coming back as answers.
        // The device prints its ready line on stderr, which the wait loop expects to find in this
        // log.
        socat = new ProcessBuilder("socat", "pty,link=" + LINK + ",raw,echo=0",
            "EXEC:java stubs/DeviceStandIn.java " + MEMORY_FILE + " " + FLASH_FILE)
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Waits at most 300 × 100 ms, 30 s, for both the link and the ready line; the assertion
        // below checks only the link.
        for (int i = 0; i < 300 && !(Files.exists(LINK) && Files.readString(log).contains("ready")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(LINK), "socat made no link");
    }

    @AfterAll
    static void stopDevice() throws Exception {
        socat.destroy();
        socat.waitFor(10, TimeUnit.SECONDS);
        // The link is also deleted in case socat left it behind, so a later refresh lists no port.
        Files.deleteIfExists(LINK);
    }

    @Test
    void refreshFindsTheDeviceOnlyWhileItIsThere() throws Exception {
        open();
        press("refreshButton");
        // CONNECTED alone is not enough: the accordion holding the read and update actions must
        // also have become enabled.
        waitUntil(() -> controller.getMessage().equals("CONNECTED") && !((Node) node("actionAccordion")).isDisabled());
        // Stopping socat removes the port between the two refreshes. startDevice at the end
        // restores it for later tests, because @BeforeAll runs only once.
        stopDevice();
        press("refreshButton");
        waitUntil(() -> controller.getMessage().equals("NOT CONNECTED"));
        startDevice();
    }

    @Test
    void readListsTheSectionsOfTheMemory() throws Exception {
        Files.writeString(MEMORY_FILE, MEMORY);
        open();
        press("readButton");
        waitUntil(() -> !((ListView<?>) node("listSection")).getItems().isEmpty());
        // Raw length 1234 becomes 12.34 and 250 becomes 2.5, so lengths arrive in hundredths. Each
        // section keeps its closing EOC shot in the list.
        assertEquals("ABC 2023-05-14T10:30 IN STD/1234/12.34,EOC/0/0.0; "
            + "DEF 2022-05-14T10:30 OUT CSA/900/2.5,STD/10/0.3,EOC/0/0.0", describe(sections()));
        // With an empty file, readMemory returns zero bytes and the device sends nothing. The
        // controller must then alert and leave the list empty rather than keep the earlier
        // sections.
        Files.writeString(MEMORY_FILE, "");
        press("readButton");
        assertEquals("Empty memory or wrong Connection speed", answerAlert(ButtonType.OK));
        assertTrue(sections().isEmpty());
    }

    /**
     * Writes a HEX file of size random bytes from 0x0800, and 4 bytes at 0x10100 behind an extended linear address record; returns the random bytes.
     */
    static byte[] firmware(Path hex, int size) throws Exception {
        byte[] data = new byte[size];
        // A fixed seed gives the same bytes on every run, so a failing transfer can be reproduced.
        new Random(1).nextBytes(data);
        StringBuilder text = new StringBuilder();
        // Callers pass multiples of 16 (2048 and 64 KiB), since copyOfRange would pad a shorter
        // last slice with zeros.
        for (int offset = 0; offset < data.length; offset += 16) {
            text.append(record(0x0800 + offset, 0x00, Arrays.copyOfRange(data, offset, offset + 16)));
        }
        // Type 04 with data 00 01 sets the upper address bits to 0x0001, so the next record's
        // 0x0100 lands at 0x10100.
        text.append(record(0, 0x04, new byte[]{0x00, 0x01}));
        text.append(record(0x0100, 0x00, new byte[]{0x11, 0x22, 0x33, 0x44}));
        // Type 01 with no data is the end-of-file record that makes the parser call eof().
        text.append(record(0, 0x01, new byte[0]));
        Files.writeString(hex, text);
        return data;
    }

    /**
     * Builds one Intel HEX line: byte count, 16-bit big-endian address, type, data, then the
     * checksum, all as uppercase hex pairs.
     */
    static String record(int address, int type, byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(data.length);
        // write(int) keeps only the low 8 bits, so address >> 8 and address give the high and low
        // bytes; 0x0810 gives 08 then 10.
        bytes.write(address >> 8);
        bytes.write(address);
        bytes.write(type);
        bytes.writeBytes(data);
        int sum = 0;
        StringBuilder line = new StringBuilder(":");
        for (byte value : bytes.toByteArray()) {
            // The bytes are summed as signed values. Only the low 8 bits of the sum are used, so
            // the sign does not change the checksum.
            sum += value;
            line.append(String.format("%02X", value & 0xFF));
        }
        // -sum & 0xFF makes all bytes plus the checksum add to 0 mod 256. For the EOF record 00 00
        // 00 01 the sum is 1, so the checksum is FF.
        return line.append(String.format("%02X%n", -sum & 0xFF)).toString();
    }

    /**
     * Deletes the old flash image so that only this update can create it, then picks the HEX file
     * and accepts the alert with the device instructions.
     */
    void startUpdate(Path hex) throws Exception {
        Files.deleteIfExists(FLASH_FILE);
        open();
        press("updateButton");
        answerFileDialog("Open HEX File", hex);
        assertTrue(answerAlert(ButtonType.OK).startsWith("Select >Options->Settings->UPDATE<"));
    }

    @Test
    void updateWritesTheHexFileToTheFlash() throws Exception {
        Path hex = DEVICE.resolve("firmware.hex");
        byte[] data = firmware(hex, 2048);
        startUpdate(hex);
        // FLASH_FILE is read only after DONE ! appears, because the device writes it only on the
        // final frame.
        waitUntil(() -> controller.getMessage().equals("DONE !"));
        byte[] flash = Files.readAllBytes(FLASH_FILE);
        assertArrayEquals(data, Arrays.copyOfRange(flash, 0x0800, 0x0800 + data.length));
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44}, Arrays.copyOfRange(flash, 0x10100, 0x10104));
        // The byte after the data must still hold the erased value 0xFF, so nothing was written
        // past the file's records.
        assertEquals((byte) 0xFF, flash[0x0800 + data.length]);
    }

    @Test
    void aHexFileThatFailsToParseReleasesThePortAndTheButtons() throws Exception {
        Path hex = DEVICE.resolve("broken.hex");
        // The non-hex digits ZZ make Parser.decode throw on the first record.
        Files.writeString(hex, ":10080000ZZ\n");
        startUpdate(hex);
        // The handler has returned once it has logged the handshake.
        waitUntil(() -> ((ListView<?>) node("comListView")).getItems().contains("AUTOBAUD V"));
        assertFalse(fx(((Node) node("updateButton"))::isDisabled));
        // After the parse failure, the update button must be usable again and the controller's
        // port closed.
        assertFalse(controller.comPort.isOpen());
    }

    @Test
    void cancelStopsTheUpdateDuringTheWrites() throws Exception {
        Path hex = DEVICE.resolve("long.hex");
        // 64 KiB of data is 4096 data records, enough writes for the cancel to arrive while PROG:
        // messages are still showing.
        firmware(hex, 64 * 1024);
        startUpdate(hex);
        waitUntil(() -> controller.getMessage().startsWith("PROG:"));
        press("cancelButton");
        waitUntil(() -> controller.getMessage().equals("CANCELLED !"));
        for (String button : new String[]{"updateButton", "readButton", "refreshButton"}) {
            assertFalse(fx(() -> ((Node) node(button)).isDisabled()), button);
        }
        // FLASH_FILE was deleted in startUpdate and is recreated only by the final frame, so its
        // absence shows the transfer stopped before the end.
        assertFalse(Files.exists(FLASH_FILE), "the final frame was sent");
    }

}
