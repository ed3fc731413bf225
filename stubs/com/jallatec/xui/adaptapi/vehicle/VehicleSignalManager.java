// Stand-in for the JallaTec AdaptAPI connection to the car's vehicle service, which
// ClusterDimController and CarHeadlights find and connect by reflection.
package com.jallatec.xui.adaptapi.vehicle;

public class VehicleSignalManager {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }
}
