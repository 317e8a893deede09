/*
 * Holds the settings of one Modbus device in final fields, set once by a package-private
 * constructor, so instances come from ModbusDeviceBuilder in the same package. Serial settings
 * (port name, baud rate, parity, data bits, stop bits) and TCP settings (address and port) sit
 * side by side. Which group is filled depends on the builder calls made, and unfilled fields stay
 * null, or 0 for the port. Getters return the stored references as they are.
 */
package ixbevik.modbus;

import ixbevik.enums.BaudRate;
import ixbevik.enums.CommunicationType;
import ixbevik.enums.DataBits;
import ixbevik.enums.Operation;
import ixbevik.enums.Parity;
import ixbevik.enums.StopBits;
import ixbevik.util.Device;

public class ModbusDevice
{
    private final Device device;
    private final CommunicationType communicationType;
    private final String deviceID;
    private final String comPort;
    private final BaudRate baudRate;
    private final Parity parity;
    private final DataBits dataBits;
    private final StopBits stopBits;
    private final String ip;
    private final int port;
    private final Operation operation;

    /**
     * The argument order must match the call in ModbusDeviceBuilder.build, because several
     * arguments share a type: deviceID, comPort and ip are all Strings, so a swap would still
     * compile.
     */
    ModbusDevice(String deviceID, Device device, CommunicationType communicationType, Operation operation, String comPort, BaudRate baudRate, Parity parity, DataBits dataBits, StopBits stopBits, String ip, int port)
    {
        this.deviceID = deviceID;
        this.device = device;
        this.communicationType = communicationType;
        this.operation = operation;
        this.comPort = comPort;
        this.baudRate = baudRate;
        this.parity = parity;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.ip = ip;
        this.port = port;
    }

    public Device getDevice()
    {
        return device;
    }

    public CommunicationType getCommunicationType()
    {
        return communicationType;
    }

    public Operation getOperation()
    {
        return operation;
    }

    public String getComPort()
    {
        return comPort;
    }

    public BaudRate getBaudRate()
    {
        return baudRate;
    }

    public Parity getParity()
    {
        return parity;
    }

    public DataBits getDataBits()
    {
        return dataBits;
    }

    public StopBits getStopBits()
    {
        return stopBits;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public String getDeviceID()
    {
        return deviceID;
    }
}
