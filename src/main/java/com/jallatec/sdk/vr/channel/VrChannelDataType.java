/*
 * Holds two integer data-type constants, default 0 and DCS 1, and nothing else.
 */
package com.jallatec.sdk.vr.channel;

public class VrChannelDataType {
    public static final int VR_CHANNEL_DATA_TYPE_DEFAULT = 0;
    public static final int VR_CHANNEL_DATA_TYPE_DCS = 1;
}
