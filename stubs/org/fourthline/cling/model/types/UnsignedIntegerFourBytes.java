// Stand-in for Cling's org.fourthline.cling.model.types.UnsignedIntegerFourBytes (UPnP library), e.g. an InstanceID.
package org.fourthline.cling.model.types;

public class UnsignedIntegerFourBytes {
    private final long value;

    /**
     * Unlike Cling's, no String constructor.
     */
    public UnsignedIntegerFourBytes(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) throw new NumberFormatException("out of range: " + value);
        this.value = value;
    }

    public Long getValue() { return value; }

    @Override
    public String toString() { return Long.toString(value); }
}
