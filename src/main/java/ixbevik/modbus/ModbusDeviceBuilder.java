/*
 * Collects settings for a ModbusDevice step by step. The device, communication type and operation
 * are fixed in the constructor, and the rest come through setters that each return this so calls
 * can be chained. Each call to build passes the current values to a new ModbusDevice.
 */
package ixbevik.modbus;

import ixbevik.enums.BaudRate;
import ixbevik.enums.CommunicationType;
import ixbevik.enums.DataBits;
import ixbevik.enums.Operation;
import ixbevik.enums.Parity;
import ixbevik.enums.StopBits;
import ixbevik.util.Device;

public class ModbusDeviceBuilder
{
    /**
     * Optional fields; any not set before build reach the device as null.
     */
    private String deviceID;
    private final Device device;
    private final CommunicationType communicationType;

    private final Operation operation;

    private String comPort;
    private BaudRate baudRate;
    private Parity parity;
    private DataBits dataBits;
    private StopBits stopBits;

    private String ip;
    /**
     * Primitive, so an unset port reaches the device as 0 rather than null.
     */
    private int port;

    public ModbusDeviceBuilder(Device device, CommunicationType communicationType, Operation operation)
    {
        this.device = device;
        this.communicationType = communicationType;
        this.operation = operation;
    }

    public ModbusDeviceBuilder setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
        return this;
    }

    public ModbusDeviceBuilder setComPort(String comPort)
    {
        this.comPort = comPort;
        return this;
    }

    public ModbusDeviceBuilder setBaudRate(BaudRate baudRate)
    {
        this.baudRate = baudRate;
        return this;
    }

    public ModbusDeviceBuilder setParity(Parity parity)
    {
        this.parity = parity;
        return this;
    }

    public ModbusDeviceBuilder setDataBits(DataBits dataBits)
    {
        this.dataBits = dataBits;
        return this;
    }

    public ModbusDeviceBuilder setStopBits(StopBits stopBits)
    {
        this.stopBits = stopBits;
        return this;
    }

    public ModbusDeviceBuilder setIp(String ip)
    {
        this.ip = ip;
        return this;
    }

    public ModbusDeviceBuilder setPort(int port)
    {
        this.port = port;
        return this;
    }

    /**
     * The builder can be reused: setters called after build affect only devices built later, since
     * each built device keeps the values in its own final fields.
     */
    public ModbusDevice build()
    {
        return new ModbusDevice(
                deviceID,
                device,
                communicationType,
                operation,
                comPort,
                baudRate,
                parity,
                dataBits,
                stopBits,
                ip,
                port);
    }
}
