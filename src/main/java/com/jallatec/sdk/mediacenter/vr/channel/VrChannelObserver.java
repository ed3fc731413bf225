/*
 * Receives voice-recognition channel data through a binder stub and passes each call, with its
 * arguments unchanged, to the single listener given at construction.
 */
package com.jallatec.sdk.mediacenter.vr.channel;

import android.os.RemoteException;
import android.util.Log;

import com.jallatec.sdk.vr.channel.VrChannelDataListener;

import jallatec.xsf.mediacenter.vr.channel.IVrChannelObserver;

public class VrChannelObserver extends IVrChannelObserver.Stub {
    private static final String TAG = "VrChannelObserver";
    
    private VrChannelDataListener mVrChannelDataListener;
    
    public VrChannelObserver(VrChannelDataListener listener) {
        mVrChannelDataListener = listener;
    }

    @Override
    public void handleVrChannelSemantic(int dataType, int dataVersion, String strData)
            throws RemoteException {
        // Any exception from the listener is logged and swallowed, including a
        // NullPointerException if the constructor got null, so nothing propagates back to the
        // binder caller.
        try {
            mVrChannelDataListener.handleVrChannelData(dataType, dataVersion, strData);
        } catch (Exception e) {
            Log.e(TAG, " handleVrChannelSemantic error : " + e.getMessage());
        }
    }
}
