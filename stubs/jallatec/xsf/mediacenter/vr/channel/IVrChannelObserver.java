// Stand-in for the Flyme media centre's binder interface
// jallatec.xsf.mediacenter.vr.channel.IVrChannelObserver (AIDL-style, written by hand): the voice
// assistant's semantic data handed to an observer.
package jallatec.xsf.mediacenter.vr.channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVrChannelObserver extends IInterface {
    void handleVrChannelSemantic(int dataType, int dataVersion, String strData) throws RemoteException;

    abstract class Stub extends Binder implements IVrChannelObserver {
        public Stub() {
            attachInterface(this, "jallatec.xsf.mediacenter.vr.channel.IVrChannelObserver");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
