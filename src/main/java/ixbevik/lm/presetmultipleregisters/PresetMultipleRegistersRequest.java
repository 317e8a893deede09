/*
 * Builds a Modbus RTU write-multiple-registers request once, in the constructor, from a unit
 * address, start reference, register count and an int array of data values. The setters narrow
 * each input to bytes. setRequestRegisters then lays them out, appends a CRC from j2mod's
 * ModbusUtil and prints the frame as hex. Later setter calls leave the frame unchanged unless
 * setRequestRegisters is called again.
 */
package ixbevik.lm.presetmultipleregisters;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.util.ModbusUtil;

/**
 * Builds a Modbus RTU request for function 0x10. Layout: address, function code, start reference
 * hi/lo, register count hi/lo, data byte count, data bytes, then two CRC bytes.
 */
public class PresetMultipleRegistersRequest {

    private byte functionCode;
    private int reference;
    private int[] crc;
    private byte[] dataRegisters;
    private byte[] requestRegisters;
    private byte modbusAddress;
    private int noOfRegisters;
    private byte noOfRegisterHi;
    private byte noOfRegisterLo;
    //Extra field
    private byte logDownloadedBytes;

    //Constructor for creating request
    public PresetMultipleRegistersRequest(int modbusAddress, int start, int noOfRegisters, int[] dataRegisters) {
        // Order matters: setRequestRegisters reads every field set above it, including the count
        // bytes that only setNoOfRegisters computes.
        setModbusAddress(modbusAddress);
        setFunctionCode(Modbus.WRITE_MULTIPLE_REGISTERS);

        setReference(start);
        setNoOfRegisters(noOfRegisters);
        setDataRegisters(dataRegisters);
        setRequestRegisters();


    }

    public int getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(int functionCode) {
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

    public void setDataRegisters(int[] dataRegisters) {
        // Each int keeps only its low 8 bits and fills one frame byte, so the caller supplies data
        // already split into bytes; 0x0102 would become 0x02. A null array throws
        // NullPointerException.
        this.dataRegisters = new byte[dataRegisters.length];
        for (int i = 0; i < dataRegisters.length; i++) {
            this.dataRegisters[i] = (byte) (dataRegisters[i] & 0xFF);
        }
    }

    public int getNoOfRegisters() {
        return noOfRegisters;
    }

    public void setNoOfRegisters(int noOfRegisters) {
        // The count is stored as given and split into big-endian hi and lo bytes for the frame. It
        // is not checked against the data length.
        this.noOfRegisters = noOfRegisters;
        this.noOfRegisterHi = (byte) ((this.noOfRegisters >> 8) & 0xFF);
        this.noOfRegisterLo = (byte) (this.noOfRegisters & 0xFF);
    }

    public byte[] getRequestRegisters() {
        return requestRegisters;
    }

    public void setRequestRegisters() {

        // The frame is 7 header bytes, the data, then 2 CRC bytes. For example, 4 data bytes give
        // a 13-byte frame.
        this.requestRegisters = new byte[dataRegisters.length + 9];

        requestRegisters[0] = modbusAddress;
        requestRegisters[1] = functionCode;

        // The start reference goes high byte first, so 40 gives 0x00, 0x28, and bits above 16 are
        // dropped.
        requestRegisters[2] = (byte) ((reference >> 8) & 0xFF);
        requestRegisters[3] = (byte) (reference & 0xFF);

        requestRegisters[4] = noOfRegisterHi;
        requestRegisters[5] = noOfRegisterLo;
        requestRegisters[6] = (byte) (dataRegisters.length & 0xFF);

        // After the loop, temp equals 7 plus the data length, which is the first of the two CRC
        // slots. With 4 data bytes it ends at 11, leaving indices 11 and 12 for the CRC.
        int temp = 7;
        for (int i = 0; i < dataRegisters.length; i++) {
            requestRegisters[i + 7] = dataRegisters[i];
            temp++;
        }

        //CRC over everything except the last two bytes
        requestRegisters[temp] = (byte) ((ModbusUtil.calculateCRC(requestRegisters, 0, requestRegisters.length - 2)[0]) & 0xFF);
        // The second CRC call covers the same range as the first, and that range stops before
        // index temp, so writing the first CRC byte does not change the result. Both bytes keep
        // the order of the library's returned array.
        requestRegisters[temp + 1] = (byte) ((ModbusUtil.calculateCRC(requestRegisters, 0, requestRegisters.length - 2)[1]) & 0xFF);


        // Each byte prints as two hex digits, with negative bytes shown as their unsigned value.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < requestRegisters.length; i++)
            sb.append(" " + String.format("%02x", requestRegisters[i]));
        System.out.println("Request HEX>> " + sb.toString());


    }

    public byte getLogDownloadedBytes() {
        return logDownloadedBytes;
    }

    public void setLogDownloadedBytes(byte logDownloadedBytes) {
        this.logDownloadedBytes = logDownloadedBytes;
    }
}
