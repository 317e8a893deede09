/*
 * Holds one overflow parameter's name and address as JavaFX string properties. The getters return
 * the properties themselves, so a bound table cell sees every setter change, because the setters
 * write into those same property objects rather than replacing them.
 */
package ixbevik.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Row of the overflow parameter table, in the form of ChannelEDRCModel.
 */
public class DSMOverflowParameter {
    private StringProperty parameterName;
    private StringProperty parameterAddress;

    public DSMOverflowParameter(String parameterName, String parameterAddress) {
        this.parameterName = new SimpleStringProperty(parameterName);
        this.parameterAddress = new SimpleStringProperty(parameterAddress);
    }

    public StringProperty getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName.set(parameterName);
    }

    public StringProperty getParameterAddress() {
        return parameterAddress;
    }

    public void setParameterAddress(String parameterAddress) {
        this.parameterAddress.set(parameterAddress);
    }
}
