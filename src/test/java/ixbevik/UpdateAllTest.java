/*
 * Runs Help > Update All against a loopback HTTP server that is started once for the class, then
 * checks what lands in WORK: the devices file, the unzipped language pack and the updater's run.
 * The tests run in order because the second one stops the shared server to force the connection
 * failure.
 */
package ixbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Update All against the three files served by the JDK's HTTP server on loopback, which the
 * marc.update.url setting points at; the updater stand-in is reached through PATH.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateAllTest extends FxTestSupport {

    private static HttpServer server;

    @BeforeAll
    static void serveUpdates() throws Exception {
        // The language pack is built in memory from the project's English file plus a German file
        // with one known line that the test checks later.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("language/lang_en.properties"));
            out.write(Files.readAllBytes(new File(PROJECT, "language/lang_en.properties").toPath()));
            out.putNextEntry(new ZipEntry("language/lang_de.properties"));
            out.write("File=Datei\n".getBytes());
        }
        Map<String, byte[]> files = Map.of(
                "/devices.json", Files.readAllBytes(new File(PROJECT, "stubs/update-server/devices.json").toPath()),
                "/systemmcu.json", "{\"product_version\":\"1.2.0\",\"language_file_version\":\"2\"}".getBytes(),
                "/Language.zip", zip.toByteArray());
        // Port 0 lets the system pick a free port, and the update URL property is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // An unknown path gets 404 with length -1, which sends no body.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("marc.update.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    @Order(1)
    void updateAllStoresTheDevicesUnzipsTheLanguagePackAndRunsTheUpdater() throws Exception {
        // Deleting devices and systemmcu makes the update start with no local copies.
        new File(WORK, "devices").delete();
        new File(WORK, "systemmcu").delete();
        File updater = new File(WORK, "C:\\Program Files\\ESL\\marc Configuration Utility\\marc Configuration Utility Updater.exe");
        Files.copy(new File(PROJECT, "stubs/updater/updater.sh").toPath(), updater.toPath());
        updater.setExecutable(true);

        clickOn("Help").clickOn("Update All");
        // Two alerts arrive in order: the devices alert first, then the language alert.
        assertEquals(text("Devices_Updated_Successfully,\n_Press_Ok_to_restart_marc_Configuration_Utility"), closeAlert());
        assertEquals(text("Language_File's_Updated_Successfully,\n_Press_Ok_to_restart_marc_Configuration_Utility"), closeAlert());
        waitUntil(() -> new File(WORK, "updater-stand-in.log").exists());
        assertEquals(Files.readString(new File(PROJECT, "stubs/update-server/devices.json").toPath()),
                Files.readString(new File(WORK, "devices").toPath()));
        assertEquals("File=Datei\n", Files.readString(new File(WORK, "language/lang_de.properties").toPath()));

        // The downloaded devices file feeds the MFM screen's categories, which must now include
        // both Energy Meter and Data Logger.
        useTcp(5020);
        clickOn("+").clickOn("Next");
        ComboBox<String> categories = lookup("#categoryComboBox").queryComboBox();
        assertTrue(categories.getItems().containsAll(List.of("Energy Meter", "Data Logger")));

        // After a restart, About must show device version 1.0.0 from the stored file.
        startApp();
        clickOn("Help").clickOn("About");
        AboutScreen about = showing(AboutScreen.class);
        assertEquals("1.0.0", from(about).lookup("#deviceVersion").queryLabeled().getText());
        interact(() -> about.getScene().getWindow().hide());

        File devices = new File(WORK, "devices");
        // A marker edited into the stored devices file must survive a second Update All, so the
        // second run leaves the existing file unchanged.
        Files.writeString(devices.toPath(), Files.readString(devices.toPath()).replace("EM-100", "EM-100 kept"));
        clickOn("Help").clickOn("Update All");
        closeAlert();
        closeAlert();
        assertTrue(Files.readString(devices.toPath()).contains("EM-100 kept"));
    }

    @Test
    @Order(2)
    void updateAllWithTheServerStoppedShowsTheAlert() {
        // With the server stopped the devices download fails, and the alert asks the user to check
        // the connection or run with administrative rights.
        server.stop(0);
        clickOn("Help").clickOn("Update All");
        assertEquals(text("Devices_file_not_updated_\n_Check_your_Internet_Connection_or_\n_Try_running_application_with_Administrative_Privileges"),
                closeAlert());
    }
}
