// Stand-in for Cling's org.fourthline.cling.model.gena.CancelReason (UPnP library): why a subscription ended.
package org.fourthline.cling.model.gena;

public enum CancelReason { DEVICE_WAS_REMOVED }
