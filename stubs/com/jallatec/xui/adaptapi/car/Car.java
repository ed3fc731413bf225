// Stand-in for the JallaTec AdaptAPI car access (Car), which CarHeadlights reaches by reflection.
package com.jallatec.xui.adaptapi.car;

import android.content.Context;

public class Car {
    private static Car instance;

    private final ICarFunction carFunction = new ICarFunction();

    public static synchronized Car create(Context context) {
        if (instance == null) instance = new Car();
        return instance;
    }

    public ICarFunction getICarFunction() {
        return carFunction;
    }
}
