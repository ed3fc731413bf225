// Stand-in for the JallaTec AdaptAPI device access (Device), which CarDayNight reaches by reflection.
package com.jallatec.xui.adaptapi.device;

import android.content.Context;

import com.jallatec.xui.adaptapi.device.daynigntmode.IDayNightMode;

public class Device {
    private static Device instance;

    private final IDayNightMode dayNightMode = new IDayNightMode();

    public static synchronized Device create(Context context) {
        if (instance == null) instance = new Device();
        return instance;
    }

    public IDayNightMode getDayNightMode() {
        return dayNightMode;
    }
}
