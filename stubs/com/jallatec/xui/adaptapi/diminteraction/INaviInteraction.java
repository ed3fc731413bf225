// Stand-in for the JallaTec AdaptAPI cluster navigation card (INaviInteraction, interface and
// implementation in one): it keeps the turn-by-turn data and callback ClusterDimController hands it.
package com.jallatec.xui.adaptapi.diminteraction;

public class INaviInteraction {
    /** Set by DimInteraction.setPresentationToDimSwitch. */
    public boolean isScreenProjection;

    public INavigationInteractionCallback callback;
    public INavigationInfo navigationInfo;
    public int navigationStatus;
    public int turnByTurnStops;
    public int distanceToNextGuidancePoint;
    public int distanceToDestination;
    public int eta;
    public int turnByTurnArrow;
    public int driveDirection;
    public String nextGuidancePointName;

    public void registerNavigationInteractionCallback(INavigationInteractionCallback callback) {
        this.callback = callback;
    }

    public void unregisterNavigationInteractionCallback(INavigationInteractionCallback callback) {
        if (this.callback == callback) this.callback = null;
    }

    public void notifyNavigationStatus(int status) {
        navigationStatus = status;
    }

    public void notifyTurnByTurnStopped() {
        turnByTurnStops++;
    }

    public void updateNavigationInfo(INavigationInfo info) {
        navigationInfo = info;
    }

    public void updateDistanceToNextGuidancePoint(int meters) {
        distanceToNextGuidancePoint = meters;
    }

    public void updateDistanceToDestination(int meters) {
        distanceToDestination = meters;
    }

    public void updateETA(int seconds) {
        eta = seconds;
    }

    public void updateTurnByTurnArrow(int turnId) {
        turnByTurnArrow = turnId;
    }

    public void updateDriveDirection(int direction) {
        driveDirection = direction;
    }

    public void updateNextGuidancePointName(String name) {
        nextGuidancePointName = name;
    }

    public interface INavigationInfo {
        long getETA();

        int getNavigationStatus();

        int getNavigationTurnId();

        int getDrivingDirection();

        int getDayNightMode();

        ILaneInfo[] getLaneInfo();

        String getNavigationTurnSVG();

        int getMuteState();

        long getDistanceToNextGuidancePoint();

        String getNextGuidancePointName();

        long getDistanceToDestination();
    }

    public interface ILaneInfo {
        int getLaneNumber();

        int getLaneBackIconId();
    }

    public interface INavigationInteractionCallback {
        void onDoInteractionAction(int action);
    }
}
