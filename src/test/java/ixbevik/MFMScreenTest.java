/*
 * Drives the MFM screen end to end through the UI robot of FxTestSupport, against j2mod Modbus
 * slaves served on a free local TCP port or over a socat pseudo-terminal pair. The slave and the
 * socat process are kept in fields so stopDevices can end them after each test, pass or fail.
 * startMeter, openMeter and chooseMeter must run in that order: the slave and the TCP preferences
 * must exist before "+" and Next read them, and a meter can only be chosen once the MFM screen is
 * shown. Register checks read the SimpleProcessImage the slave serves, so a write made through the
 * UI shows up directly in it.
 */
package ixbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import ixbevik.enums.BaudRate;
import ixbevik.enums.CommunicationType;
import ixbevik.enums.Operation;
import ixbevik.modbus.ModbusDeviceBuilder;
import ixbevik.modbus.ModbusDeviceService;
import ixbevik.util.Device;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MFMScreenTest extends FxTestSupport {

    private ModbusSlave slave;
    private Process socat;

    /**
     * Runs after every test; the null checks cover tests that start no slave or no socat process.
     */
    @AfterEach
    void stopDevices() {
        if (slave != null) {
            ModbusSlaveFactory.close(slave);
        }
        if (socat != null) {
            socat.destroy();
        }
    }

    @Test
    void tcpSettingsAreSavedAndOpenTheMfmScreen() {
        // "+" opens the connection settings dialog; the type is selected inside interact so the
        // selection model changes on the FX thread.
        clickOn("+");
        ComboBox<CommunicationType> type = lookup("#commTypeComboBox").queryComboBox();
        interact(() -> type.getSelectionModel().select(CommunicationType.TCP_IP));
        clickOn("#ipAddressTextField").write("127.0.0.1");
        clickOn("#portTextField").write("5020");
        clickOn("#timeOutTextField1").write("1500");
        // Next is where the settings are checked and stored; the type is stored as its label
        // "TCP/IP", not as the enum name.
        clickOn("Next");
        assertEquals("TCP/IP", App.getUserPreference().get("communication_type", null));
        assertEquals("127.0.0.1", App.getUserPreference().get("tcp_ip", null));
        assertEquals("5020", App.getUserPreference().get("tcp_port", null));
        assertEquals("1500", App.getUserPreference().get("time_out", null));
        // The canvas holds the shown screen as its first child.
        assertTrue(App.getCanvas().getChildren().get(0) instanceof MFMScreen);
    }

    @Test
    void settingMistakesShowTheirAlerts() {
        clickOn("+");
        ComboBox<CommunicationType> type = lookup("#commTypeComboBox").queryComboBox();
        interact(() -> type.getSelectionModel().select(CommunicationType.TCP_IP));
        // Only the port is filled, so Next rejects the missing IP and stores nothing under tcp_ip.
        clickOn("#portTextField").write("5020");
        clickOn("Next");
        assertEquals(text("IP_address/port_number_is_missing"), closeAlert());
        assertEquals(null, App.getUserPreference().get("tcp_ip", null));

        // Switching to serial with no port selected hits the next check, and again nothing is
        // stored.
        interact(() -> type.getSelectionModel().select(CommunicationType.SERIAL));
        clickOn("Next");
        assertEquals(text("Comport_is_not_selected"), closeAlert());
        assertEquals(null, App.getUserPreference().get("serial_com_port", null));

        // A stored port name that matches no present port still counts as not selected; the old
        // window is hidden first so "+" opens a fresh dialog that reads the preference.
        App.getUserPreference().put("serial_com_port", "ttyGone0");
        interact(() -> type.getScene().getWindow().hide());
        clickOn("+");
        clickOn("Next");
        assertEquals(text("Comport_is_not_selected"), closeAlert());
    }

    @Test
    void pollingShowsTheDeviceValuesAndStopResetsThem() throws Exception {
        startMeter();
        openMeter(Operation.READ);
        clickOn("Start");
        // Polling is asynchronous, so the test waits for both readings to appear as labels instead
        // of asserting at once.
        waitUntil(() -> lookup("230.5").tryQuery().isPresent() && lookup("231.25").tryQuery().isPresent());
        assertTrue(lookup("#statusLabel").queryLabeled().getText().contains("Communicating"));
        // Read All during polling must also bring up the 1.5 reading.
        clickOn("Read All");
        waitUntil(() -> lookup("1.5").tryQuery().isPresent());
        clickOn("Stop");
        // Stop clears the shown values, so 230.5 must disappear and the status text must then
        // contain "stopped".
        waitUntil(() -> !lookup("230.5").tryQuery().isPresent());
        assertTrue(lookup("#statusLabel").queryLabeled().getText().contains("stopped"));
    }

    @Test
    void perRowWriteChangesTheRegisterAndPerRowReadShowsIt() throws Exception {
        SimpleProcessImage image = startMeter();
        openMeter(Operation.WRITE_SETTING);
        // Field 0 belongs to the row at register address 100, as the image check below shows.
        List<TextField> fields = valueFields();
        interact(() -> fields.get(0).setText("7"));
        clickOn(buttons("Write").get(0));
        assertEquals(text("Value_written_successfully"), closeAlert());
        assertEquals(7, image.getRegister(100).getValue());

        // The per-row Read fetches the register back, so the written 7 shows in the row.
        clickOn(buttons("Read").get(0));
        waitUntil(() -> lookup("7").tryQuery().isPresent());
    }

    @Test
    void readAllAndWriteAllHandleEveryRow() throws Exception {
        SimpleProcessImage image = startMeter();
        openMeter(Operation.WRITE_SETTING);
        clickOn("Read All");
        // Read All fills every row: 5 from the integer row and 1.5 from the float row.
        waitUntil(() -> lookup("5").tryQuery().isPresent() && lookup("1.5").tryQuery().isPresent());

        List<TextField> fields = valueFields();
        interact(() -> {
            fields.get(0).setText("9");
            // A Float32 row spans two registers, high word first: -2.5 has the IEEE 754 bits
            // 0xC0200000, so register 102 must hold 0xC020 and register 103 must hold 0.
            fields.get(1).setText("-2.5");
        });
        clickOn("Write All");
        assertEquals(text("Value_written_successfully"), closeAlert());
        assertEquals(9, image.getRegister(100).getValue());
        assertEquals(0xC020, image.getRegister(102).getValue());
        assertEquals(0, image.getRegister(103).getValue());
    }

    @Test
    void serialTransportReadsOverAnRtuPortPair() throws Exception {
        // socat links two raw pseudo-terminals with echo off as /dev/ttyS90 and /dev/ttyS91, so
        // whatever one end writes the other end reads; the wait is needed because the links can
        // appear after start returns.
        socat = new ProcessBuilder("socat", "pty,link=/dev/ttyS90,raw,echo=0", "pty,link=/dev/ttyS91,raw,echo=0").start();
        waitUntil(() -> new File("/dev/ttyS90").exists() && new File("/dev/ttyS91").exists());
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName("ttyS91");
        parameters.setBaudRate(9600);
        parameters.setParity("None");
        parameters.setDatabits(8);
        parameters.setStopbits(1);
        parameters.setEncoding("rtu");
        // The RTU slave listens on ttyS91 at 9600 baud with 8 data bits, no parity and 1 stop bit,
        // matching the preferences stored for the program on ttyS90.
        slave = ModbusSlaveFactory.createSerialSlave(parameters);
        slave.addProcessImage(1, meterImage());
        slave.open();

        // The serial settings are stored before "+" so the dialog opens with them preselected, as
        // the port combo box check confirms.
        App.getUserPreference().put("serial_com_port", "ttyS90");
        App.getUserPreference().put("serial_baud_rate", BaudRate.BR_9600.value);
        App.getUserPreference().put("serial_data_bits", "8");
        clickOn("+");
        ComboBox<String> ports = lookup("#comPortComboBox").queryComboBox();
        assertEquals("ttyS90", ports.getValue());
        clickOn("#timeOutTextField").write("2000");
        clickOn("Next");
        // The test never sets parity, so Next stores the default as "0-None".
        assertEquals("0-None", App.getUserPreference().get("serial_parity", null));
        chooseMeter(Operation.READ);
        clickOn("Start");
        // The wait succeeds only if a whole poll round crosses the pty pair.
        waitUntil(() -> lookup("230.5").tryQuery().isPresent() && lookup("5").tryQuery().isPresent());
        clickOn("Stop");
    }

    @Test
    void readingsAreDecodedByTheirDataType() throws Exception {
        // Twelve zeroed registers from address 0 back five queries, one for each data type.
        SimpleProcessImage image = new SimpleProcessImage(1);
        for (int address = 0; address < 12; address++) {
            image.addRegister(new SimpleRegister(0));
        }
        // setFloat writes 230.5 high word first into registers 0 and 1.
        setFloat(image, 0, 230.5f);
        setFloat(image, 2, -1.25f);
        // The two words of -1.25 in registers 2 and 3 are swapped, so only a decoder that reads
        // the low word first gets -1.25 back, and that is what "Swap Float32" is expected to do.
        int swapped = image.getRegister(2).getValue();
        image.getRegister(2).setValue(image.getRegister(3).getValue());
        image.getRegister(3).setValue(swapped);
        // 0xFFFF read as Int16 is -1; registers 5 and 6, both 0xFFFF, read as UInt32 give
        // 4294967295 (2^32 - 1), not -1.
        image.getRegister(4).setValue(0xFFFF);
        image.getRegister(5).setValue(0xFFFF);
        image.getRegister(6).setValue(0xFFFF);
        // The Int24 query over registers 7 and 8 expects -2, which is 0xFFFFFE as a signed 24-bit
        // value: the 0xFF low byte of register 7 followed by the 0xFFFE of register 8.
        image.getRegister(7).setValue(0x00FF);
        image.getRegister(8).setValue(0xFFFE);
        int port = freePort();
        slave = startSlave(port, image);
        useTcp(port);

        // parameterIndexing maps each output key to a query by its 1-based position, so F names
        // the first query's value and T the fifth; the result JSON is keyed by these letters.
        JsonObject mapping = new JsonParser().parse("{\"queries\":["
                + "{\"registerType\":\"Holding Register\",\"startingAddress\":0,\"length\":2,\"wordCount\":2,\"dataType\":\"Float32\"},"
                + "{\"registerType\":\"Holding Register\",\"startingAddress\":2,\"length\":2,\"wordCount\":2,\"dataType\":\"Swap Float32\"},"
                + "{\"registerType\":\"Holding Register\",\"startingAddress\":4,\"length\":1,\"wordCount\":1,\"dataType\":\"Int16\"},"
                + "{\"registerType\":\"Holding Register\",\"startingAddress\":5,\"length\":2,\"wordCount\":2,\"dataType\":\"UInt32\"},"
                + "{\"registerType\":\"Holding Register\",\"startingAddress\":7,\"length\":2,\"wordCount\":2,\"dataType\":\"Int24\"}],"
                + "\"parameterIndexing\":{\"F\":1,\"S\":2,\"I\":3,\"U\":4,\"T\":5}}").getAsJsonObject();
        Device device = new Device(UUID.randomUUID(), "Decoder", "Acme", mapping, new JsonObject(), new JsonObject());
        // The service is built directly, without the UI, for device ID 1 on the slave's port.
        ModbusDeviceService service = new ModbusDeviceService(new ModbusDeviceBuilder(device, CommunicationType.TCP_IP, Operation.READ)
                .setDeviceID("1").setIp("127.0.0.1").setPort(port).build());
        AtomicReference<JsonObject> result = new AtomicReference<>();
        // The service is started on the FX thread; the first successful round stores its value and
        // cancels the service so it stops after that round.
        interact(() -> {
            service.setOnSucceeded(evt -> {
                result.set(service.getValue());
                service.cancel();
            });
            service.start();
        });
        waitUntil(() -> result.get() != null);
        // Every decoded value comes back as a string.
        assertEquals("{\"F\":\"230.5\",\"S\":\"-1.25\",\"I\":\"-1\",\"U\":\"4294967295\",\"T\":\"-2\"}", result.get().toString());
    }

    /**
     * Serves meterImage on a free port and stores TCP settings that point at it, returning the
     * image so a test can inspect registers after a write.
     */
    private SimpleProcessImage startMeter() throws Exception {
        SimpleProcessImage image = meterImage();
        int port = freePort();
        slave = startSlave(port, image);
        useTcp(port);
        return image;
    }

    /** Opens the MFM screen through "+" and Next with the stored settings, and chooses the meter. */
    private void openMeter(Operation operation) {
        clickOn("+");
        clickOn("Next");
        chooseMeter(operation);
    }

    /**
     * All three selections are made in one interact on the FX thread; index 1 is the second entry
     * of the device list the category fills, and the device ID is typed afterwards.
     */
    private void chooseMeter(Operation operation) {
        ComboBox<Operation> operations = lookup("#operationComboBox").queryComboBox();
        ComboBox<String> categories = lookup("#categoryComboBox").queryComboBox();
        ComboBox<Device> devices = lookup("#devicesComboBox").queryComboBox();
        interact(() -> {
            operations.getSelectionModel().select(operation);
            categories.getSelectionModel().select("Energy Meter");
            devices.getSelectionModel().select(1);
        });
        clickOn("#deviceIDTextField").write("1");
    }

    /**
     * Collects every text field whose prompt is "Value", one per row, and copies them into a list
     * so tests can index it.
     */
    private List<TextField> valueFields() {
        return List.copyOf(lookup((Node node) -> node instanceof TextField && "Value".equals(((TextField) node).getPromptText())).queryAll());
    }

    /**
     * Finds every button with the given text, used to pick a per-row Read or Write.
     */
    private List<Button> buttons(String label) {
        return List.copyOf(lookup((Node node) -> node instanceof Button && label.equals(((Button) node).getText())).queryAll());
    }
}
