/*
 * Concrete listener whose handleVrChannelData ignores its input; VrChannelObserver forwards every
 * call to it.
 */
package com.jallatec.sdk.vr.channel;

public class VrChannelDataListener extends VrChannelDataHandling {

    public VrChannelDataListener() {
        super();
    }

    @Override
    public void handleVrChannelData(int dataType, int dataVersion, String strData) {
        
    }
}
