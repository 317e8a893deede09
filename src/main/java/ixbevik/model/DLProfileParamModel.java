/*
 * Holds one load-profile parameter's name and address as JavaFX string properties; the getters
 * hand out the properties themselves for cell binding, while the setters only replace their
 * values, so any binding made earlier stays attached.
 */
package ixbevik.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Row of the load-profile parameter table, in the form of ChannelEDRCModel.
 */
public class DLProfileParamModel {
    private StringProperty paramName;
    private StringProperty paramAddress;

    public DLProfileParamModel(String paramName, String paramAddress) {
        this.paramName = new SimpleStringProperty(paramName);
        this.paramAddress = new SimpleStringProperty(paramAddress);
    }

    public StringProperty getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName.set(paramName);
    }

    public StringProperty getParamAddress() {
        return paramAddress;
    }

    public void setParamAddress(String paramAddress) {
        this.paramAddress.set(paramAddress);
    }
}
