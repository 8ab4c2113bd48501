/*
 * Reuses Cling's Android UPnP service as is, adding no members of its own.
 */
package com.zenretor.mediacase.data.dlna;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class DLNADiscoveryService extends AndroidUpnpServiceImpl {
}
