package ixbevik.lm;

import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import ixbevik.util.UIUtils;

/**
 * Loads the wait box and shows it at once; the caller hides it when its work ends.
 */
public class ScreenLoader {

    public static Stage loadWaitBox(String fxml, Window owner, StageStyle stageStyle, Modality modality) {
        Stage stage = UIUtils.loadWaitBox(fxml, owner, stageStyle, modality);
        stage.show();
        return stage;
    }
}
