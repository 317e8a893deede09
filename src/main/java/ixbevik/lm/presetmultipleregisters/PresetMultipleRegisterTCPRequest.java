/*
 * Builds a Modbus TCP write-multiple-registers frame once, in the constructor, from a transaction
 * id, unit address, start reference, register count and an int array of data values. The
 * constructor stores each input through its setter, which narrows it to the byte or bytes the
 * frame needs. It then assembles the frame from those stored fields into requestRegisters, read
 * back through getRequestRegisters. Each build prints the frame to standard output as signed
 * decimals, as its length and as hex.
 */
package ixbevik.lm.presetmultipleregisters;

import com.ghgande.j2mod.modbus.Modbus;

import java.util.Arrays;

/**
 * Builds a Modbus TCP frame for function 0x10. Layout: bytes 0-1 transaction id, bytes 2-3 zero,
 * bytes 4-5 the count of the bytes that follow, byte 6 unit address, byte 7 function code, bytes
 * 8-9 start reference, bytes 10-11 register count, byte 12 the data byte count, then the data
 * bytes. No CRC is appended.
 */
public class PresetMultipleRegisterTCPRequest {


    private int transactionId;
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
    public PresetMultipleRegisterTCPRequest(int transactionId, int modbusAddress, int start, int noOfRegisters, int[] dataRegisters) {
        // The setters must all run before setRequestRegisters, which reads their stored fields,
        // including the hi and lo count bytes that only setNoOfRegisters fills in.
        setTransactionId(transactionId);
        setModbusAddress(modbusAddress);
        setFunctionCode(Modbus.WRITE_MULTIPLE_REGISTERS);

        setReference(start);
        setNoOfRegisters(noOfRegisters);
        setDataRegisters(dataRegisters);

        setRequestRegisters();
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }


    public int getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(int functionCode) {
        // Keeps only the low 8 bits. getFunctionCode widens the stored byte back to int with sign
        // extension, so codes above 0x7F would come back negative, while 0x10 comes back as 16.
        this.functionCode = (byte)(functionCode & 0xFF);
    }

    public byte getModbusAddress() {
        return modbusAddress;
    }

    public void setModbusAddress(int modbusAddress) {
        this.modbusAddress = (byte)(modbusAddress & 0xFF);
    }

    public int getReference() {
        return reference;
    }

    public void setReference(int reference) {
        this.reference = reference;
    }

    public byte[] getDataRegisters() {
        return dataRegisters;
    }

    public void setDataRegisters(int[] dataRegisters) {
        // Each int becomes one byte holding its low 8 bits, so one element is one frame byte, not
        // one 16-bit register; for example 0x1FF is stored as 0xFF. A null array throws
        // NullPointerException when its length is read.
        this.dataRegisters = new byte[dataRegisters.length];
        for(int i=0; i<dataRegisters.length; i++) {
            this.dataRegisters[i]=(byte)(dataRegisters[i] & 0xFF);
        }
    }

    public int getNoOfRegisters() {
        return noOfRegisters;
    }

    public void setNoOfRegisters(int noOfRegisters) {
        // The count is kept as given and is not derived from the data length; its hi and lo bytes
        // are cached here for the frame, so 300 gives 0x01 and 0x2C.
        this.noOfRegisters = noOfRegisters;
        this.noOfRegisterHi = (byte)((this.noOfRegisters >> 8) & 0xFF);
        this.noOfRegisterLo = (byte)(this.noOfRegisters & 0xFF);
    }

    public byte[] getRequestRegisters() {
        return requestRegisters;
    }

    public void setRequestRegisters() {

        // The frame is 13 header bytes plus the data, so 4 data bytes give 17 bytes. Setter calls
        // made afterwards do not change this array until it is rebuilt.
        this.requestRegisters = new byte[dataRegisters.length+13];

        // The transaction id is written big-endian, high byte first: 0x1234 gives 0x12, 0x34. Only
        // its low 16 bits reach the frame.
        requestRegisters[0] = (byte)((transactionId >> 8) & 0xFF);
        requestRegisters[1] = (byte)((transactionId) & 0xFF);

        requestRegisters[2] = 0;
        requestRegisters[3] = 0;

        // The length field counts every byte after itself: with 4 data bytes the array is 17 long,
        // so 17 - 6 = 11 gives 0x00, 0x0B.
        requestRegisters[4] = (byte)(((requestRegisters.length - 6) >> 8) & 0xFF);
        requestRegisters[5] = (byte)((requestRegisters.length - 6) & 0xFF);

        requestRegisters[6] = modbusAddress;
        requestRegisters[7] = functionCode;

        requestRegisters[8] = (byte)((reference >> 8) & 0xFF);
        requestRegisters[9] = (byte)(reference & 0xFF);

        requestRegisters[10] = noOfRegisterHi;
        requestRegisters[11] = noOfRegisterLo;
        // The data byte count is taken from the array length, not from noOfRegisters, and only its
        // low 8 bits are kept.
        requestRegisters[12] = (byte)(dataRegisters.length & 0xFF);

        for (int i=0; i<dataRegisters.length; i++) {
            requestRegisters[i+13] = dataRegisters[i];
        }


        // Arrays.toString prints the bytes as signed decimals, while the hex line below formats
        // each byte as two unsigned hex digits, so 0x90 shows as -112 here and as 90 there.
        System.out.println("TCP Request Registers " + Arrays.toString(requestRegisters));
        System.out.println("TCP Request Registers Length " + requestRegisters.length);
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < requestRegisters.length; i++)
            sb.append(" "+String.format("%02x", requestRegisters[i]));
        System.out.println("Request HEX "+sb.toString());

    }


    public byte getLogDownloadedBytes() {
        return logDownloadedBytes;
    }
    public void setLogDownloadedBytes(byte logDownloadedBytes) {
        this.logDownloadedBytes = logDownloadedBytes;
    }

}
