/*
 * Holds one channel row's name, EDRC address and start date address as JavaFX string properties,
 * each created once in the constructor.
 */
package marc.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ChannelEDRCModel {
    private StringProperty channelName;
    private StringProperty edrcAddress;
    private StringProperty startDateAddress;

    public ChannelEDRCModel(String channelName, String edrcAddress, String startDateAddress) {
        this.channelName = new SimpleStringProperty(channelName);
        this.edrcAddress = new SimpleStringProperty(edrcAddress);
        this.startDateAddress = new SimpleStringProperty(startDateAddress);
    }

    /**
     * Getters return the property objects themselves, so bindings and table cells can observe
     * them. Setters change those same objects in place, so existing bindings stay attached.
     */
    public StringProperty getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName.set(channelName);
    }

    public StringProperty getEdrcAddress() {
        return edrcAddress;
    }

    public void setEdrcAddress(String edrcAddress) {
        this.edrcAddress.set(edrcAddress);
    }

    public StringProperty getStartDateAddress() {
        return startDateAddress;
    }

    public void setStartDateAddress(String startDateAddress) {
        this.startDateAddress.set(startDateAddress);
    }
    
 }
