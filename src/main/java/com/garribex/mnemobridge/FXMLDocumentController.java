/*
 * A JavaFX controller that talks to a device over a serial port in three ways. It flashes an Intel
 * HEX firmware image: onUpdate loads the file into pfmBuffer and sends a handshake, the parser's
 * end-of-file callback sets startProg, and the listener on startProg runs the erase, write and
 * final commands on a background thread, then restores the UI. It reads the device memory:
 * onReadEEProm fills transferBuffer, and analyzeTransferBuffer turns those bytes into Section and
 * Shot objects shown as list labels. From those labels, selected sections are exported to XLSX,
 * and the raw bytes can be saved to or loaded from a semicolon-separated DMP text file.
 */
package com.garribex.mnemobridge;

import com.fazecast.jSerialComm.SerialPort;

import cz.jaybee.intelhex.DataListener;
import cz.jaybee.intelhex.IntelHexException;
import cz.jaybee.intelhex.Parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FXMLDocumentController implements Initializable {

    public int numberOfDevices = 0;
    /**
     * onReadEEProm parses this field as the sleep in milliseconds between serial polls; text that
     * is not a whole number makes Long.parseLong throw before anything is sent.
     */
    @FXML
    public TextField waitTimeTextField;
    int[] Bx, By, Bz;
    double magneticFieldB;
    int CALIBRATIONMEASURES = 6;
    int START_MEMORY_LOCATION = 0x0320;
    int ADDRESS_DATETIME = 0x0050;

    public String getMessage() {
        return message.get();
    }

    public void setMessage(String value) {
        message.set(value);
    }

    public StringProperty messageProperty() {
        return message;
    }

    public boolean isCancelProg() {
        return cancelProg.get();
    }

    public BooleanProperty cancelProgProperty() {
        return cancelProg;
    }

    public void setCancelProg(boolean value) {
        cancelProg.set(value);
    }

    /**
     * Bound both ways to messageLabel's text in initialize, so setMessage changes the label; the
     * worker thread therefore only sets it through Platform.runLater.
     */
    private final StringProperty message = new SimpleStringProperty("");

    public boolean isStartProg() {
        return startProg.get();
    }

    public void setStartProg(boolean value) {
        startProg.set(value);
    }

    public BooleanProperty startProgProperty() {
        return startProg;
    }

    /**
     * Set only by onCancelAction while a run is active, polled by the worker's loops between
     * frames, and reset to false by the listener once the run ends.
     */
    private final BooleanProperty cancelProg = new SimpleBooleanProperty(false);

    /**
     * Turning true, from the parser's eof callback, starts the worker thread; the worker sets it
     * back to false through runLater, which runs the listener's cleanup branch.
     */
    private final BooleanProperty startProg = new SimpleBooleanProperty(false);

    /**
     * Address of the last 128-byte block sent; only written here.
     */
    int addressProg;

    @FXML
    private Label versionLabel;

    @FXML
    private Label messageLabel;

    @FXML
    private TextArea readTextArea;
    @FXML
    private ListView listSection;

    @FXML
    private ComboBox unitComboBox;

    /**
     * Preference keys, stored under the node for MnemoBridge's package.
     */
    private static final String UNIT_TYPE = "uint_type";
    private static final String COMSPEED = "com_speed";
    String unitType;

    @FXML
    private ProgressIndicator progressIndicator;

    @FXML
    private Button updateButton;

    @FXML
    private Button readButton;

    @FXML
    private Button refreshButton;

    @FXML
    private ChoiceBox speedChoiceBox;

    @FXML
    private ListView comListView;

    @FXML
    private Button cancelButton;

    @FXML
    private TabPane actionAccordion;

    /**
     * The listener drives the whole flash run: on true it starts a thread that erases, writes
     * every non-blank block and sends a final command, and on false it hides the progress, reports
     * DONE or CANCELLED, clears the cancel flag, enables the buttons and closes the hex stream.
     */
    public ChangeListener onStartProgChanged() {
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                progressIndicator.setVisible(true);
                setMessage("ERASING");
                Runnable launchProg = () -> {
                    // Erase
                    pfmBuffer[0x1FFFF] = 0x55;
                    int answer = 0;
                    // No retry limit: the erase frame is resent until the reply says success or
                    // the user cancels.
                    while (answer != COMMAND_SUCCESS && !isCancelProg()) {
                        // Each frame has a 10-byte header: 0x55, a command byte, two bytes (0x80,
                        // 0 in the 128-byte write frame), 0x55 0xAA, the address in three
                        // little-endian bytes, and a zero.
                        byte[] bufferc = new byte[140];
                        bufferc[0] = (byte) AUTOBAUD;
                        bufferc[1] = 0x03;
                        bufferc[2] = 0;
                        bufferc[3] = 0;
                        bufferc[4] = 0x55;
                        bufferc[5] = (byte) 0xAA;
                        // ADDRESS_MAINAPP 0x0800 goes out as the bytes 0x00, 0x08, 0x00.
                        bufferc[6] = (byte) (ADDRESS_MAINAPP & 0xFF);
                        bufferc[7] = (byte) ((ADDRESS_MAINAPP & 0xFF00) >> 8);
                        bufferc[8] = (byte) ((ADDRESS_MAINAPP & 0xFF0000) >> 16);
                        bufferc[9] = 0;
                        // Only the 10-byte header goes out; the erase frame carries no data.
                        comPort.writeBytes(bufferc, 10);
                        try {
                            // Gives the device a second before the reply is read.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(FXMLDocumentController.class
                                .getName()).log(Level.SEVERE, null, ex);
                        }
                        try {
                            // Success needs an 11th reply byte equal to COMMAND_SUCCESS; an
                            // exception here is swallowed and leaves answer unchanged, so the loop
                            // retries.
                            answer = waitAnswer(10);
                        } catch (Exception e) {
                        }
                        if (answer != COMMAND_SUCCESS) {
                            Platform.runLater(() -> {
                                setMessage("-----\n");
                                writeComMessage("ERROR Erase");
                            });

                        }

                    }
                    if (!isCancelProg()) {
                        // Write
                        for (int i = ADDRESS_MAINAPP; i < 128 * 1024; i += 128) {
                            // Check All 0xFF --> Skip
                            int total = 0;
                            // An all-0xFF block sums to 128 * 255 = 32640, so any lower total
                            // means the block holds data; blank blocks are skipped without a
                            // frame.
                            for (int dec = 0; dec < 128; dec++) {
                                total += pfmBuffer[i + dec] & 0xFF;
                            }
                            if (total < (128 * 255)) {

                                if (isCancelProg()) {
                                    break;
                                }
                                answer = 0;
                                // Each block is resent until it is acknowledged or the run is
                                // cancelled.
                                while (answer != COMMAND_SUCCESS && !isCancelProg()) {
                                    byte[] bufferc = new byte[140];
                                    bufferc[0] = (byte) AUTOBAUD;
                                    bufferc[1] = 0x02;
                                    bufferc[2] = (byte) 0x80;
                                    bufferc[3] = 0;
                                    bufferc[4] = 0x55;
                                    bufferc[5] = (byte) 0xAA;
                                    bufferc[6] = (byte) (i & 0xFF);
                                    bufferc[7] = (byte) ((i & 0xFF00) >> 8);
                                    bufferc[8] = (byte) ((i & 0xFF0000) >> 16);
                                    bufferc[9] = 0;

                                    for (int dec = 0; dec < 128; dec++) {
                                        bufferc[10 + dec] = pfmBuffer[i + dec];
                                    }

                                    // 138 bytes: the 10-byte header followed by the 128 data
                                    // bytes.
                                    comPort.writeBytes(bufferc, 138);
                                    addressProg = i;
                                    // Copied into a final local so the runLater lambdas can use
                                    // it.
                                    final int blockAddress = i;
                                    Platform.runLater(() -> {
                                        setMessage("PROG:" + Integer.toHexString(blockAddress) + " bytes");
                                        // Progress is the share of the write range passed, e.g.
                                        // block 0x10800: (67584 - 2048) / 129024 ≈ 0.51.
                                        progressIndicator.setProgress((blockAddress - ADDRESS_MAINAPP) / (double) ((128 * 1024) - ADDRESS_MAINAPP));
                                    });
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException ex) {
                                        Logger.getLogger(FXMLDocumentController.class
                                            .getName()).log(Level.SEVERE, null, ex);
                                    }
                                    try {
                                        answer = waitAnswer(10);
                                    } catch (Exception e) {
                                    }
                                    if (answer != COMMAND_SUCCESS) {
                                        Platform.runLater(() -> {
                                            setMessage("-----");
                                            writeComMessage("Retry Block:" + Integer.toHexString(blockAddress) + " bytes");
                                        });

                                    }

                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Command 0x09 is sent only when the run was not cancelled; its reply is
                    // awaited for up to 9 bytes and then ignored.
                    if (!isCancelProg()) {
                        byte[] bufferb = new byte[140];
                        bufferb[0] = (byte) AUTOBAUD;
                        bufferb[1] = 0x09;
                        bufferb[2] = 0x00;
                        bufferb[3] = 0x00;
                        bufferb[4] = 0x00;
                        bufferb[5] = 0x00;
                        bufferb[6] = 0x00;
                        bufferb[7] = 0x00;
                        bufferb[8] = 0x00;
                        bufferb[9] = 0x00;
                        comPort.writeBytes(bufferb, 10);
                        try {
                            waitAnswer(9);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(FXMLDocumentController.class
                                .getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    // The port is closed on every path, cancelled or not.
                    comPort.closePort();
                    Platform.runLater(() -> {
                        // Runs on the FX thread and triggers the listener's false branch.
                        setStartProg(false);
                    });
                };
                new Thread(launchProg).start();
            } else {
                // Cleanup runs on the FX thread whether the run finished or was cancelled; the
                // cancel flag is read before it is reset.
                Platform.runLater(() -> {
                    progressIndicator.setVisible(false);
                    if (isCancelProg()) {
                        setMessage("CANCELLED !");
                    } else {
                        setMessage("DONE !");
                    }
                    setCancelProg(false);
                    updateButton.setDisable(false);
                    refreshButton.setDisable(false);
                    readButton.setDisable(false);
                    try {

                        // Closes the hex file stream that onUpdate opened for the parser.
                        updateInputStream.close();

                    } catch (IOException ex) {
                        Logger.getLogger(FXMLDocumentController.class
                            .getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
        };
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The listener is attached before anything can set startProg.
        startProgProperty().addListener(onStartProgChanged());
        this.messageProperty().bindBidirectional(messageLabel.textProperty());

       unitComboBox.getItems().add("Metric");
       unitComboBox.getItems().add("Imperial");

        // Unit and speed preferences live under the node for MnemoBridge's package.
        Preferences prefs = Preferences.userNodeForPackage(MnemoBridge.class);
        this.unitType = prefs.get(UNIT_TYPE, "Metric");
        unitComboBox.getSelectionModel().select(unitType);

        // Set after the stored unit is selected, so onUnitAction writes preferences only for later
        // user changes.
        hasInitialized = true;

        listDevices();

        Arrays.asList(COMSpeed.values()).stream().forEach((v) -> {
           
            // Underscores are removed from each COMSpeed constant's text, because onUpdate and
            // onReadEEProm pass the selected item to Integer.parseInt as the baud rate.
            speedChoiceBox.getItems().add(v.toString().replace("_", ""));
        });
        // With no stored speed, "9600" is selected.
        speedChoiceBox.getSelectionModel().select(prefs.get(COMSPEED, "9600"));

        // Multiple selection lets exportXLS write several sections into one workbook.
        listSection.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    }

    /**
     * Called after the port's baud rate is set, so the stored speed is the last one used.
     */
    void setSpeedinPref() {
        Preferences prefs = Preferences.userNodeForPackage(MnemoBridge.class);
        prefs.put(COMSPEED, speedChoiceBox.getSelectionModel().getSelectedItem().toString());
    }
    
    /**
     * Chosen by listDevices, then opened and closed around each update or read.
     */
    SerialPort comPort;

    /**
     * Keeps the previous comPort when no port matches. With no ports at all, the action tabs are
     * enabled only when an earlier refresh found a port.
     */
    public void listDevices() {

        setMessage("NOT CONNECTED");
        actionAccordion.setDisable(true);

        SerialPort[] ports = SerialPort.getCommPorts();

        if (ports.length == 0) {
            actionAccordion.setDisable(comPort == null);
        } else {
            // Every port is tested, so when several match, the last matching one becomes comPort.
            for (SerialPort port : ports) {
                if (port.getDescriptivePortName().contains("USB Serial Port")
                    || port.getDescriptivePortName().contains("MNemo")
                    || port.getDescriptivePortName().contains("MCP2221")
                    || port.getSystemPortName().contains("tty.usbmodem")) {
                    comPort = port;
                    setMessage("CONNECTED");
                    actionAccordion.setDisable(false);
                }
            }

        }

    }

    private long handle;

    SectionList sections = new SectionList();

    public static Thread thread;

    public int result;

    /**
     * The 128 KiB firmware image, indexed by flash address; onUpdate fills it with 0xFF before
     * parsing.
     */
    byte[] pfmBuffer = new byte[128 * 1024];
    int highestAddress = 0;

    /**
     * Status codes compared with the reply byte that waitAnswer(int) returns.
     */
    int ERROR_ADDRESS_OUT_OF_RANGE = 0xFE;
    int ERROR_INVALID_COMMAND = 0xFF;
    int COMMAND_SUCCESS = 0x01;
    int ERROR_NOTVALIDATED = 0xFD;
    int AUTOBAUD = 0x55;
    /**
     * Start of the region that the worker erases and writes.
     */
    int ADDRESS_MAINAPP = 0x0800;

    InputStream updateInputStream;
    Parser ihp;
    /**
     * Runs on the FX thread: prepares the image, asks for a hex file and for the device to be put
     * into update mode, opens the port, sends the handshake, then parses; the background run
     * starts from inside parse.
     */
    @FXML
    void onUpdate() throws FileNotFoundException, IntelHexException, IOException, InterruptedException {
        // Init pfm Buffer
        for (int i = 0; i < 128 * 1024; i++) {
            // 0xFF fill makes gaps in the hex file look blank, so the write loop skips them.
            pfmBuffer[i] = (byte) 0xFF;
        }
        pfmBuffer[0x1FFFF] = 0x55;
        FileChooser fileChooser = new FileChooser();

        // Set extension filter for hex files
        fileChooser.setTitle("Open HEX File");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("HEX Files", "*.hex")
        );

        // Show open file dialog
        File selectedFile = fileChooser.showOpenDialog(null);

        // A cancelled file dialog returns null and nothing happens.
        if (selectedFile != null) {

            Alert alertinfo = new Alert(Alert.AlertType.INFORMATION, "Select >Options->Settings->UPDATE< on the MNemo, wait until the screen goes off and then press OK.", ButtonType.OK, ButtonType.CANCEL);
            // Any answer other than OK stops here, before the port or the file is opened.
            if (!alertinfo.showAndWait().filter((response) -> response == ButtonType.OK).isPresent()) {
                return;
            }

            // The buttons stay disabled until the listener's cleanup or the finally block below.
            updateButton.setDisable(true);
            refreshButton.setDisable(true);
            readButton.setDisable(true);

            updateInputStream = new FileInputStream(selectedFile.getAbsoluteFile());

            ihp = new Parser(updateInputStream);
            ihp.setDataListener(new DataListener() {

                @Override
                public void data(long address, byte[] data) {
                    // Bytes at addresses of 128 * 1024 or more are dropped, so pfmBuffer is never
                    // indexed past its end.
                    for (int i = 0; i < data.length; i++) {
                        if ((address + i) < (128 * 1024)) {
                            pfmBuffer[(int) address + i] = data[i];
                        }
                    }
                }

                @Override
                public void eof() {
                    // Called synchronously during parse on the FX thread; setting startProg starts
                    // the worker.
                    setStartProg(true);
                }

            });

            // The port stays open for the worker; it is closed by the worker or by the finally
            // block.
            comPort.openPort();
            writeComMessage("Port Opened");
            comPort.setBaudRate(Integer.parseInt(speedChoiceBox.getSelectionModel().getSelectedItem().toString()));
            writeComMessage("Speed Set");
            setSpeedinPref();

            // The handshake is 0x55 followed by zero bytes; 9 bytes are written.
            byte[] buffer = new byte[140];
            buffer[0] = (byte) AUTOBAUD;
            buffer[1] = 0x00;
            buffer[2] = 0;
            buffer[3] = 0;
            buffer[4] = 0;
            buffer[5] = 0;
            buffer[6] = 0;
            buffer[7] = 0;
            buffer[8] = 0;
            buffer[9] = 0;
            comPort.writeBytes(buffer, 9);

            // The reply is only logged as validated or not; the update continues either way.
            int answer = waitAnswer(25);
            if (answer == ERROR_NOTVALIDATED) {
                writeComMessage("AUTOBAUD NV");
            } else {
                writeComMessage("AUTOBAUD V");
            }

            highestAddress = 0;

            // Parsing runs on the FX thread; eof() flips startProg from there, and that starts the
            // background thread. A file that fails to parse or has no end record starts no run, so
            // the port, the stream and the buttons are released here.
            try {
                ihp.parse();
            } finally {
                if (!isStartProg()) {
                    comPort.closePort();
                    updateInputStream.close();
                    updateButton.setDisable(false);
                    refreshButton.setDisable(false);
                    readButton.setDisable(false);
                }
            }

        }

    }

    /**
     * Touches the list view, so it must run on the FX thread; the worker calls it through
     * runLater.
     */
    private void writeComMessage(String message) {
        comListView.getItems().add(message);

    }

    /**
     * Collects a whole memory dump into transferBuffer: it keeps reading while data arrives and
     * returns only after 100 empty polls in a row, about 2 seconds with the default 20 ms sleep.
     */
    public void waitAnswer() throws InterruptedException {
        int counterWait = 0;
        // The previous dump is discarded before reading.
        transferBuffer.clear();
        while (counterWait == 0) { // Max Wait Answer
            while (comPort.bytesAvailable() <= 0) {
                Thread.sleep(this.waitAnswerTime);
                if (++counterWait == 100) {
                    break;
                }
            }
            if (counterWait == 100) {
                return;
            }

            // Resetting the counter after each chunk keeps the outer loop going and restarts the
            // silence timeout.
            counterWait = 0;
            byte[] readBuffer = new byte[comPort.bytesAvailable()];
            comPort.readBytes(readBuffer, readBuffer.length);
            for (int i = 0; i < readBuffer.length; i++) {
                transferBuffer.add(readBuffer[i]);
            }
        }

    }

    /**
     * Raw dump bytes, filled by waitAnswer() or onDMPLoad, parsed by analyzeTransferBuffer and
     * saved by saveTransferBuffer.
     */
    ArrayList<Byte> transferBuffer = new ArrayList<>();

    /**
     * Sleep in milliseconds between polls; onReadEEProm replaces it with the text field's value.
     */
    public long waitAnswerTime = 20;

    /**
     * Reads into a fresh local list until lengthAnswer bytes arrive or 100 empty polls pass, then
     * returns the 11th byte received. A chunk can overshoot lengthAnswer, since all available
     * bytes are read at once. Fewer than 11 bytes gives ERROR_NOTVALIDATED.
     */
    public int waitAnswer(int lengthAnswer) throws InterruptedException {
        int counterWait = 0;
        ArrayList<Byte> transferBufferLocal = new ArrayList<>();
        transferBufferLocal.clear();
        while (counterWait == 0 && transferBufferLocal.size() < lengthAnswer) { // Max Wait Answer
            while (comPort.bytesAvailable() <= 0) {
                Thread.sleep(this.waitAnswerTime);
                if (++counterWait == 100) {
                    break;
                }
            }
            if (counterWait == 100) {
                break; // Timeout
            }

            counterWait = 0;
            int bytesAvailable = comPort.bytesAvailable();
            byte[] readBuffer = new byte[bytesAvailable];
            comPort.readBytes(readBuffer, bytesAvailable);
            for (int i = 0; i < bytesAvailable; i++) {
                transferBufferLocal.add(readBuffer[i]);

            }

        }
        // Warning Buffer hasn't the right header if there is some Transmit Error
        // So Check if OK or Ko will be done later for each Command individually
        if (transferBufferLocal.size() >= 11) {
            // The Byte is sign-extended, so reply bytes of 0x80 or more come back negative; 0x01
            // comes back as 1.
            return transferBufferLocal.get(10);
        } else {
            return ERROR_NOTVALIDATED;
        }

    }

    /**
     * Kept as a field so the lambda in exportXLS can increment it.
     */
    int sheetCounter = 0;

    /**
     * Big-endian signed 16-bit read: bytes 0x01, 0x2C give 300 and 0xFF, 0xFE give -2. An index
     * past the end throws IndexOutOfBoundsException.
     */
    int readIntFromEEProm(int adresse) {
        ByteBuffer dbuf = ByteBuffer.allocate(2);
        dbuf.put(transferBuffer.get(adresse));
        dbuf.put(transferBuffer.get(adresse + 1));
        return dbuf.getShort(0);
    }

    /**
     * Returns the signed byte; an index past the end throws IndexOutOfBoundsException.
     */
    byte readByteFromEEProm(int adresse) {
        return transferBuffer.get(adresse);

    }

    private boolean hasInitialized = false;

    /**
     * The stored unit applies to later parses and export titles; sections already parsed keep
     * their converted values.
     */
    @FXML
    void onUnitAction(ActionEvent event) {
        if (hasInitialized) {
            this.unitType = String.valueOf(unitComboBox.getSelectionModel().getSelectedItem());
            Preferences prefs = Preferences.userNodeForPackage(MnemoBridge.class);
            prefs.put(UNIT_TYPE, this.unitType);
        }
    }

    /**
     * Only raises the flag; the worker sees it between frames, so a frame already being sent
     * completes.
     */
    @FXML
    void onCancelAction(ActionEvent event) {
        if (isStartProg()) {
            setCancelProg(true);
        }
    }

    /**
     * With nothing selected, the user is asked whether to export all, and every section is
     * selected on OK.
     */
    @FXML
    void onExportXLS(ActionEvent event) {
        if (!listSection.getItems().isEmpty()) {
            {
                if (listSection.getSelectionModel().getSelectedItems().isEmpty()) {
                    Alert alertinfo = new Alert(Alert.AlertType.INFORMATION, "Export all sections ?", ButtonType.OK, ButtonType.CANCEL);
                    if (!alertinfo.showAndWait().filter((response) -> response == ButtonType.OK).isPresent()) {
                        return;
                    }
                    listSection.getSelectionModel().selectAll();
                }

                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Data File (XLSX)");
                fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Excel Files", "*.xlsx")
                );
                File selectedFile = fileChooser.showSaveDialog(null);
                if (selectedFile != null) {
                    exportXLS(selectedFile);
                }
            }
        } else {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "No Data");
            alert.showAndWait();
        }
    }

    /**
     * Saves whatever transferBuffer holds, even when it is empty.
     */
    @FXML
    void onBackUpMemory(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Memeory (DMP)");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("DMP Files", "*.dmp")
        );
        File selectedFile = fileChooser.showSaveDialog(null);
        if (selectedFile != null) {
            saveTransferBuffer(selectedFile);
        }
    }

    /**
     * Runs on the FX thread and blocks the UI until the dump ends. It sends a one-byte command,
     * then the current date, collects the reply and parses it.
     */
    @FXML
    void onReadEEProm() throws InterruptedException {
        waitAnswerTime = Long.parseLong(waitTimeTextField.getText());
        listSection.getItems().clear();
        sections.clear();
        comPort.openPort();
        comPort.setBaudRate(Integer.parseInt(speedChoiceBox.getSelectionModel().getSelectedItem().toString()));
        setSpeedinPref();

        byte[] startCode = new byte[6];

        startCode[0] = 0x43;
        comPort.writeBytes(startCode, 1);

        // Pause between the command byte and the date bytes.
        Thread.sleep(100);

        LocalDateTime date = LocalDateTime.now();
        // Year is sent as two digits through % 1000, e.g. 2024 gives 24, followed by month, day,
        // hour and minute.
        startCode[0] = (byte) (date.getYear() % 1000);
        startCode[1] = (byte) (date.getMonthValue());
        startCode[2] = (byte) (date.getDayOfMonth());
        startCode[3] = (byte) (date.getHour());
        startCode[4] = (byte) (date.getMinute());

        comPort.writeBytes(startCode, 5);

        // Returns once the device has been silent for 100 polls.
        waitAnswer();

        // The port is closed before parsing, so a parse error cannot leave it open.
        comPort.closePort();

        analyzeTransferBuffer();

        if (listSection.getItems().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Empty memory or wrong Connection speed");
            alert.showAndWait();
        }
    }

    /**
     * Record layout: marker 0x02, a year byte from 0x10 to 0x63, month, day, hour, minute, 3 name
     * characters and a direction byte of 0 or 1. Shots of 16 bytes follow each, up to one of type
     * EOC.
     */
    private void analyzeTransferBuffer() {
        // Fill Section Data
        int currentMemory = transferBuffer.size();

        int cursor = 0;
        // Reaching the end of transferBuffer while scanning for 0x02 or a year byte ends the parse.
        while (cursor < (currentMemory - 2)) {

            Section section = new Section();

            // Read Section Date
            int fileVersion = 0;
            while (fileVersion != 0x02) {
                if (cursor == currentMemory) {
                    return;
                }
                // Bytes before the 0x02 marker are skipped.
                fileVersion = readByteFromEEProm(cursor);
                cursor++;
            }
            int year = 0;
            // Only year bytes 0x10 to 0x63 are accepted; any other bytes are skipped.
            while (year < 0x10 || year > 0x63) {
                if (cursor == currentMemory) {
                    return;
                }
                year = readByteFromEEProm(cursor);
                cursor++;
            }
            // A year byte of 0x18 (24) gives 2024.
            year += 2000;

            // No end checks here: a record cut short throws IndexOutOfBoundsException out of the
            // method.
            int month = readByteFromEEProm(cursor);
            cursor++;
            int day = readByteFromEEProm(cursor);
            cursor++;
            int hour = readByteFromEEProm(cursor);
            cursor++;
            int minute = readByteFromEEProm(cursor);
            cursor++;

            // An invalid month, day, hour or minute makes LocalDateTime.of throw
            // DateTimeException, which ends the parse.
            LocalDateTime dateSection = LocalDateTime.of(year, month, day, hour, minute);
            section.setDateSurvey(dateSection);

            //ADD NAME
            StringBuilder stbuilder = new StringBuilder();
            stbuilder.append((char) readByteFromEEProm(cursor++));
            stbuilder.append((char) readByteFromEEProm(cursor++));
            stbuilder.append((char) readByteFromEEProm(cursor++));
            section.setName(stbuilder.toString());
            // A direction byte other than 0 or 1 leaves the outer loop, so this section and the
            // rest of the buffer are not added.
            int directionIndex = readByteFromEEProm(cursor++);
            if (directionIndex != 0 && directionIndex != 1) { // If not of file
                break;
            }
            section.setDirection(SurveyDirection.values()[directionIndex]);

            // Stored lengths and depths are hundredths of a metre; imperial multiplies by 3.28084,
            // e.g. raw 1234 gives 12.34 metric or round(4048.56) / 100 = 40.49 imperial.
            double conversionFactor = 0;
            if (unitType.equals("Metric")) {
                conversionFactor = 1d;
            } else {
                conversionFactor = (3.28084);
            }
            Shot shot;
            do {
                shot = new Shot();
                byte typeShot = 0;
                // Running past the end while reading a type byte stops the shots; the section is
                // still added with the shots read so far.
                try {
                    typeShot = readByteFromEEProm(cursor++);
                } catch (Exception e) {
                    break;
                }
                // Only types 0 to 3 are mapped to TypeShot; any other byte ends the section's
                // shots without adding a shot.
                if (typeShot > 3 || typeShot < 0) {
                    break;
                }
                shot.setTypeShot(TypeShot.values()[typeShot]);
                // Each shot takes 16 bytes: type, then seven 16-bit values (heading in and out,
                // length, depth in and out, pitch in and out), then a marker byte.
                shot.setHeadingIn(readIntFromEEProm(cursor));
                cursor += 2;
                shot.setHeadingOut(readIntFromEEProm(cursor));
                cursor += 2;
                shot.setLength(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100d);
                cursor += 2;

                shot.setDepthIn(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100d);
                cursor += 2;
                shot.setDepthOut(Math.round(readIntFromEEProm(cursor) * conversionFactor) / 100d);
                cursor += 2;

                shot.setPitchIn(readIntFromEEProm(cursor));
                cursor += 2;
                shot.setPitchOut(readIntFromEEProm(cursor));
                cursor += 2;

                shot.setMarkerIndex(readByteFromEEProm(cursor++));

                section.getShots().add(shot);

            }
            while (shot.getTypeShot() != TypeShot.EOC);
            // A section is added after an EOC shot, an unknown type or the end of the buffer.
            sections.getSections().add(section);

            Label label = new Label(section.getName());
            // The Section rides on the label as user data, which is how exportXLS finds it.
            label.setUserData(section);
            listSection.getItems().add(label);

        }
    }

    /**
     * Writes the section name and direction, then one line per shot, to a file named after the
     * section in the working directory; each row ends with a comma. A failure to open the file is
     * silently ignored.
     */
    public void saveCSV(Section s) {
        File file = new File("Poucet-" + s.getName() + ".csv");
        try (FileWriter sw = new FileWriter(file); BufferedWriter out = new BufferedWriter(sw);) {

            out.write(s.getName() + ",Direction : " + s.getDirection());
            out.newLine();
            s.getShots().forEach(shot -> {
                try {

                    out.write(shot.getHeadingIn() + "," + shot.getHeadingOut() + "," + shot.getLength() + "," + shot.getDepthIn() + "," + shot.getDepthOut() + ",");
                    out.newLine();

                } catch (IOException ex) {
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Builds one workbook from the selected labels, one sheet per section named "-n-" plus its
     * name with : ; < = > ? @ replaced by _ and spaces by X, e.g. "A B" becomes "-1-AXB". Title
     * rows are 1 to 3, the header is row 5 and shots start at row 6.
     */
    void exportXLS(File selectedFile) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        sheetCounter = 0;
        listSection.getSelectionModel().getSelectedItems().forEach(l -> {
            Section s = (Section) ((Label) l).getUserData();
            // Any other exception while building a section's sheet is swallowed, leaving that
            // sheet incomplete or absent.
            try {
                sheetCounter++;
                XSSFSheet sheet = workbook.createSheet(
                    "-" + sheetCounter + "-" + s.getName().replace(":", "_").replace(";", "_").replace("<", "_").replace("=", "_").replace(">", "_").replace("?", "_").replace("@", "_").replace(" ", "X"));
                writeTitleOnSheet(sheet, s);
                int rownum = 5;

                writeHeaderOnSheet(sheet, rownum++);

                for (Shot data : s.getShots()) {
                    try {
                        writeRowOnSheet(data, sheet, rownum++);
                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            } catch (Exception e) {
            }
        });
        // Write errors are reported in an error alert.
        try (OutputStream os = new FileOutputStream(selectedFile)) {
            workbook.write(os);
            os.close();
        } catch (Exception e) {
            new Alert(Alert.AlertType.ERROR, e.getMessage()).showAndWait();
        }

    }

    /**
     * Uses the same declared-field list and type filter as writeRowOnSheet, so headers line up
     * with the row cells.
     */
    private void writeHeaderOnSheet(XSSFSheet sheet, int rowNumber) {
        Row row = sheet.createRow(rowNumber);
        int cellnum = 0;
        for (Field field : Shot.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType().equals(TypeShot.class) || field.getType().equals(int.class) || field.getType().equals(double.class)) {
                Cell cell = row.createCell(cellnum++);
                cell.setCellValue(field.getName());
            }
        }
    }

    /**
     * int and double fields whose names contain heading or pitch are divided by 10, e.g. raw 1234
     * is written as 123.4; other numbers are written unchanged and the shot type by its name.
     */
    private void writeRowOnSheet(Shot data, XSSFSheet sheet, int rowNumber) throws IllegalArgumentException, IllegalAccessException {
        Row row = sheet.createRow(rowNumber);
        int cellnum = 0;

        for (Field field : Shot.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType().equals(TypeShot.class)) {
                Cell cell = row.createCell(cellnum++);
                cell.setCellValue(((TypeShot) field.get(data)).name());
            }
            if (field.getType().equals(int.class)) {

                Cell cell = row.createCell(cellnum++);
                if (!(field.getName().contains("heading")) && !(field.getName().contains("pitch"))) {
                    cell.setCellValue((int) field.get(data));
                } else {
                    cell.setCellValue(((int) field.get(data)) / 10d);
                }
            }
            if (field.getType().equals(double.class)) {

                Cell cell = row.createCell(cellnum++);
                if (!(field.getName().contains("heading")) && !(field.getName().contains("pitch"))) {
                    cell.setCellValue((double) field.get(data));
                } else {
                    cell.setCellValue(((double) field.get(data)) / 10d);
                }
            }
        }
    }

    /**
     * The unit shown is the current setting, which may differ from the one used when the section
     * was parsed.
     */
    private void writeTitleOnSheet(XSSFSheet sheet, Section s) {
        Row row = sheet.createRow(1);
        Cell cell = row.createCell(0);
        cell.setCellValue(s.getName());
        row = sheet.createRow(2);
        cell = row.createCell(0);
        cell.setCellValue("Direction: " + s.getDirection());
        cell = row.createCell(1);
        cell.setCellValue("Unit: " + unitType);
        row = sheet.createRow(3);
        cell = row.createCell(0);
        cell.setCellValue("Date: " + s.getDateSurvey().format(DateTimeFormatter.ISO_DATE));
    }

    // BACKUP - RESTORE MEMORY BUFFER
    private void saveTransferBuffer(File selectedFile) {
        // Each byte is written as signed decimal followed by a semicolon, e.g. 0x02, 0xFF become
        // "2;-1;". A failed byte write is logged and the rest still go out.
        try (FileWriter fw = new FileWriter(selectedFile.getPath())) {
            transferBuffer.stream().forEach(s -> {
                try {
                    fw.write(s.toString() + ";");
                } catch (IOException ex) {
                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            fw.flush();
            fw.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            new Alert(Alert.AlertType.ERROR, e.getMessage()).showAndWait();
        }
    }

    /**
     * Loads a dump written by saveTransferBuffer and parses it as if it had just been read from
     * the device.
     */
    @FXML
    private void onDMPLoad() {
        FileChooser fileOpenChooser = new FileChooser();
        fileOpenChooser.setTitle("Open DMP File");
        fileOpenChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("DMP Files", "*.dmp")
        );
        File selectedFileOpen = fileOpenChooser.showOpenDialog(null);
        if (selectedFileOpen != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(selectedFileOpen.getPath()));) {
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined with no separator, so line breaks inside the file are ignored.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                // String.split drops the trailing empty string after the last semicolon;
                // Byte.parseByte accepts -128 to 127, matching the saved format.
                String[] sp = sb.toString().split(";");
                // A file that cannot be read or parsed leaves the buffer empty, so it shows "No Data".
                transferBuffer.clear();
                for (int i = 0; i < sp.length; i++) {
                    transferBuffer.add(Byte.parseByte(sp[i]));
                }
            } catch (Exception e) {
                transferBuffer.clear();
            }
            // The list and sections are cleared before re-parsing, so a failed load shows no stale
            // data.
            listSection.getItems().clear();
            sections.clear();
            analyzeTransferBuffer();
            if (listSection.getItems().isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "No Data");
                alert.showAndWait();
            }
        }

    }

}
