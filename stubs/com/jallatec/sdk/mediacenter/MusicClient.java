// Stand-in for the JallaTec media-centre SDK's music source client: the media centre calls these
// when the car plays, pauses, skips, selects the source or moves the media focus.
package com.jallatec.sdk.mediacenter;

public abstract class MusicClient {
    public abstract int[] getMediaSourceTypeList();

    public abstract long getCurrentProgress();

    public abstract MusicPlaybackInfo getMusicPlaybackInfo();

    public abstract boolean onPlay();

    public abstract boolean onPause();

    public abstract boolean onNext();

    public abstract boolean onPrevious();

    public abstract boolean onExit();

    public abstract boolean ctrlPlayMediaList(int sourceType);

    public abstract boolean ctrlPauseMediaList(int sourceType);

    public abstract boolean onSourceSelected(int sourceType);

    public abstract boolean onSourceChanged(int sourceType, String mediaListId);

    public abstract int getCurrentSourceType();

    public abstract void onMediaCenterFocusChanged(String currentFocusClient);
}
