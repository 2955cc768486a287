package com.garribex.mnemobridge;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The start: shows FXMLDocument.fxml, run by FXMLDocumentController, in the primary stage. The
 * controller also uses this class as its Preferences node.
 */
public class MnemoBridge extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // The FXML is looked up beside this class in its package; moving either file breaks
        // loading.
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        stage.setTitle("MnemoBridge");
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        // launch starts the FX toolkit and calls start on its thread.
        launch(args);
    }

}
