// Stand-in for the JallaTec AdaptAPI cluster media widget (IMediaInteraction, interface and
// implementation in one): it keeps the now-playing item ClusterDimMediaPublisher hands it.
package com.jallatec.xui.adaptapi.diminteraction;

import android.net.Uri;

public class IMediaInteraction {
    public IPlaybackInfo playbackInfo;

    public void updatePlaybackInfo(IPlaybackInfo info) {
        playbackInfo = info;
    }

    public interface IPlaybackInfo {
        int getSourceType();

        int getPlaybackStatus();

        String getTitle();

        String getArtist();

        String getAlbum();

        long getDuration();

        Uri getArtwork();

        Uri getLyric();

        Uri getMediaPath();

        String getCurrentLyricSentence();

        String getLyricContent();

        Uri getNextArtwork();

        Uri getPreviousArtwork();

        int getPlayingItemPositionInQueue();

        int getLoopMode();

        int getRadioMode();

        int getFavoriteState();

        String getRadioStationName();

        String getRadioFrequency();

        String getUUID();
    }
}
