// Stand-in for Cling's org.fourthline.cling.support.model.TransportState (UPnP library): AVTransport TransportState values.
package org.fourthline.cling.support.model;

public enum TransportState { STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT }
