package ixbevik.util;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * One device of the devices file. The getters hand out the stored objects themselves, so what a
 * caller adds to a mapping is seen by every later reader.
 */
public class Device {

    private final UUID deviceID;
    private final String deviceName;
    private final String deviceMake;
    private final JsonObject deviceMapping;
    private final JsonObject writeParameterMapping;
    private final JsonObject configuration;

    public Device(UUID deviceID, String deviceName, String deviceMake, JsonObject deviceMapping,
            JsonObject writeParameterMapping, JsonObject configuration) {
        this.deviceID = deviceID;
        this.deviceName = deviceName;
        this.deviceMake = deviceMake;
        this.deviceMapping = deviceMapping;
        this.writeParameterMapping = writeParameterMapping;
        this.configuration = configuration;
    }

    public UUID getDeviceID() {
        return deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMake() {
        return deviceMake;
    }

    public JsonObject getDeviceMapping() {
        return deviceMapping;
    }

    public JsonObject getWriteParameterMapping() {
        return writeParameterMapping;
    }

    public JsonObject getConfiguration() {
        return configuration;
    }

    /**
     * The combo boxes show the device by its name.
     */
    @Override
    public String toString() {
        return deviceName;
    }
}
