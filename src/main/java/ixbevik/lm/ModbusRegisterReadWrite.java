/*
 * Talks to one Modbus device over a serial RTU port or a TCP socket through j2mod, turning 16-bit
 * register words into typed numbers and writing numbers back as register words. Each of the three
 * device operations opens a new connection from communicationConfigJson, sends at most one
 * request, and closes the connection once a request has been sent. Failures come back as a
 * JsonObject with an "Error" property rather than as exceptions. Every read decodes the same way:
 * each register value becomes four hex digits, the digits are joined in register order (reversed
 * for "Swap" types), and the joined string is parsed according to dataType. Connections, requests,
 * responses and readingValue live in fields that each call overwrites, so they are state shared by
 * all calls on one instance.
 */
package ixbevik.lm;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModbusRegisterReadWrite {
    /**
     * Log4j logger for connection and result messages; much of the diagnostic output in this class
     * goes to System.out instead.
     */
    final Logger log = LogManager.getLogger(ModbusRegisterReadWrite.class.getName());
    /**
     * Serial port used for MODBUS-RTU. Each RTU call replaces it with a new connection, and it
     * stays in the field afterwards, which is why every close step checks both null and isOpen().
     */
    private SerialConnection serialConnection = null;
    /**
     * TCP connection for MODBUS/TCP and MODBUS over TCP. It also stays in the field between calls,
     * and the close steps test it only for null before calling close().
     */
    private TCPMasterConnection tcpConnection = null;
    private ModbusSerialTransaction trans = null;
    /**
     * Requests and responses are held in fields rather than locals; each call builds a fresh
     * request and stores the reply here before decoding it.
     */
    private ReadInputRegistersRequest readInputRegistersRequest = null;
    private ReadInputRegistersResponse readInputRegistersResponse = null;
    private ReadMultipleRegistersRequest readMultipleRegistersRequest = null;
    private ReadMultipleRegistersResponse readMultipleRegistersResponse = null;
    private WriteSingleRegisterRequest writeSingleRegisterRequest = null;
    private WriteSingleRegisterResponse writeSinleRegisterResponse = null;
    private WriteMultipleRegistersRequest writeMultipleRegisterRequest = null;
    private WriteMultipleRegistersResponse writeMultipleRegisterResponse = null;
    /**
     * Values decoded by the current startLMMeterReading call, in register order. Element n of this
     * list becomes key n+1 of the result object.
     */
    private List<Object> deviceReadingList;
    /**
     * communicationType selects the transport. Only the exact strings "MODBUS-RTU", "MODBUS/TCP"
     * and "MODBUS over TCP" are acted on; any other non-null value makes every device operation
     * return null.
     */
    private String nodeUniqueId, communicationType;
    /**
     * For RTU the code reads the keys "comport", "baudrate", "parity", "databits", "stopbits" and
     * "timeout"; for both TCP types it reads "ipaddress", "port" and "timeout".
     */
    private JsonObject communicationConfigJson;
    /**
     * modbusAddress is the unit ID set on every request, startAddress is the first register, and
     * wordCount is the number of 16-bit registers each read requests.
     */
    private int modbusAddress,  parameterId, startAddress, wordCount;
    /**
     * dataType picks the decoding and, in startLMMeterReading, the number of registers per value;
     * a "Swap" prefix reverses word order. registerType is matched only against "Holding Register"
     * and "Input Register".
     */
    private String dataType, registerType,unit, scalingFactor, minLimit, maxLimit;
    /**
     * Last value decoded by startReadingNode. Because it is a field, it keeps its value across
     * calls, and a call that decodes nothing returns whatever an earlier call left here, or null.
     */
    private Object readingValue;
    private boolean isStopped;
    private String channel = "";

    /**
     * Stores the configuration only; no connection is opened until a device operation runs.
     * communicationConfigJson must be non-null, since its toString() is called right away.
     */
    public ModbusRegisterReadWrite(String _nodeUniqueId, String _communicationType, JsonObject _communicationConfigJson, 
                int _modbusAddress, int _parameterId, int _startAddress, int _wordCount, String _dataType,
                String _registerType,String _unit, String _scalingFactor, String _minLimit, String _maxLimit) {
        
        nodeUniqueId = _nodeUniqueId;
        communicationType = _communicationType;
        communicationConfigJson = _communicationConfigJson;
        modbusAddress = _modbusAddress;
        parameterId = _parameterId;
        startAddress = _startAddress;
        wordCount = _wordCount;
        dataType = _dataType;
        registerType = _registerType;
        unit = _unit;
        scalingFactor = _scalingFactor;
        minLimit = _minLimit;
        maxLimit = _maxLimit;
        System.out.println("<> " + communicationConfigJson.toString());
        System.out.println(">>Configs nodeUniqueId "+_nodeUniqueId+ " communicationType "+_communicationType+
                " nodeAddress "+_modbusAddress+" parameterId "+_parameterId+" startAddress "+_startAddress+
                " wordCount "+_wordCount+" dataType "+_dataType+" registerType "+_registerType+" unit "+_unit+
                " scalingFactor "+_scalingFactor+" minLimit "+_minLimit+" maxLimit "+_maxLimit);
    }

    public Object startReadingNode() {

        // Any exception inside is turned into a returned JsonObject with an "Error" property.
        // Success returns the decoded number instead, so callers have to check the type of the
        // result.
        try {
            // A null communicationType makes this switch throw NullPointerException, which the
            // outer catch reports as an error object. An unrecognised string matches no case, and
            // the method returns null.
            switch (communicationType) { 
            case "MODBUS-RTU":
            case "MODBUS/TCP":
            case "MODBUS over TCP":   
                {   
                    log.debug("Inside Modbus ReadWrite in startreading "+ nodeUniqueId);
                    if(communicationType.equals("MODBUS-RTU")){
                        SerialParameters params = new SerialParameters();
                        // Gson's get returns null for an absent key, so a missing setting makes
                        // the following getAs... call throw. The outer catch then reports it.
                        params.setPortName(communicationConfigJson.get("comport").getAsString());
                        params.setBaudRate(communicationConfigJson.get("baudrate").getAsString());
                        // Drops the first two characters of the configured parity text before
                        // handing it to j2mod. Text shorter than two characters throws
                        // StringIndexOutOfBoundsException, which reaches the outer catch.
                        params.setParity(communicationConfigJson.get("parity").getAsString().substring(2));
                        params.setDatabits(communicationConfigJson.get("databits").getAsString());
                        params.setStopbits(communicationConfigJson.get("stopbits").getAsString());
                        // RTU encoding and echo off are fixed here rather than read from the
                        // config.
                        params.setEncoding("rtu");
                        params.setEcho(false);                                
                        serialConnection = new SerialConnection(params);                                
                        serialConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());                                
                        // open() runs only when isOpen() reports the port closed.
                        if(!serialConnection.isOpen()){
                            serialConnection.open();                                    
                        }
                    }else if(communicationType.equals("MODBUS/TCP")){
                        try {                                    
                            // Resolves "ipaddress" as a host name or literal address, then sets
                            // port and timeout before connect() so the connection uses them.
                            tcpConnection = new TCPMasterConnection(InetAddress.getByName(communicationConfigJson.get("ipaddress").getAsString()));
                            tcpConnection.setPort(communicationConfigJson.get("port").getAsInt());
                            tcpConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());
                            tcpConnection.connect();                                    
                        } catch (UnknownHostException ex) {
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }catch (Exception ex) {
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }                                  
                    }else if (communicationType.equals("MODBUS over TCP")){
                        try {                                   
                            tcpConnection = new TCPMasterConnection(InetAddress.getByName(communicationConfigJson.get("ipaddress").getAsString()));
                            tcpConnection.setPort(communicationConfigJson.get("port").getAsInt());
                            tcpConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());
                            // connect(true) selects j2mod's RTU framing over the TCP socket; this
                            // flag is the only difference from the MODBUS/TCP branch.
                            tcpConnection.connect(true);                                    
                        } catch (UnknownHostException ex) {
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }catch (Exception ex) {
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }                                  
                    }          
                    // Only "Holding Register" sends a request. For any other register type no
                    // request goes out, and control moves to the close step, which returns
                    // readingValue as earlier calls left it.
                    switch(registerType){
                        case "Holding Register":
                            {
                                // Requests wordCount consecutive holding registers starting at
                                // startAddress, addressed to unit modbusAddress.
                                readMultipleRegistersRequest = new ReadMultipleRegistersRequest(startAddress, wordCount);
                                readMultipleRegistersRequest.setUnitID(modbusAddress);
                                readMultipleRegistersRequest.setHeadless();                               
                                try {
                                    // The overload is chosen by transport. Both helpers return
                                    // null when the reply is not a ReadMultipleRegistersResponse,
                                    // and a null reply skips the decoding below.
                                    if(communicationType.equals("MODBUS-RTU")){
                                        readMultipleRegistersResponse = readMultipleRegistersResponse(serialConnection, readMultipleRegistersRequest);
                                    }else if(communicationType.equals("MODBUS/TCP")|| communicationType.equals("MODBUS over TCP")){
                                        readMultipleRegistersResponse = readMultipleRegistersResponse(tcpConnection, readMultipleRegistersRequest);
                                    }
                                    
                                } catch (ModbusSlaveException e) {
                                    e.printStackTrace();
                                    JsonObject errorJson = new JsonObject();
                                    errorJson.addProperty("Error", e.getMessage());
                                    // Closing before returning keeps a failed read from leaving
                                    // the serial port or socket open.
                                    if (serialConnection != null ) {                                   
                                        if (serialConnection.isOpen()) {
                                            serialConnection.close();                                           
                                        }
                                    }
                                    if(tcpConnection != null){
                                        tcpConnection.close();
                                    }
                                    return errorJson;
                                } catch (ModbusException e) {
                                    e.printStackTrace();
                                    JsonObject errorJson = new JsonObject();
                                    errorJson.addProperty("Error", e.getMessage());
                                    if (serialConnection != null ) {                                   
                                        if (serialConnection.isOpen()) {
                                            serialConnection.close();                                          
                                        }
                                    }
                                    if(tcpConnection != null){
                                        tcpConnection.close();
                                    }
                                    return errorJson;
                                }
                                
                                // wordCount is both the number of registers requested and the
                                // number joined into each value, so a reply of exactly wordCount
                                // registers yields one value. With wordCount 2 and Float32,
                                // registers 0x4148 and 0x0000 join to "41480000", which decodes to
                                // 12.5.
                                if (readMultipleRegistersResponse != null){ 
                                    int i = 0;
                                    int j = wordCount;
                                    // If the reply holds several multiples of wordCount, each
                                    // group is decoded into readingValue in turn, so only the last
                                    // group's value is returned.
                                    for (int s_Count = 0; s_Count < readMultipleRegistersResponse.getWordCount() / wordCount; s_Count++) {
                                        String s_HexMessage = "";
                                        for (int s_Register = i; s_Register < j; s_Register++) {
                                            int s_RegisterValue = readMultipleRegistersResponse.getRegisterValue(s_Register);
                                            // getRegisterValue gives the unsigned 16-bit value,
                                            // and Integer.toString(..., 16) drops leading zeros.
                                            // The switch pads each word to four digits: 0x1A
                                            // becomes "1a" and then "001a", and 0 becomes "0000".
                                            // Without padding, the words would run together
                                            // wrongly when joined.
                                            String s_Word = Integer.toString(s_RegisterValue, 16);
                                            switch(s_Word.length()){
                                                case 1: s_Word = "000"+s_Word;
                                                        break;
                                                case 2: s_Word = "00"+s_Word;
                                                        break;
                                                case 3: s_Word = "0"+s_Word;
                                                        break; 
                                            }
                                            // Prepending reverses the word order: registers 0x0000
                                            // and 0x4148 build "41480000" for Swap Float32, where
                                            // plain Float32 would build "00004148". Bytes inside
                                            // each word are not swapped.
                                            if(dataType.startsWith("Swap")){
                                                s_HexMessage = s_Word + s_HexMessage;                                           
                                            }else{                                         
                                                s_HexMessage = s_HexMessage + s_Word;
                                            }  
                                                 
                                        }
                                        // A dataType outside these cases leaves readingValue
                                        // unchanged for this group.
                                        switch(dataType){
                                            case "Int16":
                                                            // The value is parsed as an int and then cast to
                                                            // short, which reads the 16 bits as signed: "ffff"
                                                            // is 65535 and becomes -1.
                                                            readingValue = (short) Integer.parseInt(s_HexMessage, 16);
                                                            break;
                                            case "Int32":
                                                            // Long.parseLong accepts every 32-bit pattern, and
                                                            // the int cast makes it signed: "ffffffff" becomes
                                                            // -1. Integer.parseInt would throw for anything
                                                            // above 7fffffff.
                                                            readingValue = (int) Long.parseLong(s_HexMessage, 16);
                                                            break;
                                            case "Int64":
                                                            // BigInteger parses all sixteen digits without
                                                            // overflow, and longValue() keeps the low 64 bits as
                                                            // a two's-complement long, so "ffffffffffffffff"
                                                            // becomes -1.
                                                            readingValue =  new BigInteger(s_HexMessage, 16).longValue();
                                                            break;
                                            case "UInt16":
                                                            // parseUnsignedInt keeps a single word in 0..65535,
                                                            // so "ffff" stays 65535.
                                                            readingValue = Integer.parseUnsignedInt(s_HexMessage, 16);
                                                            break;
                                            case "UInt32": 
                                                            // Returned as a Long so that patterns from
                                                            // 0x80000000 up stay positive: "ffffffff" is
                                                            // 4294967295.
                                                            readingValue = (Long.parseUnsignedLong(s_HexMessage, 16));
                                                            break;
                                            case "UInt64":
                                                            // Kept as a BigInteger, so a value at or above
                                                            // 0x8000000000000000 stays positive.
                                                            readingValue = new BigInteger(s_HexMessage, 16);
                                                            break;

                                            case "Float32":
                                                            // hexToFloat32 rounds to three decimals; the Float64
                                                            // branches keep full double precision.
                                                            readingValue = hexToFloat32(s_HexMessage);
                                                            break;
                                            case "Float64":
                                                            readingValue = hexToFloat64(s_HexMessage);
                                                            break;
                                            // The Swap variants decode exactly like the plain
                                            // ones; the only difference is the word order built
                                            // above.
                                            case "Swap Float32":
                                                            readingValue = hexToFloat32(s_HexMessage);
                                                            break;
                                            case "Swap Float64":
                                                            readingValue = hexToFloat64(s_HexMessage);
                                                            break;
                                            case "Swap Int32":
                                                            readingValue = (int) Long.parseLong(s_HexMessage, 16);
                                                            break;
                                            case "Swap Int64":
                                                            readingValue =  new BigInteger(s_HexMessage, 16).longValue();
                                                            break;
                                            case "Swap UInt32": 
                                                            readingValue = (Long.parseUnsignedLong(s_HexMessage, 16));
                                                            break;
                                            case "Swap UInt64":
                                                            readingValue =  new BigInteger(s_HexMessage, 16);
                                                            break;
                                        }
                                        // Moves the window to the next group of wordCount
                                        // registers.
                                        i += wordCount;
                                        j += wordCount;
                                        System.out.println(">> 1 Reading value "+ readingValue.toString());
                                    }
                                    
                                    System.out.println(">> 2 Reading value "+ readingValue.toString());
                                }
                                break;
                            }
                    }
                    
                    // On success the open connection is closed and readingValue returned. If
                    // neither connection field is set, control leaves the switch and the method
                    // returns null.
                    if (serialConnection != null ) {  
                        if (serialConnection.isOpen()) {
                            log.info("Closed Serial");
                            serialConnection.close();   
                            return readingValue;
                        }
                    }
                    if(tcpConnection != null){
                        log.info("Closed TCP");
                        tcpConnection.close();  
                        return readingValue;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JsonObject errorJson = new JsonObject();
            errorJson.addProperty("Error", ex.getMessage());
            if (serialConnection != null ) {                                   
                if (serialConnection.isOpen()) {
                    serialConnection.close();                                           
                }
            }
            if(tcpConnection != null){
               tcpConnection.close();
            }
            return errorJson;
        } 
        // Reached when communicationType matches no case, or when no connection field is set after
        // the read.
        return null; 
    } 

     /**
      * Writes writeValue to holding registers at startAddress. Returns null on success, or a
      * JsonObject with "Error" on failure. writeValue must be non-null: its toString() is called
      * before the try, so null throws straight to the caller.
      */
     public Object startWriting(Object writeValue){
        System.out.println("Write Value "+ writeValue.toString());
        // Failures caught by the outer handler also get a "Time" property; the inner Modbus
        // handlers return only "Error".
        try {
            switch (communicationType) { 
            case "MODBUS-RTU":
            case "MODBUS/TCP":
            case "MODBUS over TCP":   
                {   
                    log.debug("Inside Modbus ReadWrite in startreading "+ nodeUniqueId);
                    if(communicationType.equals("MODBUS-RTU")){
                        SerialParameters params = new SerialParameters();
                        params.setPortName(communicationConfigJson.get("comport").getAsString());
                        params.setBaudRate(communicationConfigJson.get("baudrate").getAsString());
                        // Same parity handling as the read path: the first two characters are
                        // dropped, and shorter text throws into the outer catch.
                        params.setParity(communicationConfigJson.get("parity").getAsString().substring((2)));
                        params.setDatabits(communicationConfigJson.get("databits").getAsString());
                        params.setStopbits(communicationConfigJson.get("stopbits").getAsString());
                        params.setEncoding("rtu");
                        params.setEcho(false);                                
                        serialConnection = new SerialConnection(params);                                
                        serialConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());                                
                        // Opens without the isOpen() guard used in startReadingNode; the
                        // connection object is new at this point.
                        serialConnection.open();                                                                 
                    }else if(communicationType.equals("MODBUS/TCP")){
                        try {                                    
                            tcpConnection = new TCPMasterConnection(InetAddress.getByName(communicationConfigJson.get("ipaddress").getAsString()));
                            tcpConnection.setPort(communicationConfigJson.get("port").getAsInt());
                            tcpConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());
                            tcpConnection.connect();                                    
                        } catch (UnknownHostException ex) {
                            log.error("Error", ex);
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }catch (Exception ex) {
                            log.error("Error", ex);
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }                                  
                    }else if (communicationType.equals("MODBUS over TCP")){
                        try {                                   
                            tcpConnection = new TCPMasterConnection(InetAddress.getByName(communicationConfigJson.get("ipaddress").getAsString()));
                            tcpConnection.setPort(communicationConfigJson.get("port").getAsInt());
                            tcpConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());
                            // As in the read path, connect(true) selects RTU framing over TCP.
                            tcpConnection.connect(true);                                    
                        } catch (UnknownHostException ex) {
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }catch (Exception ex) {
                            JsonObject errorJson = new JsonObject();
                            errorJson.addProperty("Error", ex.getMessage());
                            return errorJson;
                        }                                  
                    }          
                    // A write is sent only for "Holding Register" with data type Int16, Float32 or
                    // Swap Float32. Any other combination sends nothing and returns null, the same
                    // value a successful write returns.
                    switch(registerType){
                        case "Holding Register":
                            {
                            switch(dataType){  
                                 case "Int16": 
                                        try {                                    
                                            // Int16 writes one register using the
                                            // write-multiple-registers request, Modbus function
                                            // 16. The text of writeValue must parse as an int;
                                            // "12.5" throws NumberFormatException, which the outer
                                            // catch reports together with a "Time" property.
                                            writeMultipleRegisterRequest = new WriteMultipleRegistersRequest(startAddress, new Register[]{new SimpleInputRegister(Integer.parseInt(writeValue.toString()))});
                                            writeMultipleRegisterRequest.setUnitID(modbusAddress);
                                            writeMultipleRegisterRequest.setHeadless();
                                            if(communicationType.equals("MODBUS-RTU")){
                                                writeMultipleRegisterResponse = writeMultipleRegistersResponse(serialConnection, writeMultipleRegisterRequest);
                                            }
                                            else if(communicationType.equals("MODBUS/TCP")|| communicationType.equals("MODBUS over TCP")){
                                                writeMultipleRegisterResponse = writeMultipleRegistersResponse(tcpConnection, writeMultipleRegisterRequest);
                                            }                                   
                                            System.out.println("Response 1"+writeMultipleRegisterResponse.getHexMessage());
                                            System.out.println("Response 2"+writeMultipleRegisterResponse.getMessage());
                                            // Closes after a successful write; the break below
                                            // then leads to the final return null.
                                            if (serialConnection != null ) {    
                                                if (serialConnection.isOpen()) {
                                                    serialConnection.close();
                                                }
                                            } 
                                            if(tcpConnection != null){
                                                tcpConnection.close();
                                            } 
                                                                     
                                        } catch (ModbusSlaveException ex) {
                                            ex.printStackTrace();
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", ex.getMessage());
                                            if (serialConnection != null ) {                                   
                                                if (serialConnection.isOpen()) {
                                                    serialConnection.close();                                           
                                                }
                                            }
                                            if(tcpConnection != null){
                                               tcpConnection.close();
                                            }
                                            return errorJson;
                                        } catch (ModbusException ex) {
                                            ex.printStackTrace();
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", ex.getMessage());
                                            if (serialConnection != null ) {                                   
                                                if (serialConnection.isOpen()) {
                                                    serialConnection.close();                                           
                                                }
                                            }
                                            if(tcpConnection != null){
                                               tcpConnection.close();
                                            }
                                            return errorJson;
                                        }
                                        break;
                                case "Float32":
                                    case "Swap Float32":{
                                        // Converts the float to its IEEE 754 bits, renders them as
                                        // eight hex digits with hex(), and splits them into the
                                        // high and low 16-bit words. For 12.5 the bits are
                                        // 0x41480000, so short1 is 0x4148 (16712) and short2 is 0.
                                        // Float.valueOf throws NumberFormatException for text that
                                        // is not a number.
                                        Float  myValue = Float.valueOf(writeValue.toString());
                                        String hexString = hex(Float.floatToIntBits(myValue));
                                        System.out.println("Hex String "+hexString);
                                        // The short cast keeps the 16-bit pattern as a signed
                                        // value: for -1.0 the high word "bf80" is 49024, which
                                        // becomes -16512.
                                        short short1 = (short) Integer.parseInt(hexString.substring(0, 4), 16);
                                        short short2 = (short) Integer.parseInt(hexString.substring(4, 8),16);
                                        System.out.println("short1 "+short1);
                                        System.out.println("short2 "+short2);
                                        try {                                    
                                             // Swap Float32 sends the low word first. Reading
                                             // these registers back through the Swap decoder
                                             // prepends "4148" to "0000", giving "41480000" again,
                                             // so a written 12.5 reads back as 12.5.
                                             if(dataType.startsWith("Swap")){
                                                writeMultipleRegisterRequest = new WriteMultipleRegistersRequest(startAddress, new Register[]{new SimpleInputRegister(short2),new SimpleInputRegister(short1)});
                                             }else{
                                                writeMultipleRegisterRequest = new WriteMultipleRegistersRequest(startAddress, new Register[]{new SimpleInputRegister(short1),new SimpleInputRegister(short2)});
                                             }
                                             writeMultipleRegisterRequest.setUnitID(modbusAddress);
                                            writeMultipleRegisterRequest.setHeadless();
                                            if(communicationType.equals("MODBUS-RTU")){
                                                writeMultipleRegisterResponse = writeMultipleRegistersResponse(serialConnection, writeMultipleRegisterRequest);
                                            }else if(communicationType.equals("MODBUS/TCP") || communicationType.equals("MODBUS over TCP")){
                                                writeMultipleRegisterResponse = writeMultipleRegistersResponse(tcpConnection, writeMultipleRegisterRequest);
                                            }                                           
                                            System.out.println("Response 1"+writeMultipleRegisterResponse.getHexMessage());
                                            System.out.println("Response 2"+new String(writeMultipleRegisterResponse.getMessage()));
                                            if (serialConnection != null ) {   
                                                    
                                                if (serialConnection.isOpen()) {
                                                    serialConnection.close();
                                                }
                                                
                                            }
                                            if(tcpConnection != null){
                                                tcpConnection.close();
                                            }                                     
                                        } catch (ModbusSlaveException ex) {
                                            ex.printStackTrace();
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", ex.getMessage());
                                            if (serialConnection != null ) {                                   
                                                if (serialConnection.isOpen()) {
                                                    serialConnection.close();                                           
                                                }
                                            }
                                            if(tcpConnection != null){
                                               tcpConnection.close();
                                            }
                                            return errorJson;
                                        } catch (ModbusException ex) {
                                            ex.printStackTrace();
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", ex.getMessage());
                                            if (serialConnection != null ) {                                   
                                                if (serialConnection.isOpen()) {
                                                    serialConnection.close();                                           
                                                }
                                            }
                                            if(tcpConnection != null){
                                               tcpConnection.close();
                                            }
                                            return errorJson;
                                        }
                                    }
                                    break;
                                    
                            }
                            
                            }
                            break;

                    }
                }
            }
        } catch (Exception ex) {            
            JsonObject errorJson = new JsonObject();
            errorJson.addProperty("Error", ex.getMessage());
            errorJson.addProperty("Time",new Timestamp(System.currentTimeMillis()).toString());           
            if (serialConnection != null ) {                                   
                if (serialConnection.isOpen()) {
                    serialConnection.close();                                           
                }
            }
            if(tcpConnection != null){
               tcpConnection.close();
            }
            return errorJson;
        }  
         // Returned after a successful write and also when nothing was written. Only the presence
         // of an error object marks a failure.
         return null;
     }

     /**
      * Reads wordCount registers in one request and decodes them one value at a time. The result is
      * a JsonObject keyed "1", "2", ... in register order, with each value as a string. Any
      * communication or Modbus failure returns an object with only "Error". An unknown
      * communication type, or an empty config, returns null.
      */
     public Object startLMMeterReading() {

        // The connect and read steps mirror startReadingNode, but here the reply is split into as
        // many values as the registers allow, and all of them are returned.
        try {
            JsonObject jsonObject;
            
            switch (communicationType) { 
                case "MODBUS-RTU":
                case "MODBUS/TCP":
                case "MODBUS over TCP":   
                    {               
                        if(communicationConfigJson.size() != 0){
                       
                            // Recreated on each call, so values from an earlier reading are not
                            // carried into this result.
                            deviceReadingList = new ArrayList<>();
                            List<Object> hexReadingList = new ArrayList<>();
                            // Incremented on each failure, but every increment is followed by a
                            // return, so wherever it is tested later it is 0.
                            int deviceNoResponseCount = 0;          
                            if(communicationType.equals("MODBUS-RTU")){
                                System.out.println("************** In MODBUS-RTU ********* "+ nodeUniqueId);
                                SerialParameters params = new SerialParameters();
                                params.setPortName(communicationConfigJson.get("comport").getAsString());
                                params.setBaudRate(communicationConfigJson.get("baudrate").getAsString());
                                params.setParity(communicationConfigJson.get("parity").getAsString().substring(2));
                                params.setDatabits(communicationConfigJson.get("databits").getAsString());
                                params.setStopbits(communicationConfigJson.get("stopbits").getAsString());
                                params.setEncoding("rtu");
                                params.setEcho(false);                                    
                                serialConnection = new SerialConnection(params);                                
                                serialConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());                                  
                                try {
                                    // If open() throws, the port is closed when it reports itself
                                    // open, and the error object is returned.
                                    serialConnection.open();                                        
                                } catch (Exception ex) {
                                        deviceNoResponseCount++;
                                        if (serialConnection != null ) {                                   
                                            if (serialConnection.isOpen()) {
                                            serialConnection.close();                                            
                                        }
                                    }
                                    JsonObject errorJson = new JsonObject();
                                    errorJson.addProperty("Error", ex.getMessage());
                                    return errorJson;
                                }                                          
                            }else if(communicationType.equals("MODBUS/TCP")){
                                System.out.println("************** In MODBUS/TCP ********* "+ nodeUniqueId);
                                try {                                 
                                    tcpConnection = new TCPMasterConnection(InetAddress.getByName(communicationConfigJson.get("ipaddress").getAsString()));
                                    tcpConnection.setPort(communicationConfigJson.get("port").getAsInt());
                                    tcpConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());
                                    // Plain MODBUS/TCP framing; the two catch blocks return the
                                    // same error object.
                                    tcpConnection.connect();                                   
                                } catch (UnknownHostException ex) {
                                    deviceNoResponseCount++;                                   
                                    JsonObject errorJson = new JsonObject();
                                    errorJson.addProperty("Error", ex.getMessage());
                                    return errorJson;
                                }catch (Exception ex) {
                                        deviceNoResponseCount++;                               
                                    JsonObject errorJson = new JsonObject();
                                    errorJson.addProperty("Error", ex.getMessage());
                                    return errorJson;
                                }                                  
                            }else if (communicationType.equals("MODBUS over TCP")){
                                try {
                                    System.out.println("************** In MODBUS over TCP ********* "+ nodeUniqueId);                                    
                                    tcpConnection = new TCPMasterConnection(InetAddress.getByName(communicationConfigJson.get("ipaddress").getAsString()));
                                    tcpConnection.setPort(communicationConfigJson.get("port").getAsInt());
                                    tcpConnection.setTimeout(communicationConfigJson.get("timeout").getAsInt());
                                    // connect(true) uses RTU framing over the socket, as in the
                                    // other operations.
                                    tcpConnection.connect(true);                                    
                                } catch (Exception ex) {
                                    deviceNoResponseCount++;
                                    JsonObject errorJson = new JsonObject();
                                    errorJson.addProperty("Error", ex.getMessage());
                                    return errorJson;
                                }                                  
                            }                                    
                            
                            // wordCount is the number of registers requested, and registersPerValue
                            // the registers per decoded value: 1 for 16-bit, 4 for 64-bit and 2 for
                            // 32-bit types. For example, a configured wordCount of 10 with Float32
                            // requests ten registers and yields five values of eight hex digits each.
                            int registersPerValue = dataType.contains("64") ? 4 : dataType.contains("16") ? 1 : 2;
                            
                            switch(registerType){
                                case "Input Register":
                                    { 
                                        // Reads wordCount input registers starting at startAddress
                                        // from unit modbusAddress. RTU goes through the serial
                                        // helper, and both TCP types go through readInputRegister.
                                        readInputRegistersRequest = new ReadInputRegistersRequest(startAddress, wordCount);
                                        readInputRegistersRequest.setUnitID(modbusAddress);
                                        readInputRegistersRequest.setHeadless();
                                        try{
                                            if(communicationType.equals("MODBUS-RTU")){                                              
                                                readInputRegistersResponse = readInputRegistersResponse(serialConnection, readInputRegistersRequest);
                                            }
                                            else if(communicationType.equals("MODBUS/TCP") || communicationType.equals("MODBUS over TCP")){
                                                readInputRegistersResponse = readInputRegister(tcpConnection, readInputRegistersRequest);
                                            }  
                                        } catch (ModbusSlaveException e) {
                                            deviceNoResponseCount++;
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", e.getMessage());
                                            // closeConnections() shuts whichever transport was
                                            // opened before the error object is returned.
                                            closeConnections();
                                            return errorJson;
                                        } catch (ModbusException e) {
                                            deviceNoResponseCount++;
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", e.getMessage());
                                            closeConnections();
                                            return errorJson;
                                        }                                           
                                             
                                        // A null response means the reply had some other type. In
                                        // that case no value is added and the result object stays
                                        // empty.
                                        if (readInputRegistersResponse != null && deviceNoResponseCount == 0){
                                            int i = 0;
                                            int j = registersPerValue;
                                            // Steps one value's registers at a time. Registers that
                                            // do not fill a whole value are left undecoded.
                                            for (int count = 0; count < readInputRegistersResponse.getWordCount() / registersPerValue; count++) {
                                                String hexMessage = "";
                                                for (int s_Register = i; s_Register < j; s_Register++) {
                                                    int s_RegisterValue = readInputRegistersResponse.getRegisterValue(s_Register);
                                                    String s_Word = Integer.toString(s_RegisterValue, 16);
                                                    switch(s_Word.length()){
                                                        case 1: s_Word = "000"+s_Word;
                                                                break;
                                                        case 2: s_Word = "00"+s_Word;
                                                                break;
                                                        case 3: s_Word = "0"+s_Word;
                                                                break;
                                                    }
                                                    // For the 64-bit Swap types all four words are
                                                    // reversed: registers 0x0001, 0x0002, 0x0003, 0x0004
                                                    // build "0004000300020001".
                                                    if(dataType.startsWith("Swap")){
                                                        hexMessage = s_Word + hexMessage;                                           
                                                    }else{                                         
                                                        hexMessage = hexMessage + s_Word;
                                                    }                                           
                                                    hexReadingList.add(hexMessage);
                                                }
                                                // Values are appended in register order. A dataType
                                                // outside these cases adds nothing for any group, so
                                                // the result object is empty.
                                                switch(dataType){
                                                    // The cast to short makes "ffff" -1, which later
                                                    // appears as the text "-1" in the result.
                                                    case "Int16":deviceReadingList.add((short) Integer.parseInt(hexMessage, 16));
                                                                    break;
                                                    case "Int32":deviceReadingList.add((int) Long.parseLong(hexMessage, 16));
                                                                    break;
                                                    case "Int64":deviceReadingList.add(new BigInteger(hexMessage, 16).longValue());
                                                                    break;
                                                    case "UInt16":deviceReadingList.add(Integer.parseUnsignedInt(hexMessage, 16));
                                                                    break;
                                                    case "UInt32": deviceReadingList.add(Long.parseUnsignedLong(hexMessage, 16));
                                                                    break;
                                                    case "UInt64":     
                                                                    deviceReadingList.add(new BigInteger(hexMessage, 16));
                                                                    break;
                                                        // hexToFloat32 rounds to three decimals, so
                                                        // "3faaaaab" yields 1.333 rather than 1.3333334.
                                                        case "Float32":deviceReadingList.add(hexToFloat32(hexMessage));
                                                                    break;
                                                        case "Float64":deviceReadingList.add(hexToFloat64(hexMessage));
                                                                    break;
                                                        case "Swap Float32":deviceReadingList.add(hexToFloat32(hexMessage));
                                                                    break;
                                                        case "Swap Float64": deviceReadingList.add(hexToFloat64(hexMessage));
                                                                    break;
                                                        case "Swap Int32":deviceReadingList.add((int) Long.parseLong(hexMessage, 16));
                                                                    break;
                                                        case "Swap Int64":deviceReadingList.add(new BigInteger(hexMessage, 16).longValue());
                                                                    break;
                                                        case "Swap UInt32": deviceReadingList.add(Long.parseUnsignedLong(hexMessage, 16));
                                                                    break;
                                                        case "Swap UInt64":deviceReadingList.add(new BigInteger(hexMessage, 16));
                                                                    break;
                                                }
                                                // With registersPerValue 2 the windows are registers
                                                // 0-1, 2-3, 4-5 and so on.
                                                i += registersPerValue;
                                                j += registersPerValue;
                                            }
                                        }
                                        
                                    }
                                    break;
                                case "Holding Register":                                      
                                    {
                                        // Same decoding as the input-register branch, applied to
                                        // holding registers read with Modbus function 3.
                                        readMultipleRegistersRequest = new ReadMultipleRegistersRequest(startAddress, wordCount);
                                        readMultipleRegistersRequest.setUnitID(modbusAddress);
                                        readMultipleRegistersRequest.setHeadless();
                                        try{
                                            if(communicationType.equals("MODBUS-RTU")){
                                                readMultipleRegistersResponse = readMultipleRegistersResponse(serialConnection, readMultipleRegistersRequest);
                                            }
                                            else if(communicationType.equals("MODBUS/TCP")  || communicationType.equals("MODBUS over TCP")){
                                                readMultipleRegistersResponse = readMultipleRegistersResponse(tcpConnection, readMultipleRegistersRequest);
                                            }   
                                        } catch (ModbusSlaveException e) {
                                            deviceNoResponseCount++;
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", e.getMessage());
                                            closeConnections();
                                            return errorJson;
                                        } catch (ModbusException e) {
                                            deviceNoResponseCount++;
                                            JsonObject errorJson = new JsonObject();
                                            errorJson.addProperty("Error", e.getMessage());
                                            closeConnections();
                                            return errorJson;
                                        }                                          
                                             
                                        if (readMultipleRegistersResponse != null && deviceNoResponseCount == 0){ 
                                            int i = 0;
                                            int j = registersPerValue;
                                            // A trailing register that does not fill a whole
                                            // value, such as the fifth of five with Float32, is
                                            // never read.
                                            for (int s_Count = 0; s_Count < readMultipleRegistersResponse.getWordCount() / registersPerValue; s_Count++) {
                                                String s_HexMessage = "";
                                                for (int s_Register = i; s_Register < j; s_Register++) {
                                                    int s_RegisterValue = readMultipleRegistersResponse.getRegisterValue(s_Register);
                                                    String s_Word = Integer.toString(s_RegisterValue, 16);
                                                    switch(s_Word.length()){
                                                        case 1: s_Word = "000"+s_Word;
                                                                break;
                                                        case 2: s_Word = "00"+s_Word;
                                                                break;
                                                        case 3: s_Word = "0"+s_Word;
                                                                break;
                                                    }
                                                    if(dataType.startsWith("Swap")){
                                                        s_HexMessage = s_Word + s_HexMessage;                                           
                                                    }else{                                         
                                                        s_HexMessage = s_HexMessage + s_Word;
                                                    }                                          
                                                    hexReadingList.add(s_HexMessage);
                                                }
                                                switch(dataType){
                                                    case "Int16":deviceReadingList.add((short) Integer.parseInt(s_HexMessage, 16));
                                                                    break;
                                                    case "Int32":deviceReadingList.add((int) Long.parseLong(s_HexMessage, 16));
                                                                    break;
                                                    case "Int64":deviceReadingList.add(new BigInteger(s_HexMessage, 16).longValue());
                                                                    break;
                                                    case "UInt16":deviceReadingList.add(Integer.parseUnsignedInt(s_HexMessage, 16));
                                                                    break;
                                                    case "UInt32": deviceReadingList.add(Long.parseUnsignedLong(s_HexMessage, 16));
                                                                    break;
                                                    case "UInt64":
                                                                    deviceReadingList.add(new BigInteger(s_HexMessage, 16));
                                                                    break;
                                                    case "Float32":deviceReadingList.add(hexToFloat32(s_HexMessage));
                                                                    break;
                                                    case "Float64":deviceReadingList.add(hexToFloat64(s_HexMessage));
                                                                    break;
                                                    case "Swap Float32":deviceReadingList.add(hexToFloat32(s_HexMessage));
                                                                    break;
                                                    case "Swap Float64": deviceReadingList.add(hexToFloat64(s_HexMessage));
                                                                    break;
                                                    case "Swap Int32":deviceReadingList.add((int) Long.parseLong(s_HexMessage, 16));
                                                                    break;
                                                    case "Swap Int64":deviceReadingList.add(new BigInteger(s_HexMessage, 16).longValue());
                                                                    break;
                                                    case "Swap UInt32": deviceReadingList.add(Long.parseUnsignedLong(s_HexMessage, 16));
                                                                    break;
                                                    case "Swap UInt64":deviceReadingList.add( new BigInteger(s_HexMessage, 16));
                                                                    break;
                                                }
                                                i += registersPerValue;
                                                j += registersPerValue;
                                            }
                                        }
                                    }
                                    break;
                            }
                               
                            // Each value is stored as its toString() text: a Float 12.5 becomes
                            // "12.5", a short -1 becomes "-1", and a BigInteger keeps all its
                            // digits.
                            jsonObject = new JsonObject();
                            if(deviceNoResponseCount == 0){
                                for(int i = 0 ; i<deviceReadingList.size();i++){
                                jsonObject.addProperty(Integer.toString(i+1),deviceReadingList.get(i).toString());                          
                                }
                            }
                                             
                            log.info("Final Object "+jsonObject.toString());
                            // The success path closes the connection here. A register type other
                            // than Input or Holding Register also reaches this point, with an
                            // empty object.
                            if (serialConnection != null ) {    
                                if (serialConnection.isOpen()) {
                                    serialConnection.close();
                                    log.info("Closed Serial");
                                }
                            }
                            if(tcpConnection != null){
                                tcpConnection.close();
                                log.info("Closed TCP");
                            }            
                                return jsonObject;
                        }
                    }
            }
        } catch (Exception ex) {
           
            // Catches failures outside the inner handlers, such as a missing config key, bad
            // parity text or a parse error. The connection is closed before the error object is
            // built.
            closeConnections();
            JsonObject errorJson = new JsonObject();
            errorJson.addProperty("Error", ex.getMessage());
            return errorJson;  
        } 
         return null;
     }
 

    /**
     * Closes the serial port or TCP socket that a read opened.
     */
    private void closeConnections() {
        // The serial port is closed only when it reports itself open; the TCP connection is closed
        // whenever the field is non-null.
        if (serialConnection != null && serialConnection.isOpen()) {
            serialConnection.close();
        }
        if (tcpConnection != null) {
            tcpConnection.close();
        }
    }

    /**
     * Runs one serial transaction with a 10 ms transaction delay. Returns the reply if it is an
     * input-register response, otherwise null. execute() throws ModbusException, or its subclass
     * ModbusSlaveException, when the exchange fails.
     */
    private ReadInputRegistersResponse readInputRegistersResponse(SerialConnection serialConnection, ModbusRequest modbusRequest) throws ModbusException, ModbusSlaveException{     
        ModbusSerialTransaction modbusSerialTransaction = new ModbusSerialTransaction(serialConnection);
        modbusSerialTransaction.setRequest(modbusRequest);
        modbusSerialTransaction.setTransDelayMS(10);
        modbusSerialTransaction.execute();
        if (modbusSerialTransaction.getResponse() instanceof ReadInputRegistersResponse) {
            return (ReadInputRegistersResponse) modbusSerialTransaction.getResponse();
        } else {
            return null;
        }
    }

    /**
     * TCP counterpart of the serial input-register read; no transaction delay is set. Returns null
     * for any other response type.
     */
    private ReadInputRegistersResponse readInputRegister(TCPMasterConnection tcpConnection, ModbusRequest modbusRequest)throws ModbusException, ModbusSlaveException{
        ModbusTCPTransaction tcpTransaction = new ModbusTCPTransaction(tcpConnection);        
        tcpTransaction.setRequest(modbusRequest);
        tcpTransaction.execute();
        if (tcpTransaction.getResponse() instanceof ReadInputRegistersResponse) {
            return (ReadInputRegistersResponse) tcpTransaction.getResponse();
        } else {
            return null;
        }
    }

    /**
     * Serial holding-register read with a 10 ms transaction delay. Returns null unless the reply
     * is a ReadMultipleRegistersResponse.
     */
    private ReadMultipleRegistersResponse readMultipleRegistersResponse(SerialConnection serialConnection, ModbusRequest modbusRequest) throws ModbusException,ModbusSlaveException{      
        ModbusSerialTransaction s_ModbusSerialTransaction = new ModbusSerialTransaction(serialConnection);
        s_ModbusSerialTransaction.setRequest(modbusRequest);
        s_ModbusSerialTransaction.setTransDelayMS(10);
        s_ModbusSerialTransaction.execute();
        if (s_ModbusSerialTransaction.getResponse() instanceof ReadMultipleRegistersResponse) {
            return (ReadMultipleRegistersResponse) s_ModbusSerialTransaction.getResponse();
        } else {
            return null;
        }
    }

    /**
     * Overload chosen by the TCP connection type. It runs one ModbusTCPTransaction and returns
     * null for any other response type.
     */
    private ReadMultipleRegistersResponse readMultipleRegistersResponse(TCPMasterConnection connection, ModbusRequest request) throws ModbusException,ModbusSlaveException{        
       ModbusTCPTransaction transaction = new ModbusTCPTransaction(connection);        
        transaction.setRequest(request);
        transaction.execute();
        if (transaction.getResponse() instanceof ReadMultipleRegistersResponse) {
            return (ReadMultipleRegistersResponse) transaction.getResponse();
        } else {
            return null;
        }
    }

    /**
     * Serial single-register write that follows the same execute-then-type-check pattern. It is
     * static and uses only its arguments.
     */
    private static WriteSingleRegisterResponse writeSingleRegisterResponse(SerialConnection serialConnection, ModbusRequest modbusRequest) throws ModbusException{       
        ModbusSerialTransaction modbusSerialTransaction = new ModbusSerialTransaction(serialConnection);
        modbusSerialTransaction.setRequest(modbusRequest);
        modbusSerialTransaction.setTransDelayMS(10);
        modbusSerialTransaction.execute();
        if(modbusSerialTransaction.getResponse() instanceof WriteSingleRegisterResponse){
            return (WriteSingleRegisterResponse) modbusSerialTransaction.getResponse();
        }else{
            return null;
        }
    }

    /**
     * Serial write-multiple-registers exchange with a 10 ms delay. Returns null if the reply is
     * not a WriteMultipleRegistersResponse.
     */
    private static WriteMultipleRegistersResponse writeMultipleRegistersResponse(SerialConnection serialConnection, ModbusRequest modbusRequest) throws ModbusException{        
        ModbusSerialTransaction modbusSerialTransaction = new ModbusSerialTransaction(serialConnection);
        modbusSerialTransaction.setRequest(modbusRequest);
        modbusSerialTransaction.setTransDelayMS(10);
        modbusSerialTransaction.execute();
        if(modbusSerialTransaction.getResponse() instanceof WriteMultipleRegistersResponse){
            return (WriteMultipleRegistersResponse) modbusSerialTransaction.getResponse();
        }else{
            return null;
        }
    }

    /**
     * TCP write-multiple-registers exchange. Returns null if the reply is not a
     * WriteMultipleRegistersResponse.
     */
    private static WriteMultipleRegistersResponse writeMultipleRegistersResponse(TCPMasterConnection tcpConnection, ModbusRequest modbusRequest) throws ModbusException{       
        ModbusTCPTransaction transaction = new ModbusTCPTransaction(tcpConnection);        
        transaction.setRequest(modbusRequest);
        transaction.execute();
        if (transaction.getResponse() instanceof WriteMultipleRegistersResponse) {
            return (WriteMultipleRegistersResponse) transaction.getResponse();
        } else {
            return null;
        }
    }
    
    /**
     * Parses the digits as a long so patterns above 7fffffff do not overflow; intValue() then
     * keeps the 32 bits for Float.intBitsToFloat. The result is rounded to three decimals by
     * formatting with "%.3f" and parsing back. Locale.ROOT keeps the decimal point a dot so
     * Float.valueOf can read it. "41480000" gives 12.5 and "3faaaaab" gives 1.333; NaN and the
     * infinities survive as their text forms.
     */
    public static float hexToFloat32(String hexValue){
        
        Long i = Long.parseLong(hexValue, 16);
        Float f = Float.intBitsToFloat(i.intValue());
        String ss = String.format(Locale.ROOT, "%.3f", f);
        return Float.valueOf(ss);
    }

    /**
     * BigInteger parses patterns above 7fffffffffffffff without overflow, and longValue() passes
     * the same 64 bits to longBitsToDouble. "4029000000000000" gives 12.5. No rounding is applied.
     */
    public static double hexToFloat64(String hexValue){
        long longBits = new BigInteger(hexValue, 16).longValue();
        return Double.longBitsToDouble(longBits);
    }

    /**
     * Same signed reading as the Int32 decoding: "ffffffff" gives -1 and "7fffffff" gives
     * 2147483647.
     */
    public int hexToSigned32Int(String hexValue){
        return (int) Long.parseLong(hexValue, 16);
    }

    /**
     * Casting to short makes the 16 bits signed: "ffff" gives -1 and "7fff" gives 32767.
     */
    public short hexToSigned16Int(String hexValue){
        return (short) Integer.parseInt(hexValue, 16);
    }

    /**
     * No cast, so "ffff" gives 65535. Text above 7fffffff throws NumberFormatException.
     */
    public int hexToUnSigned16Int(String hexValue){
        return Integer.parseInt(hexValue, 16);
    }

    /**
     * Integer.toHexString drops leading zeros, so the text is right-aligned to width 8 and its
     * spaces are replaced by zeros: 0x3f800000 gives "3f800000", and 0 gives "00000000". The
     * Float32 write depends on getting exactly eight digits so it can split at index 4.
     */
    public static String hex(int n) {
        return String.format("%8s", Integer.toHexString(n)).replace(' ', '0');
    }

}
