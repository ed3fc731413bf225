// Stand-in for the JallaTec AdaptAPI car functions (ICarFunction, interface and implementation in
// one), which CarHeadlights reads by reflection. A run plays the car by putting a function id's
// value in functionValues (e.g. the dipped beam 553976064 -> 1).
package com.jallatec.xui.adaptapi.car;

import com.jallatec.xui.adaptapi.vehicle.VehicleSignalManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ICarFunction {
    private final VehicleSignalManager mVehicleSignalManager = new VehicleSignalManager();

    public final Map<Integer, Integer> functionValues = new ConcurrentHashMap<>();

    public boolean isFunctionSupported(int functionId) {
        return functionValues.containsKey(functionId);
    }

    public Integer getFunctionValue(int functionId) {
        return functionValues.get(functionId);
    }
}
