/*
 * Holds one time-based parameter's id and name as JavaFX string properties; the getters return the
 * properties for table cell binding, and the setters overwrite their values without replacing the
 * property objects.
 */
package ixbevik.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Row of the time-based parameter table, in the form of ChannelEDRCModel.
 */
public class DLTimeParamModel {
    private StringProperty paramId;
    private StringProperty paramName;

    public DLTimeParamModel(String paramId, String paramName) {
        this.paramId = new SimpleStringProperty(paramId);
        this.paramName = new SimpleStringProperty(paramName);
    }

    public StringProperty getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId.set(paramId);
    }

    public StringProperty getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName.set(paramName);
    }
}
