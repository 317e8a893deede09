/*
 * Holds the injected statusLabel for an FXML view; initialize does nothing, so other code must set
 * the label.
 */
package ixbevik.lm;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class LoadingBoxController implements Initializable {

    @FXML
    Label statusLabel;

    @Override
    public void initialize(URL url, ResourceBundle reb) {
    }
}
