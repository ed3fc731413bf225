// Stand-in for the JallaTec media-centre SDK (MediaCenterAPI): it keeps what a music source
// publishes so that a run can read it back from MediaCenterAPI.get(context), and a run plays the
// media centre by calling the registered client (client.onPlay(), onNext(), ...) or focus(...).
package com.jallatec.sdk.mediacenter;

import android.content.Context;

import com.jallatec.sdk.openapi.JallaTecApiClient;

public abstract class MediaCenterAPI {
    private static MediaCenterAPI instance;

    public String packageName;
    public MusicClient client;
    public MusicPlaybackInfo playbackInfo;
    public String lyric;
    public long progress;
    public int[] sourceTypes;
    public int sourceType;
    public int[] capabilities;
    public String focusClient;

    public static synchronized MediaCenterAPI get(Context context) {
        if (instance == null) instance = new MediaCenterAPIImpl();
        return instance;
    }

    /** Nothing to connect to here, so the API is ready at once. */
    public void init(Context context, JallaTecApiClient.Callback callback) {
        callback.onAPIReady(true);
    }

    /** The registration token is the client itself. */
    public Object registerMusic(String packageName, MusicClient client) {
        this.packageName = packageName;
        this.client = client;
        return client;
    }

    public void unregister(Object token) {
        client = null;
    }

    public void release() {
    }

    public void declareMediaCenterCapability(Object token, int[] capabilities) {
        this.capabilities = capabilities;
    }

    public void updateMediaSourceTypeList(Object token, int[] sourceTypes) {
        this.sourceTypes = sourceTypes;
    }

    public void updateCurrentSourceType(Object token, int sourceType) {
        this.sourceType = sourceType;
    }

    public boolean updateMusicPlaybackState(Object token, MusicPlaybackInfo info) {
        playbackInfo = info;
        return true;
    }

    public void updateCurrentLyric(Object token, String lyric) {
        this.lyric = lyric;
    }

    public void updateCurrentProgress(Object token, long progress) {
        this.progress = progress;
    }

    /** The media focus goes to the registered source that asks for it. */
    public boolean requestPlay(Object token) {
        focusClient = packageName;
        return true;
    }

    public String queryCurrentFocusClient(Object token) {
        return focusClient;
    }

    /** For a run: another client takes (or this one gets back) the media focus. */
    public void focus(String focusClient) {
        this.focusClient = focusClient;
        if (client != null) client.onMediaCenterFocusChanged(focusClient);
    }
}
