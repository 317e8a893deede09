package ixbevik;

import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program through App in a fresh working directory (surefire runs the tests in
 * target/work) with fresh preferences, and offers the lookups the screen tests share.
 */
public abstract class FxTestSupport extends FxRobot {

    protected static final File PROJECT = new File(System.getProperty("basedir", "../.."));
    protected static final File WORK = new File(System.getProperty("user.dir"));

    @BeforeEach
    void startProgram() throws Exception {
        FileUtils.cleanDirectory(WORK);
        FileUtils.copyDirectory(new File(PROJECT, "language"), new File(WORK, "language"));
        FileUtils.copyFileToDirectory(new File(PROJECT, "marcrelease.properties"), WORK);
        FileUtils.copyFileToDirectory(new File(PROJECT, "marc Configuration Utility Updater.ini"), WORK);
        FileUtils.copyFile(new File(PROJECT, "stubs/update-server/devices.json"), new File(WORK, "devices"));
        FileUtils.copyFile(new File(PROJECT, "stubs/update-server/systemmcu.json"), new File(WORK, "systemmcu"));
        App.getUserPreference().clear();
        FxToolkit.registerPrimaryStage();
        startApp();
    }

    /** Starts the program through App on a new stage, as its launcher does, and returns the stage. */
    protected Stage startApp() throws TimeoutException {
        Stage stage = FxToolkit.registerStage(Stage::new);
        interact(() -> {
            try {
                new App().start(stage);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return stage;
    }

    @AfterEach
    void stopProgram() throws Exception {
        if (exitStatus == null) {
            FxToolkit.cleanupStages();
        }
    }

    /** Set when the program called System.exit during exitStatusOf; JavaFX has ended then. */
    private static Integer exitStatus;

    /**
     * Runs the action on the JavaFX thread with System.exit refused, without waiting on JavaFX,
     * and returns the status the program asked to exit with. Platform.exit ends JavaFX in this
     * JVM, so such a test is the last of its class (surefire gives each class a JVM of its own).
     */
    @SuppressWarnings("removal")
    protected Integer exitStatusOf(Runnable action) throws InterruptedException {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            javafx.application.Platform.runLater(action);
            for (int i = 0; i < 100 && exitStatus == null; i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setSecurityManager(null);
        }
        return exitStatus;
    }

    /** Text of the alert now showing, which the call then closes with its first button. */
    protected String closeAlert() {
        DialogPane pane = waitFor(".dialog-pane", DialogPane.class);
        String text = pane.getContentText();
        interact(() -> pane.getScene().getWindow().hide());
        return text;
    }

    protected <T extends Node> T waitFor(String query, Class<T> type) {
        try {
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(query).tryQuery().isPresent());
        } catch (Exception e) {
            throw new AssertionError("nothing shows " + query, e);
        }
        return lookup(query).queryAs(type);
    }

    protected void waitUntil(java.util.concurrent.Callable<Boolean> condition) {
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        } catch (Exception e) {
            throw new AssertionError("condition not met", e);
        }
    }

    /** The screen of the given class in a window that shows now. */
    protected <T extends Node> T showing(Class<T> type) {
        return lookup((Node node) -> type.isInstance(node) && node.getScene().getWindow().isShowing()).query();
    }

    protected static String text(String key) {
        return ixbevik.util.LanguageLoader.getResourceBundle().getString(key);
    }

    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A j2mod slave on loopback, unit 1, with the stand-in's start values. */
    protected static ModbusSlave startSlave(int port, SimpleProcessImage image) throws Exception {
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
        slave.addProcessImage(1, image);
        slave.open();
        return slave;
    }

    /** Holding registers 0..4003 and input registers 0..3, the values of stubs/modbus/registers.properties. */
    protected static SimpleProcessImage meterImage() {
        SimpleProcessImage image = new SimpleProcessImage(1);
        int[] input = {0x4366, 0x8000, 0x4367, 0x4000};
        for (int value : input) {
            image.addInputRegister(new SimpleInputRegister(value));
        }
        for (int address = 0; address < 4004; address++) {
            image.addRegister(new SimpleRegister(0));
        }
        image.getRegister(100).setValue(5);
        setFloat(image, 102, 1.5f);
        setFloat(image, 4000, 229.75f);
        setFloat(image, 4002, 4.5f);
        return image;
    }

    protected static void setFloat(SimpleProcessImage image, int address, float value) {
        int bits = Float.floatToIntBits(value);
        image.getRegister(address).setValue(bits >>> 16);
        image.getRegister(address + 1).setValue(bits & 0xFFFF);
    }

    protected static void useTcp(int port) {
        App.getUserPreference().put("communication_type", "TCP/IP");
        App.getUserPreference().put("tcp_ip", "127.0.0.1");
        App.getUserPreference().put("tcp_port", String.valueOf(port));
        App.getUserPreference().put("time_out", "2000");
    }
}
