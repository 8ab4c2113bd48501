// Stand-in for Cling's org.fourthline.cling.model.meta.DeviceDetails (UPnP library).
package org.fourthline.cling.model.meta;

public class DeviceDetails {
    private final String friendlyName;
    private final ModelDetails modelDetails;
    private final String serialNumber;

    public DeviceDetails(String friendlyName, ModelDetails modelDetails, String serialNumber) {
        this.friendlyName = friendlyName;
        this.modelDetails = modelDetails;
        this.serialNumber = serialNumber;
    }

    public String getFriendlyName() { return friendlyName; }
    public ModelDetails getModelDetails() { return modelDetails; }
    public String getSerialNumber() { return serialNumber; }
}
