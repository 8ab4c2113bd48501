// Stand-in for Play services' ApplicationMetadata: which receiver app runs.
package com.google.android.gms.cast;

public class ApplicationMetadata
{
    private final String applicationId;

    ApplicationMetadata(String applicationId)
    {
        this.applicationId = applicationId;
    }

    public String getApplicationId()
    {
        return applicationId;
    }
}
