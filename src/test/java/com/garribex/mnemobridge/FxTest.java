package com.garribex.mnemobridge;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Shows the window as FXMLLoader joins FXMLDocument.fxml to its controller, and answers its
 * dialogs as a user would: file dialogs through xdotool, alerts through their buttons.
 */
abstract class FxTest {

    /**
     * Two sections in the memory format: ABC (2023-05-14, IN) with a STD shot, and DEF
     * (2022-05-14, OUT) with a CSA and a STD shot, each closed by an EOC shot.
     */
    static final String MEMORY = dmp(
        section(0x17, "ABC", 0,
            new short[]{2, 1234, 1240, 1234, 500, 650, -45, 50, 0},
            new short[]{3, 0, 0, 0, 0, 0, 0, 0, 0}),
        section(0x16, "DEF", 1,
            new short[]{0, 900, 910, 250, 100, 120, 10, -10, 1},
            new short[]{2, 10, 20, 30, 40, 50, 60, 70, 0},
            new short[]{3, 0, 0, 0, 0, 0, 0, 0, 0}));

    FXMLDocumentController controller;
    Scene scene;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException once the toolkit is running, as it is for
        // the second test class.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Without this, hiding the last window would end the toolkit, and it cannot be started
        // again.
        Platform.setImplicitExit(false);
    }

    void open() throws Exception {
        // A new loader per open gives each test a new controller; loading and the Stage must both
        // happen on the FX thread.
        FXMLLoader loader = new FXMLLoader(MnemoBridge.class.getResource("FXMLDocument.fxml"));
        scene = fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            return stage.getScene();
        });
        controller = loader.getController();
    }

    @AfterEach
    void close() throws Exception {
        // Null when the test never showed a window.
        if (scene != null) {
            fx(() -> {
                scene.getWindow().hide();
                return null;
            });
        }
    }

    /**
     * Runs call on the FX thread and waits up to 60 s; a failure comes back wrapped in
     * ExecutionException. Called from the FX thread, it times out, since the queued call cannot
     * run.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    <T> T node(String id) {
        // Null when no node has this id; a wrong type fails with ClassCastException where the
        // result is used.
        return (T) scene.lookup("#" + id);
    }

    List<Section> sections() throws Exception {
        return fx(() -> {
            ListView<Label> list = node("listSection");
            // Each item is a Label carrying its Section as user data.
            return list.getItems().stream().map(label -> (Section) label.getUserData()).collect(Collectors.toList());
        });
    }

    /**
     * Each section as its name, date, direction and shots (type, heading in, length).
     */
    static String describe(List<Section> sections) {
        return sections.stream().map(s -> s.getName() + " " + s.getDateSurvey() + " " + s.getDirection() + " "
            + s.getShots().stream().map(shot -> shot.getTypeShot() + "/" + shot.getHeadingIn() + "/" + shot.getLength())
                .collect(Collectors.joining(",")))
            .collect(Collectors.joining("; "));
    }

    /**
     * Clicks a button without waiting, since its handler may wait in a dialog.
     */
    void press(String id) {
        Platform.runLater(() -> ((ButtonBase) node(id)).fire());
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        // About 600 × 100 ms = 60 s; the condition runs on the FX thread, so it may read controls.
        for (int i = 0; i < 600 && !fx(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
        // One last check, so a condition met during the final sleep still passes.
        if (!fx(condition::getAsBoolean)) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Presses the button of the open alert, and returns its text.
     */
    static String answerAlert(ButtonType button) throws Exception {
        for (int i = 0; i < 600; i++) {
            String text = fx(() -> {
                for (Window window : Window.getWindows()) {
                    // Only alerts have a DialogPane as root; firing the button closes the alert.
                    if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) {
                        ((Button) pane.lookupButton(button)).fire();
                        return pane.getContentText();
                    }
                }
                return null;
            });
            // Null means no alert yet; retried for about 60 s.
            if (text != null) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert");
    }

    /**
     * Types the path into the native file dialog with this title. Return is pressed again while
     * the dialog stays open, as a completion popup may take the first one; xdotool stops before
     * the key once the dialog is gone, so the key never reaches the next window.
     */
    static void answerFileDialog(String title, Path file) throws Exception {
        // --sync waits until a window matches; the first id is used if several do.
        String window = xdotool(30, "search", "--sync", "--name", title).trim().split("\n")[0];
        // ctrl+l opens the location entry and ctrl+a selects its text, so the typed path replaces
        // it.
        xdotool(10, "windowfocus", "--sync", window, "key", "ctrl+l", "ctrl+a", "type", file.toAbsolutePath().toString());
        for (int i = 0; i < 20 && !xdotool(10, "search", "--name", title).isBlank(); i++) {
            xdotool(10, "windowfocus", "--sync", window, "key", "Return");
            Thread.sleep(1000);
        }
    }

    static String xdotool(int seconds, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // On timeout the process is killed and the test fails instead of hanging.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroy();
            throw new AssertionError("xdotool " + String.join(" ", args) + " timed out");
        }
        // Output and errors come together, in the default charset.
        return new String(process.getInputStream().readAllBytes());
    }

    /**
     * A memory record: 0x02, the year byte, May 14 10:30, the name and the direction byte, then
     * each shot as its type, 7 signed big-endian 16-bit values and its marker.
     */
    static byte[] section(int year, String name, int direction, short[]... shots) {
        // 10 header bytes plus 16 per shot: type, 14 bytes of values, marker. The name must be 3
        // bytes, or the buffer overflows or the bytes after it shift.
        ByteBuffer buffer = ByteBuffer.allocate(10 + 16 * shots.length);
        buffer.put(new byte[]{0x02, (byte) year, 5, 14, 10, 30}).put(name.getBytes()).put((byte) direction);
        for (short[] shot : shots) {
            buffer.put((byte) shot[0]);
            for (int i = 1; i < 8; i++) {
                // ByteBuffer writes big-endian by default.
                buffer.putShort(shot[i]);
            }
            buffer.put((byte) shot[8]);
        }
        return buffer.array();
    }

    static String dmp(byte[]... parts) {
        StringBuilder text = new StringBuilder();
        for (byte[] part : parts) {
            for (byte value : part) {
                // Each byte is written as a signed decimal: 0x02 gives "2;", and 0xFF gives "-1;".
                text.append(value).append(';');
            }
        }
        return text.toString();
    }

}
