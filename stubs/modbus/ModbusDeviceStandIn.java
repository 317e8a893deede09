/*
 * Stand-in for a Modbus meter or data logger, which this machine does not have. It is a Modbus
 * slave built on j2mod's own slave classes, on TCP or as RTU on a serial port. Its holding and input
 * registers start from registers.properties beside this file (or the file named by --registers)
 * and from name=value arguments; what a master writes is kept by j2mod and read back.
 *
 *   java -cp <classpath> stubs/modbus/ModbusDeviceStandIn.java --tcp 5020 [--unit 1] [holding.100=7]
 *   java -cp <classpath> stubs/modbus/ModbusDeviceStandIn.java --serial ttyS91 [--baud 9600]
 *
 * A value is one register (0..65535, or negative for its two's complement) or, ending in "f", a
 * Float32 over two registers, high word first.
 */
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.FileReader;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TreeMap;

public class ModbusDeviceStandIn {

    public static void main(String[] args) throws Exception {
        Properties values = new Properties();
        String registersFile = "stubs/modbus/registers.properties";
        String tcpPort = null;
        String serialPort = null;
        String baudRate = "9600";
        int unit = 1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tcp": tcpPort = args[++i]; break;
                case "--serial": serialPort = args[++i]; break;
                case "--baud": baudRate = args[++i]; break;
                case "--unit": unit = Integer.parseInt(args[++i]); break;
                case "--registers": registersFile = args[++i]; break;
                default:
                    String[] pair = args[i].split("=", 2);
                    values.setProperty(pair[0], pair[1]);
            }
        }
        Properties fileValues = new Properties();
        try (FileReader reader = new FileReader(registersFile)) {
            fileValues.load(reader);
        }
        fileValues.putAll(values);

        TreeMap<Integer, Integer> holding = new TreeMap<>();
        TreeMap<Integer, Integer> input = new TreeMap<>();
        for (String name : fileValues.stringPropertyNames()) {
            String[] key = name.split("\\.");
            TreeMap<Integer, Integer> table = key[0].equals("input") ? input : holding;
            int address = Integer.parseInt(key[1]);
            String value = fileValues.getProperty(name).trim();
            if (value.endsWith("f")) {
                int bits = Float.floatToIntBits(Float.parseFloat(value));
                table.put(address, bits >>> 16);
                table.put(address + 1, bits & 0xFFFF);
            } else {
                table.put(address, Integer.parseInt(value) & 0xFFFF);
            }
        }

        SimpleProcessImage image = new SimpleProcessImage(unit);
        for (int address = 0; address <= (holding.isEmpty() ? 0 : holding.lastKey()); address++) {
            image.addRegister(new SimpleRegister(holding.getOrDefault(address, 0)));
        }
        for (int address = 0; address <= (input.isEmpty() ? 0 : input.lastKey()); address++) {
            image.addInputRegister(new SimpleInputRegister(input.getOrDefault(address, 0)));
        }

        ModbusSlave slave;
        if (tcpPort != null) {
            slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), Integer.parseInt(tcpPort), 5, false);
        } else {
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(serialPort);
            parameters.setBaudRate(baudRate);
            parameters.setParity("None");
            parameters.setDatabits(8);
            parameters.setStopbits(1);
            parameters.setEncoding("rtu");
            parameters.setEcho(false);
            slave = ModbusSlaveFactory.createSerialSlave(parameters);
        }
        slave.addProcessImage(unit, image);
        slave.open();
        System.out.println("Modbus device stand-in, unit " + unit + ", on " + (tcpPort != null ? "TCP port " + tcpPort : serialPort));
        Thread.currentThread().join();
    }
}
