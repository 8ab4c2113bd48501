// Stand-in for Cling's org.fourthline.cling.support.model.SeekMode (UPnP library): the Seek Unit argument.
package org.fourthline.cling.support.model;

public enum SeekMode { REL_TIME }
