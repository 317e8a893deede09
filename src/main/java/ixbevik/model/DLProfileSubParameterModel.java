/*
 * Holds one profile sub-parameter row: its number, name, overflow choice and channel. Each is kept
 * in a JavaFX property that the getters return directly, so table cells bind to it and setters
 * update it in place.
 */
package ixbevik.model;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Row of the profile sub-parameter table, in the form of ChannelEDRCModel; the overflow parameter
 * is held as the combo box model its cell offers.
 */
public class DLProfileSubParameterModel {
    private StringProperty paramNumber;
    private StringProperty paramName;
    /**
     * Holds the OverFlowParameterComboBoxModel object rather than its name; that class's toString
     * returns the name, which is what the combo box cell displays. The value may be null when no
     * overflow parameter is chosen.
     */
    private ObjectProperty<OverFlowParameterComboBoxModel> overFlowParamName;
    private StringProperty channelName;

    public DLProfileSubParameterModel(String paramNumber, String paramName, OverFlowParameterComboBoxModel overFlowParamName, String channelName) {
        this.paramNumber = new SimpleStringProperty(paramNumber);
        this.paramName = new SimpleStringProperty(paramName);
        // Wrapped in an object property, so the cell can bind to the selected model and keep its
        // address as well as its name.
        this.overFlowParamName = new SimpleObjectProperty<>(overFlowParamName);
        this.channelName = new SimpleStringProperty(channelName);
    }

    public StringProperty getParamNumber() {
        return paramNumber;
    }

    public void setParamNumber(String paramNumber) {
        this.paramNumber.set(paramNumber);
    }

    public StringProperty getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName.set(paramName);
    }

    public ObjectProperty<OverFlowParameterComboBoxModel> getOverFlowParamName() {
        return overFlowParamName;
    }

    public void setOverFlowParamName(OverFlowParameterComboBoxModel overFlowParamName) {
        this.overFlowParamName.set(overFlowParamName);
    }

    public StringProperty getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName.set(channelName);
    }
}
