/*
 * Drives the window without a serial device: the saved unit and speed choices at start, the metric
 * to imperial conversion, XLSX export, write errors, DMP backup and reload, loading odd records,
 * and saveCSV. Tests that depend on units first set uint_type in the same Preferences node the
 * controller reads, because stored preferences persist across tests and runs. DMP content comes
 * from FxTest's MEMORY or from dmp(section(...)) and is always picked through the native file
 * dialog.
 */
package com.garribex.mnemobridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What needs no device: start, unit choice, XLSX export, DMP backup and load, saveCSV.
 */
class WindowTest extends FxTest {

    /**
     * userNodeForPackage gives the node of the com.garribex.mnemobridge package. Values written
     * here outlive the test, so a test that depends on a key sets it first.
     */
    static final Preferences PREFS = Preferences.userNodeForPackage(MnemoBridge.class);

    @TempDir
    Path dir;

    /**
     * Writes the text to a temporary file and picks it in the Open DMP File dialog. press returns
     * at once, since the handler waits inside that dialog.
     */
    void load(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, content);
        press("loadButton");
        answerFileDialog("Open DMP File", file);
    }

    @Test
    void startFillsUnitsAndSpeedsWithTheSavedChoices() throws Exception {
        PREFS.put("uint_type", "Imperial");
        // With com_speed removed, the speed shown is the default, 9600, as asserted below.
        PREFS.remove("com_speed");
        // Starts through MnemoBridge.start rather than open() to cover the real start path. scene
        // is assigned so that close() hides the window.
        scene = fx(() -> {
            Stage stage = new Stage();
            new MnemoBridge().start(stage);
            return stage.getScene();
        });
        ComboBox<String> units = node("unitComboBox");
        ChoiceBox<String> speeds = node("speedChoiceBox");
        assertEquals(List.of("Metric", "Imperial"), fx(units::getItems));
        assertEquals("Imperial", fx(units::getValue));
        assertEquals(List.of("9600", "19200", "38400", "57600", "115200"), fx(speeds::getItems));
        assertEquals("9600", fx(speeds::getValue));
        // No device has been found, so there is no port to read or update through.
        assertTrue(fx(((Node) node("actionAccordion"))::isDisabled));
    }

    @Test
    void chosenUnitIsSavedAndImperialConvertsTheNextLoad() throws Exception {
        // Starting from Metric makes the selection of Imperial a change that must be stored.
        PREFS.put("uint_type", "Metric");
        open();
        ComboBox<String> units = node("unitComboBox");
        fx(() -> {
            // Selecting in the selection model is enough for the choice to be saved; no other
            // action follows before the check.
            units.getSelectionModel().select("Imperial");
            return null;
        });
        assertEquals("Imperial", PREFS.get("uint_type", null));
        load("memory.dmp", MEMORY);
        Shot shot = sections().get(0).getShots().get(0);
        // 1234 and 500 hundredths of a metre are 4048.56 and 1640.42 hundredths of a foot.
        assertEquals(40.49, shot.getLength());
        assertEquals(16.4, shot.getDepthIn());
    }

    @Test
    void exportWritesASheetPerSection() throws Exception {
        PREFS.put("uint_type", "Metric");
        open();
        press("exportButton");
        // With nothing loaded, export stops at the No Data alert before any file dialog.
        assertEquals("No Data", answerAlert(ButtonType.OK));
        load("memory.dmp", MEMORY);
        Path file = dir.resolve("sections.xlsx");
        press("exportButton");
        // Confirming the all-sections question leads to the Save Data File dialog.
        assertEquals("Export all sections ?", answerAlert(ButtonType.OK));
        answerFileDialog("Save Data File", file);
        waitUntil(() -> Files.exists(file));
        try (XSSFWorkbook workbook = new XSSFWorkbook(file.toFile())) {
            // One sheet per section, named -index-name with the index counting from 1.
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals("-2-DEF", workbook.getSheetName(1));
            // DEF has three shots on rows 6 to 8, so its last row is 8, one more than ABC's 7.
            assertEquals(8, workbook.getSheetAt(1).getLastRowNum());
            Sheet sheet = workbook.getSheet("-1-ABC");
            assertEquals(List.of("ABC"), cells(sheet.getRow(1)));
            assertEquals(List.of("Direction: IN", "Unit: Metric"), cells(sheet.getRow(2)));
            assertEquals(List.of("Date: 2023-05-14"), cells(sheet.getRow(3)));
            // The header row lists Shot's fields in declaration order, as exportXLS reads them by
            // reflection.
            assertEquals(List.of("typeShot", "headingIn", "headingOut", "length", "depthIn", "depthOut", "pitchIn", "pitchOut", "markerIndex"),
                cells(sheet.getRow(5)));
            // Headings and pitches are divided by 10 (1240 → 124.0, -45 → -4.5), while length and
            // depths keep their converted values (12.34, 6.5). markerIndex 0 comes out as 0.0, a
            // numeric cell.
            assertEquals(List.of("STD", "123.4", "124.0", "12.34", "5.0", "6.5", "-4.5", "5.0", "0.0"), cells(sheet.getRow(6)));
            assertEquals("EOC", cells(sheet.getRow(7)).get(0));
            // The EOC shot also gets a row, and nothing follows it.
            assertEquals(7, sheet.getLastRowNum());
        }
    }

    @Test
    void exportAndBackUpShowWhyTheFileCouldNotBeWritten() throws Exception {
        open();
        load("memory.dmp", MEMORY);
        press("exportButton");
        answerAlert(ButtonType.OK);
        // Files cannot be created under /proc, so the write fails and the alert must begin with
        // the path.
        answerFileDialog("Save Data File", Path.of("/proc/sections.xlsx"));
        assertTrue(answerAlert(ButtonType.OK).startsWith("/proc/sections.xlsx"));
        press("backUpButton");
        answerFileDialog("Save Memeory", Path.of("/proc/backup.dmp"));
        assertTrue(answerAlert(ButtonType.OK).startsWith("/proc/backup.dmp"));
    }

    /**
     * Uses Cell.toString, so numeric cells read as doubles such as 0.0. The row's iterator visits
     * only cells that exist.
     */
    static List<String> cells(Row row) {
        List<String> values = new ArrayList<>();
        row.forEach(cell -> values.add(cell.toString()));
        return values;
    }

    @Test
    void backUpThenLoadGivesTheSameSections() throws Exception {
        open();
        load("memory.dmp", MEMORY);
        String before = describe(sections());
        Path backup = dir.resolve("backup.dmp");
        press("backUpButton");
        answerFileDialog("Save Memeory", backup);
        waitUntil(() -> Files.exists(backup));
        // The backup text must equal MEMORY itself, one signed decimal and ';' per byte, so a load
        // and a backup round-trip exactly.
        assertEquals(MEMORY, Files.readString(backup));
        load("backup.dmp", Files.readString(backup));
        assertEquals(before, describe(sections()));
        // An empty DMP file yields no sections and the No Data alert.
        load("empty.dmp", "");
        assertEquals("No Data", answerAlert(ButtonType.OK));
    }

    @Test
    void loadEndsASectionAtAnUnknownShotTypeAndStopsAtAnUnknownDirection() throws Exception {
        PREFS.put("uint_type", "Metric");
        open();
        // Type 7 is past TypeShot's four values, so ABC ends there without that shot. NEW, with
        // year byte 0x1A and direction 1, loads as usual. Direction 2 matches no SurveyDirection,
        // so loading stops and DEF is dropped.
        load("odd.dmp", dmp(
            section(0x17, "ABC", 0,
                new short[]{2, 1234, 1240, 1234, 500, 650, -45, 50, 0},
                new short[]{7, 0, 0, 0, 0, 0, 0, 0, 0}),
            section(0x1A, "NEW", 1,
                new short[]{3, 0, 0, 0, 0, 0, 0, 0, 0}),
            section(0x16, "DEF", 2,
                new short[]{3, 0, 0, 0, 0, 0, 0, 0, 0})));
        assertEquals("ABC 2023-05-14T10:30 IN STD/1234/12.34; NEW 2026-05-14T10:30 OUT EOC/0/0.0", describe(sections()));
    }

    @Test
    void saveCSVWritesTheSectionInTheWorkingDirectory() throws Exception {
        PREFS.put("uint_type", "Metric");
        open();
        load("memory.dmp", MEMORY);
        // saveCSV writes Poucet-<name>.csv in the working directory, so finally removes it even
        // when the assertion fails.
        Path csv = Path.of("Poucet-ABC.csv");
        try {
            controller.saveCSV(sections().get(0));
            // Each shot line holds heading in, heading out, length, depth in and depth out, then a
            // trailing comma. Headings stay raw (1234), unlike the XLSX export.
            assertEquals(List.of("ABC,Direction : IN", "1234,1240,12.34,5.0,6.5,", "0,0,0.0,0.0,0.0,"), Files.readAllLines(csv));
        } finally {
            Files.deleteIfExists(csv);
        }
    }

}
