package com.cynedex.carplay;

import java.util.ArrayList;

public final class P2pFrequencyHidlProtocol {
    private static final String DESCRIPTOR = "android.hardware.wifi.supplicant@1.0::ISupplicantP2pIfaceCallback";
    public interface Events {
        void started(String iface, boolean groupOwner, ArrayList<Byte> ssid, int frequency);
        void removed(String iface);
    }
    private P2pFrequencyHidlProtocol() {}

    /**
     * Returns true for transaction codes 1..21, which are consumed; one-way codes 10 and 11
     * are parsed and reported to {@code events}.
     */
    public static boolean observe(int code, Object data, int flags, Events events) throws ReflectiveOperationException {
        if (code < 1 || code > 21) return false;
        // Two-way calls and codes other than 10 and 11 are consumed without reading the parcel.
        if ((flags & 1) == 0 || (code != 10 && code != 11)) return true;
        // Reads must follow parcel order: interface token, iface, group-owner flag.
        data.getClass().getMethod("enforceInterface", String.class).invoke(data, DESCRIPTOR);
        String iface = (String) data.getClass().getMethod("readString").invoke(data);
        boolean groupOwner = (Boolean) data.getClass().getMethod("readBool").invoke(data);
        // Java evaluates arguments left to right, so the byte vector is read before the frequency,
        // matching parcel order.
        if (code == 10) events.started(iface, groupOwner,
                (ArrayList<Byte>) data.getClass().getMethod("readInt8Vector").invoke(data),
                (Integer) data.getClass().getMethod("readInt32").invoke(data));
        else events.removed(iface);
        return true;
    }
}
