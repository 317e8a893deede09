/*
 * Holds one event-based parameter's name and address as JavaFX string properties; the getters
 * return the properties themselves so that table cells can bind to them, and the setters change
 * those same properties in place.
 */
package ixbevik.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Row of the event-based parameter table, in the form of ChannelEDRCModel.
 */
public class DLEventParamModel {
    private StringProperty name;
    private StringProperty address;

    public DLEventParamModel(String name, String address) {
        this.name = new SimpleStringProperty(name);
        this.address = new SimpleStringProperty(address);
    }

    public StringProperty getName() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address.set(address);
    }
}
