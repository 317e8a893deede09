/*
 * Sends a prebuilt RTU request from PresetMultipleRegistersRequest over a jSerialComm port and
 * turns the reply into a PresetMultipleRegistersResponse. The request must be set before either
 * send method, and the parsed reply is read afterwards through getPresetMultipleRegisterResponse.
 * execute opens and closes the port itself and throws unless exactly the expected byte count
 * arrives. executeOnOpenPort uses a port the caller has already opened and reports a short reply
 * by returning -1. Both size the reply as noOfRegisters * 2 + 5 bytes.
 */
package ixbevik.lm.presetmultipleregisters;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialModbusTransaction {

    private SerialPort serialPort;
    private String hexMessage;
    private PresetMultipleRegistersRequest presetMultipleRegistersRequest;
    private PresetMultipleRegistersResponse presetMultipleRegisterResponse;

    public SerialModbusTransaction(SerialPort serialPort) {
        setSerialPort(serialPort);
    }

    public PresetMultipleRegistersRequest getPresetMultipleRegistersRequest() {
        return presetMultipleRegistersRequest;
    }

    public void setPresetMultipleRegistersRequest(PresetMultipleRegistersRequest presetMultipleRegistersRequest) {
        this.presetMultipleRegistersRequest = presetMultipleRegistersRequest;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public void setSerialPort(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    public PresetMultipleRegistersResponse getPresetMultipleRegisterResponse() {
        return presetMultipleRegisterResponse;
    }

    public void setPresetMultipleRegisterResponse(PresetMultipleRegistersResponse presetMultipleRegisterResponse) {
        this.presetMultipleRegisterResponse = presetMultipleRegisterResponse;
    }

    public String getHexMessage() {
        return hexMessage;
    }

    public void setHexMessage(String hexMessage) {
        this.hexMessage = hexMessage;
    }

    /**
     * Opens the port itself and closes it again. Throws IOException if the port cannot open,
     * nothing arrives in time or the reply is short.
     */
    public void execute() throws IOException {

        // The send uses write-blocking mode with 500 ms timeouts. The mode is switched to blocking
        // read before receiving.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 500, 500);
        boolean openedSuccessfully = serialPort.openPort();
        byte[] readBuffer = new byte[2048];

        if(openedSuccessfully) {
            System.out.println("Connected to " + serialPort.getSystemPortName());

        }
        else throw new IOException("Cannot Open serial port");

        serialPort.writeBytes(presetMultipleRegistersRequest.getRequestRegisters(), presetMultipleRegistersRequest.getRequestRegisters().length);

        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 1000, 1000);
        // Blocks until the expected reply length has arrived or the read timeout passes. Nothing
        // arrived throws.
        int availableBytes = serialPort.readBytes(readBuffer, presetMultipleRegistersRequest.getNoOfRegisters()*2+5);

        if(availableBytes <= 0) {
            serialPort.closePort();
            throw new IOException("Cannot read from serial port");
        }
        //Expected: address, function code, byte count, data, 2 CRC bytes
        if(availableBytes == presetMultipleRegistersRequest.getNoOfRegisters()*2+5){
            presetMultipleRegisterResponse = new PresetMultipleRegistersResponse();
            // subArray's end is inclusive, so taking 3 to availableBytes - 3 keeps the data and
            // leaves out the two received CRC bytes. With 2 registers, 9 bytes arrive and indices
            // 3 to 6 are kept.
            presetMultipleRegisterResponse.setDataRegisters(subArray(readBuffer, 3, availableBytes - 3));
            // Only indices 0, 1 and 2 act here: address, function code and byte count.
            for (int i=0; i<availableBytes; i++) {
                if(i==0)
                    presetMultipleRegisterResponse.setModbusAddress(readBuffer[i]);
                if(i==1)
                    presetMultipleRegisterResponse.setFunctionCode(readBuffer[i]);
                if(i==2) {
                    // Masking gives the unsigned byte count before halving, so 0x04 means 2
                    // registers. The raw count byte is also kept as logDownloadedBytes.
                    presetMultipleRegisterResponse.setNoOfRegisters((readBuffer[i] & 0xFF) / 2);
                    presetMultipleRegisterResponse.setLogDownloadedBytes(readBuffer[i]);
                }

            }
            // The rebuilt frame carries a CRC computed from the parsed fields, not the CRC bytes
            // that were received.
            presetMultipleRegisterResponse.setResponseRegisters();

            StringBuilder sb = new StringBuilder();
            for(int i=0; i < availableBytes; i++)
                sb.append(" "+String.format("%02x", readBuffer[i]));

            serialPort.closePort();
        } else {
            // A reply of the wrong length closes the port before throwing, so the port is not left
            // open.
            if (serialPort != null && serialPort.isOpen()) {
                serialPort.closePort();
            }
            throw new IOException("Data not available - Illegal Data Value 03");
        }

    }

    /**
     * Copies from beg to end inclusive, unlike Arrays.copyOfRange, whose upper bound is exclusive.
     * For example, beg 3 and end 6 yield 4 bytes.
     */
    public static byte[] subArray(byte[] array, int beg, int end) {
        return Arrays.copyOfRange(array, beg, end + 1);
    }

    /**
     * Synchronized on this object, so concurrent calls on one transaction take turns for the whole
     * write and read. It neither opens the port nor sets its timeouts, so the read uses whatever
     * the port already has. Returns 0 when the full reply arrives and -1 when fewer bytes do.
     */
    public synchronized int executeOnOpenPort() throws IOException {

        System.out.println("Bytes Available before " + serialPort.bytesAvailable());
        // Bytes left over from an earlier exchange would otherwise be read as the start of this
        // reply. A count of zero or below skips the discard.
        int extraBytes = serialPort.bytesAvailable();
        //Discard stale bytes left in the input buffer
        if(extraBytes > 0) {
            serialPort.readBytes(new byte[extraBytes], extraBytes);
        }
        System.out.println("Extra Bytes Present " + extraBytes);

        int returnCode = 0;

        serialPort.writeBytes(presetMultipleRegistersRequest.getRequestRegisters(), presetMultipleRegistersRequest.getRequestRegisters().length);

        int bytesToRead = (presetMultipleRegistersRequest.getNoOfRegisters() * 2) + 5;

        byte[] readBuffer = new byte[bytesToRead];

        if (serialPort != null && serialPort.isOpen()) {
            // cnt is the number of bytes that actually arrived, at most readBuffer.length.
            int cnt = serialPort.readBytes(readBuffer, readBuffer.length);

            System.out.println("READ BUFFER " + Arrays.toString(readBuffer));
            System.out.println("COUNT " + cnt);

            StringBuilder sb = new StringBuilder();
            for(int i=0; i < cnt; i++)
                sb.append(" "+String.format("%02x", readBuffer[i]));

            System.out.println("HEX " + sb.toString());
            if(cnt == -1) {
                throw new IOException("Cannot Open Serial Port or doesn't exists");
            } else {
                // A count of 0 still reaches this check. The buffer is new, so index 1 holds 0,
                // and the call goes on to return -1.
                if (cnt >= 0) {
                    //0x90 is the exception response to function code 0x10
                    int ib = readBuffer[1] & 0xff;
                    if (ib == 0x90) throw new IOException("Exception occurred. Please check the Input parameters");
                    if (cnt != bytesToRead) {
                        returnCode = -1;
                    }
                }
            }
        }
        if(bytesToRead != presetMultipleRegistersRequest.getNoOfRegisters()*2+5){
            System.out.println("Data is missing >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
        // Parsing runs for short replies too. Bytes that never arrived stay 0 in the new buffer,
        // so the response is padded with zeros.
        presetMultipleRegisterResponse = new PresetMultipleRegistersResponse();
        // This is the same inclusive slice as in execute: indices 3 to bytesToRead - 3, leaving
        // out the two CRC positions.
        presetMultipleRegisterResponse.setDataRegisters(subArray(readBuffer, 3, bytesToRead - 3));
        for (int i=0; i<bytesToRead; i++) {
            if(i==0)
                presetMultipleRegisterResponse.setModbusAddress(readBuffer[i]);
            if(i==1)
                presetMultipleRegisterResponse.setFunctionCode(readBuffer[i]);
            if(i==2) {
                presetMultipleRegisterResponse.setNoOfRegisters((readBuffer[i] & 0xFF) / 2);
                presetMultipleRegisterResponse.setLogDownloadedBytes(readBuffer[i]);
            }

        }
        presetMultipleRegisterResponse.setResponseRegisters();

        return  returnCode;
    }
}
