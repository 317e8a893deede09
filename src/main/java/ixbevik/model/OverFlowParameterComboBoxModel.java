package ixbevik.model;

/**
 * An overflow parameter offered in the sub-parameter table's combo box cell, which shows its name.
 */
public class OverFlowParameterComboBoxModel {
    private final String paramName;
    private final String paramAddress;

    public OverFlowParameterComboBoxModel(String paramName, String paramAddress) {
        this.paramName = paramName;
        this.paramAddress = paramAddress;
    }

    public String getParamName() {
        return paramName;
    }

    @Override
    public String toString() {
        return paramName;
    }
}
