/*
 * Abstract base fixing the handleVrChannelData signature that VrChannelDataListener overrides.
 */
package com.jallatec.sdk.vr.channel;

abstract class VrChannelDataHandling {

    public VrChannelDataHandling() {
        super();
    }

    public abstract void handleVrChannelData(int dataType, int dataVersion, String strData);
}
