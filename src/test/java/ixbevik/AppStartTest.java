/*
 * Starts the program and checks that the main window titled "marc Configuration Utility" shows a
 * menu bar with three menus and a "+" button. Clicking "+" must then bring up a window containing
 * a combo box.
 */
package ixbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class AppStartTest extends FxTestSupport {

    @Test
    void startShowsMainWindowWithMenusAndPlusScreen() {
        Stage stage = (Stage) window("marc Configuration Utility");
        assertTrue(stage.isShowing());
        MenuBar menuBar = lookup(".menu-bar").queryAs(MenuBar.class);
        assertEquals(3, menuBar.getMenus().size());
        assertEquals("+", lookup("+").queryButton().getText());
        clickOn("+");
        // A combo box anywhere in the showing windows is taken as proof that the settings dialog
        // opened.
        assertTrue(lookup(".combo-box").tryQuery().isPresent(), "the settings dialog opens");
    }
}
