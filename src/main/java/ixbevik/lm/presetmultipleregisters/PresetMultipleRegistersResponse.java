/*
 * Holds a parsed Modbus RTU reply and can rebuild it as a frame with a freshly computed CRC. A
 * caller fills the fields through setters, as the serial transaction does from received bytes, and
 * then calls setResponseRegisters. That method writes the address, function code, byte count and
 * data, then appends a CRC from j2mod's ModbusUtil. The same CRC is also kept in the crc field for
 * getCrc and toString.
 */
package ixbevik.lm.presetmultipleregisters;

import com.ghgande.j2mod.modbus.util.ModbusUtil;

import java.util.Arrays;

public class PresetMultipleRegistersResponse {

    private byte functionCode;
    private int reference;
    private int[] crc;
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
        this.functionCode = (byte) (functionCode & 0xFF);
    }

    public byte getModbusAddress() {
        return modbusAddress;
    }

    public void setModbusAddress(int modbusAddress) {
        this.modbusAddress = (byte) (modbusAddress & 0xFF);
    }

    public int getReference() {
        return reference;
    }

    public void setReference(int reference) {
        this.reference = reference;
    }

    public int[] getCrc() {
        return crc;
    }

    public void setCrc(int[] crc) {
        this.crc = crc;
    }

    public byte[] getDataRegisters() {
        return dataRegisters;
    }

    public void setDataRegisters(byte[] dataRegisters) {
        // Stores the given array itself, with no copy. It must be set before setResponseRegisters,
        // which otherwise throws NullPointerException.
        this.dataRegisters = dataRegisters;
    }

    public int getNoOfRegisters() {
        return noOfRegisters;
    }

    public void setNoOfRegisters(int noOfRegisters) {
        this.noOfRegisters = noOfRegisters;
        this.noOfRegisterHi = (byte) ((this.noOfRegisters >> 8) & 0xFF);
        this.noOfRegisterLo = (byte) (this.noOfRegisters & 0xFF);
    }

    public byte[] getResponseRegisters() {
        return responseRegisters;
    }

    public void setResponseRegisters() {
        // The frame is the data plus 5 bytes, that is 3 header bytes and 2 CRC bytes, so 4 data
        // bytes give 9.
        this.responseRegisters = new byte[dataRegisters.length + 5];

        responseRegisters[0] = modbusAddress;
        responseRegisters[1] = functionCode;

        // The byte count comes from noOfRegisters, not from the data length. The cast keeps the
        // low 8 bits, so 130 registers give 260 and store 4.
        responseRegisters[2] = (byte) (noOfRegisters * 2);

        int temp = 3;
        for (int i = 0; i < dataRegisters.length; i++) {
            responseRegisters[i + 3] = dataRegisters[i];
            temp++;
        }

        // The CRC covers every byte before the last two. Those two are still zero here, and the
        // later calls use the same range, so all three calls agree. With 4 data bytes temp ends at
        // 7, so the CRC lands at indices 7 and 8.
        setCrc(ModbusUtil.calculateCRC(responseRegisters, 0, responseRegisters.length - 2));

        responseRegisters[temp] = (byte) ((ModbusUtil.calculateCRC(responseRegisters, 0, responseRegisters.length - 2)[0]) & 0xFF);
        responseRegisters[temp + 1] = (byte) ((ModbusUtil.calculateCRC(responseRegisters, 0, responseRegisters.length - 2)[1]) & 0xFF);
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
        return "PresetMultipleRegistersResponse{" +
                "functionCode=" + functionCode +
                ", reference=" + reference +
                ", crc=" + Arrays.toString(crc) +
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
