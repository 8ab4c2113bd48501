// Stand-in for Cling's org.fourthline.cling.model.meta.ModelDetails (UPnP library).
package org.fourthline.cling.model.meta;

public class ModelDetails {
    private final String modelName;

    public ModelDetails(String modelName) { this.modelName = modelName; }

    public String getModelName() { return modelName; }
}
