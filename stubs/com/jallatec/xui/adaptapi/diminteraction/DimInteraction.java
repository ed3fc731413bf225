// Stand-in for the JallaTec AdaptAPI cluster service (DimInteraction), which ClusterDimController
// and ClusterDimMediaPublisher reach by reflection. It keeps the cluster source the app asks for
// (also in sys.jallatec.navsyncscreen.status, where the app reads it back); a run reads it and the
// navigation and media interactions from DimInteraction.create(context).
package com.jallatec.xui.adaptapi.diminteraction;

import android.content.Context;
import android.os.SystemProperties;

import com.jallatec.xui.adaptapi.vehicle.VehicleSignalManager;

public class DimInteraction {
    private static DimInteraction instance;

    private final VehicleSignalManager mVehicleManager = new VehicleSignalManager();
    private final INaviInteraction navi = new INaviInteraction();
    private final IMediaInteraction media = new IMediaInteraction();

    public int appType;
    public String packageName;
    public String className;
    public boolean presentationOn;

    public static synchronized DimInteraction create(Context context) {
        if (instance == null) instance = new DimInteraction();
        return instance;
    }

    public void connect() {
        mVehicleManager.connect();
    }

    public INaviInteraction getNaviInteraction() {
        return navi;
    }

    public IMediaInteraction getMediaInteraction() {
        return media;
    }

    public void setPresentationToDimSwitch(int appType, String packageName, String className, boolean on) {
        this.appType = appType;
        this.packageName = packageName;
        this.className = className;
        presentationOn = on;
        navi.isScreenProjection = on;
        SystemProperties.set("sys.jallatec.navsyncscreen.status", on ? "1" : "0");
    }
}
