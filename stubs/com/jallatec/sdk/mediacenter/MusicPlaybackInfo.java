// Stand-in for the JallaTec media-centre SDK's now-playing card that a music source hands over.
package com.jallatec.sdk.mediacenter;

import android.app.PendingIntent;
import android.net.Uri;

public abstract class MusicPlaybackInfo {
    public abstract String getTitle();

    public abstract String getArtist();

    public abstract String getAlbum();

    public abstract String getAppName();

    public abstract String getPackageName();

    public abstract long getDuration();

    public abstract int getPlaybackStatus();

    public abstract String getUuid();

    public abstract Uri getArtwork();

    public abstract Uri getLyric();

    public abstract String getCurrentLyricSentence();

    public abstract String getLyricContent();

    public abstract String getPlayingMediaListId();

    public abstract int getPlayingMediaListType();

    public abstract int getPlayingItemPositionInQueue();

    public abstract int getSourceType();

    public abstract PendingIntent getLaunchIntent();

    public abstract PendingIntent getPlayerIntent();
}
