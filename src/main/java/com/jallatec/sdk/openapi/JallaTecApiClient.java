/*
 * Abstract shell with no methods of its own, holding two deprecated suspension cause codes and two
 * nested callback interfaces.
 */
package com.jallatec.sdk.openapi;

import android.os.Bundle;

public abstract class JallaTecApiClient {
    @Deprecated
    public static final int CAUSE_NETWORK_LOST = 2;
    @Deprecated
    public static final int CAUSE_SERVICE_DISCONNECTED = 1;

    @Deprecated
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface Callback {

        void onAPIReady(boolean result);
    }
}
