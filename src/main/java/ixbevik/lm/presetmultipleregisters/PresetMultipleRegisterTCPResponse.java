/*
 * Assembles a reply frame from fields the caller sets: a 9-byte header followed by the data bytes,
 * with no CRC. The caller must call setDataRegisters, and normally setModbusAddress,
 * setFunctionCode and setNoOfRegisters, before setTCPResponseRegisters. That method copies those
 * fields into responseRegisters and logs the result to standard output.
 */
package ixbevik.lm.presetmultipleregisters;

import java.util.Arrays;

public class PresetMultipleRegisterTCPResponse {


    private byte functionCode;
    private byte[] dataRegisters;
    private byte[] responseRegisters;
    private byte modbusAddress;
    private int noOfRegisters;
    private byte noOfRegisterHi;
    private byte noOfRegisterLo;
    private int byteCount;
    private byte logDownloadedBytes;

    public byte getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(byte functionCode) {
        this.functionCode = (byte)(functionCode & 0xFF);
    }

    public byte getModbusAddress() {
        return modbusAddress;
    }

    public void setModbusAddress(int modbusAddress) {
        this.modbusAddress = (byte)(modbusAddress & 0xFF);
    }

    public byte[] getDataRegisters() {
        return dataRegisters;
    }

    public void setDataRegisters(byte[] dataRegisters) {
        // Stores the caller's array itself. Later edits to it show through getDataRegisters but
        // not in a frame already built, because the build copies the bytes one by one.
        this.dataRegisters = dataRegisters;
    }


    public int getNoOfRegisters() {
        return noOfRegisters;
    }

    public void setNoOfRegisters(int noOfRegisters) {
        this.noOfRegisters = noOfRegisters;
        this.noOfRegisterHi = (byte)((this.noOfRegisters >> 8) & 0xFF);
        this.noOfRegisterLo = (byte)(this.noOfRegisters & 0xFF);
    }

    public byte[] getResponseRegisters() {
        return responseRegisters;
    }

    public void setTCPResponseRegisters() {

        System.out.println("DATA REG LENGTH "+dataRegisters.length);
        System.out.println("NO OF REGISTER "+noOfRegisters);
        // The array is the data length plus 9, so 4 data bytes give a 13-byte frame. A null
        // dataRegisters already fails at the first print above with NullPointerException.
        this.responseRegisters = new byte[dataRegisters.length+9];
        //Bytes 0-5 (header) are left zero
        responseRegisters[6] = modbusAddress;
        responseRegisters[7] = functionCode;

        // The byte count comes from noOfRegisters, not from the data length, and keeps only its
        // low 8 bits: 2 registers give 4, while 130 registers give 260 and store 4.
        responseRegisters[8] = (byte)(noOfRegisters * 2 & 0xFF);

        int temp = 9;
        for (int i=0; i<dataRegisters.length; i++) {
            responseRegisters[i+9] = dataRegisters[i];
            temp++;
        }


        System.out.println("TCP Response Registers without CRC " + Arrays.toString(responseRegisters));
        System.out.println("TCP Response Registers Length " + responseRegisters.length);


        System.out.println("TCP >> "+Arrays.toString(responseRegisters));

    }

    public byte getLogDownloadedBytes() {
        return logDownloadedBytes;
    }

    public void setLogDownloadedBytes(byte logDownloadedBytes) {
        this.logDownloadedBytes = logDownloadedBytes;
    }

    @Override
    public String toString() {
        // The requestRegisters entry prints the responseRegisters array.
        return "PresetMultipleRegistersTCPResponse{" +
                "functionCode=" + functionCode +
                ", dataRegisters=" + Arrays.toString(dataRegisters) +
                ", requestRegisters=" + Arrays.toString(responseRegisters) +
                ", modbusAddress=" + modbusAddress +
                ", noOfRegisters=" + noOfRegisters +
                ", noOfRegisterHi=" + noOfRegisterHi +
                ", noOfRegisterLo=" + noOfRegisterLo +
                ", byteCount=" + byteCount +
                ", logDownloadedBytes=" + logDownloadedBytes +
                '}';
    }
}
