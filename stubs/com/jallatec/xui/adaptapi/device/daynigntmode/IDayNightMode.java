// Stand-in for the JallaTec AdaptAPI day/night mode (IDayNightMode, interface and implementation in
// one), which CarDayNight reaches by reflection. A run plays the car switching day (1) and night
// (2) with Device.create(context).getDayNightMode().setDayNight(value).
package com.jallatec.xui.adaptapi.device.daynigntmode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IDayNightMode {
    private final List<IDayNightChangeCallBack> callbacks = new CopyOnWriteArrayList<>();
    private volatile int dayNight;

    public int getDayNight() {
        return dayNight;
    }

    public boolean registerDayNightModeCallBack(IDayNightChangeCallBack callback) {
        return callbacks.add(callback);
    }

    /** For a run: the car switches to day (1) or night (2). */
    public void setDayNight(int dayNight) {
        this.dayNight = dayNight;
        for (IDayNightChangeCallBack callback : callbacks) callback.onDayNightChanged(dayNight);
    }

    public interface IDayNightChangeCallBack {
        void onDayNightChanged(int isDayOrNight);
    }
}
