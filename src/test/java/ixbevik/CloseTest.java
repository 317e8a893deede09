/*
 * Checks that the fourth item of the first menu carries the localised "Close" text and that firing
 * it makes the program ask to exit with status 0.
 */
package ixbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

class CloseTest extends FxTestSupport {

    @Test
    void closeEndsTheProgram() throws Exception {
        MenuItem close = lookup(".menu-bar").queryAs(MenuBar.class).getMenus().get(0).getItems().get(3);
        assertEquals(text("Close"), close.getText());
        // exitStatusOf ends JavaFX in this JVM, so this must stay the last test of its class.
        assertEquals(0, exitStatusOf(close::fire));
    }
}
