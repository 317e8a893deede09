/*
 * Tests for the preset-multiple-registers transactions over Modbus TCP and serial lines. One test
 * writes into a j2mod TCP slave on loopback and reads the register back. Others talk to a scripted
 * loopback peer that replays canned frames, and one drives a socat pseudo-terminal pair as a
 * serial device. scriptedDevice builds that peer: a thread that answers each incoming read with
 * the next queued frame, sent in two pieces, and closes the connection once the queue is empty.
 */
package ixbevik.lm.presetmultipleregisters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;

class PresetMultipleRegistersTest {

    @Test
    void tcpRequestWritesTheRegistersOfAModbusServer() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the slave can
        // bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Unit 1 gets two holding registers, at addresses 0 and 1, both starting at zero.
        SimpleProcessImage image = new SimpleProcessImage(1);
        image.addRegister(new SimpleRegister(0));
        image.addRegister(new SimpleRegister(0));
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
        slave.addProcessImage(1, image);
        slave.open();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(2000);
            TCPModbusTransaction transaction = new TCPModbusTransaction(socket);
            // The assertion below expects the bytes 0x12 and 0x34 to land as the single value
            // 0x1234 in register 1, so they are packed high byte first.
            transaction.setPresetMultipleRegisterTCPRequest(new PresetMultipleRegisterTCPRequest(7, 1, 1, 1, new int[] {0x12, 0x34}));
            transaction.executeTCP();
            assertEquals(0x1234, image.getRegister(1).getValue());
        } finally {
            // Shuts the slave down even when an assertion fails, so its listener does not outlive
            // the test.
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void tcpReplyIsReadWholeAndAcceptedAfterExceptionResends() throws Exception {
        // MBAP header with length 3, then unit 1, function 0x90 (0x10 with the exception bit set)
        // and exception code 2.
        byte[] exception = {0, 1, 0, 0, 0, 3, 1, (byte) 0x90, 2};
        // Total size 137 is the 6-byte MBAP header plus the declared length 131: unit, function
        // and byte count, then 128 data bytes, which is 64 registers.
        byte[] reply = new byte[137];
        // The byte count 128 becomes a negative Java byte, so the reader has to treat it as
        // unsigned to get 64 registers.
        byte[] header = {0, 1, 0, 0, 0, (byte) 131, 1, 0x10, (byte) 128};
        System.arraycopy(header, 0, reply, 0, header.length);
        // reply[9] and reply[136] are the first and last data bytes, checked as indices 0 and 127.
        reply[9] = (byte) 0xAB;
        reply[136] = (byte) 0xCD;
        // Three exception frames come before the real reply, so executeTCP has to resend at least
        // three times to succeed.
        try (Socket socket = scriptedDevice(exception, exception, exception, reply)) {
            TCPModbusTransaction transaction = new TCPModbusTransaction(socket);
            transaction.setPresetMultipleRegisterTCPRequest(new PresetMultipleRegisterTCPRequest(1, 1, 0, 64, new int[] {1, 2}));
            transaction.executeTCP();
            PresetMultipleRegisterTCPResponse response = transaction.getPresetMultipleRegisterTCPResponse();
            assertEquals(64, response.getNoOfRegisters());
            assertEquals((byte) 0xAB, response.getDataRegisters()[0]);
            assertEquals((byte) 0xCD, response.getDataRegisters()[127]);
        }
        // With five exceptions queued, the no-retry variant must fail on the first exception
        // frame.
        try (Socket socket = scriptedDevice(exception, exception, exception, exception, exception)) {
            TCPModbusTransaction transaction = new TCPModbusTransaction(socket);
            transaction.setPresetMultipleRegisterTCPRequest(new PresetMultipleRegisterTCPRequest(1, 1, 0, 1, new int[] {1, 2}));
            assertThrows(IOException.class, transaction::executeTCPWithoutRetry);
        }
    }

    @Test
    void tcpConnectionClosedWithoutAReplyFails() throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            // With nothing scripted, the peer accepts and then closes at once, so both variants
            // see end of stream instead of a reply.
            try (Socket socket = scriptedDevice()) {
                TCPModbusTransaction transaction = new TCPModbusTransaction(socket);
                transaction.setPresetMultipleRegisterTCPRequest(new PresetMultipleRegisterTCPRequest(1, 1, 0, 1, new int[] {1, 2}));
                assertThrows(IOException.class, attempt == 0 ? transaction::executeTCP : transaction::executeTCPWithoutRetry);
            }
        }
    }

    @Test
    void serialRequestWaitsForTheReply() throws Exception {
        // Needs socat on the path; the two linked pseudo-terminals act as the two ends of one
        // serial line.
        Process socat = new ProcessBuilder("socat", "pty,link=/dev/ttyS92,raw,echo=0", "pty,link=/dev/ttyS93,raw,echo=0").start();
        try {
            long deadline = System.currentTimeMillis() + 10000;
            while (!(new File("/dev/ttyS92").exists() && new File("/dev/ttyS93").exists()) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            byte[] reply = {1, 0x10, 2, 0x12, 0x34, 0, 0};
            Thread device = new Thread(() -> {
                try (RandomAccessFile line = new RandomAccessFile("/dev/ttyS93", "rw")) {
                    // 11 bytes is an RTU write of one register: unit, function, two address bytes,
                    // two count bytes, byte count, two data bytes and two CRC bytes.
                    byte[] request = new byte[11];
                    line.readFully(request);
                    // The delay makes the transaction wait for a reply that is not there yet.
                    Thread.sleep(200);
                    line.write(reply);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            device.start();
            SerialModbusTransaction transaction = new SerialModbusTransaction(SerialPort.getCommPort("/dev/ttyS92"));
            transaction.setPresetMultipleRegistersRequest(new PresetMultipleRegistersRequest(1, 0, 1, new int[] {1, 2}));
            transaction.execute();
            device.join();
            assertArrayEquals(new byte[] {0x12, 0x34}, transaction.getPresetMultipleRegisterResponse().getDataRegisters());
        } finally {
            socat.destroy();
        }
    }

    /**
     * A device on loopback that answers each request with the next reply, sent in two pieces, and
     * closes the connection when none is left.
     */
    private static Socket scriptedDevice(byte[]... replies) throws IOException {
        ServerSocket server = new ServerSocket(0);
        Queue<byte[]> script = new ArrayDeque<>(List.of(replies));
        Thread device = new Thread(() -> {
            // The server socket is closed together with the single accepted connection, so each
            // scripted device serves one client only.
            try (server; Socket connection = server.accept()) {
                InputStream in = connection.getInputStream();
                OutputStream out = connection.getOutputStream();
                // Each read, up to 260 bytes, counts as one request. The loop ends when the script
                // runs out or the client closes.
                while (!script.isEmpty() && in.read(new byte[260]) > 0) {
                    byte[] reply = script.remove();
                    // Splitting after 5 bytes leaves the MBAP length field incomplete, and the 100
                    // ms gap forces the reader to assemble a frame from partial reads.
                    out.write(Arrays.copyOfRange(reply, 0, 5));
                    out.flush();
                    Thread.sleep(100);
                    out.write(Arrays.copyOfRange(reply, 5, reply.length));
                    out.flush();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread stuck in accept or read will not keep the JVM alive after the tests.
        device.setDaemon(true);
        device.start();
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // A missing reply then ends in a timeout instead of a hang.
        socket.setSoTimeout(5000);
        return socket;
    }
}
