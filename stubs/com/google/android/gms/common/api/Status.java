// Stand-in for Play services' Status: the outcome of a call, as a status code.
package com.google.android.gms.common.api;

public class Status
{
    private final int code;

    public Status(int code)
    {
        this.code = code;
    }

    public boolean isSuccess()
    {
        return code <= CommonStatusCodes.SUCCESS;
    }

    public int getStatusCode()
    {
        return code;
    }
}
