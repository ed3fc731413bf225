// Stand-in for the Flyme media centre's binder interface jallatec.xsf.mediacenter.IMusicPlaybackInfo
// (AIDL-style, written by hand): a music source's now-playing card, which the media centre reads.
package jallatec.xsf.mediacenter;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMusicPlaybackInfo extends IInterface {
    int getSourceType() throws RemoteException;

    String getTitle() throws RemoteException;

    String getArtist() throws RemoteException;

    String getAlbum() throws RemoteException;

    String getAppName() throws RemoteException;

    String getAppIcon() throws RemoteException;

    String getPackageName() throws RemoteException;

    long getDuration() throws RemoteException;

    int getPlaybackStatus() throws RemoteException;

    String getUuid() throws RemoteException;

    Uri getArtwork() throws RemoteException;

    Uri getPreviousArtwork() throws RemoteException;

    Uri getNextArtwork() throws RemoteException;

    String getLyricContent() throws RemoteException;

    Uri getLyric() throws RemoteException;

    String getCurrentLyricSentence() throws RemoteException;

    Uri getMediaPath() throws RemoteException;

    PendingIntent getLaunchIntent() throws RemoteException;

    PendingIntent getPlayerIntent() throws RemoteException;

    String getPlayingMediaListId() throws RemoteException;

    int getPlayingMediaListType() throws RemoteException;

    int getPlayingItemPositionInQueue() throws RemoteException;

    int getLoopMode() throws RemoteException;

    boolean isSupportLoopModeSwitch() throws RemoteException;

    boolean isCollected() throws RemoteException;

    boolean isSupportCollect() throws RemoteException;

    boolean isDownloaded() throws RemoteException;

    boolean isSupportDownload() throws RemoteException;

    int getRadioMode() throws RemoteException;

    String getRadioFrequency() throws RemoteException;

    String getRadioStationName() throws RemoteException;

    int getVip() throws RemoteException;

    boolean isSupportVrCtrlPlayStatus() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no asInterface or onTransact override, so a call
     * arriving from another process gets only Binder's default handling and never reaches these
     * methods.
     */
    abstract class Stub extends Binder implements IMusicPlaybackInfo {
        public Stub() {
            attachInterface(this, "jallatec.xsf.mediacenter.IMusicPlaybackInfo");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
