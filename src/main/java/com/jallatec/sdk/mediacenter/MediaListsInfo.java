/*
 * Wraps one list of MediaListInfo entries. The getter returns null until setMediaListsInfo stores
 * a list reference.
 */
package com.jallatec.sdk.mediacenter;

import java.util.List;

public class MediaListsInfo {
    private List<MediaListInfo> mediaListsInfo;

    public List<MediaListInfo> getMediaListsInfo() {
        return mediaListsInfo;
    }

    public void setMediaListsInfo(List<MediaListInfo> mediaListsInfo) {
        this.mediaListsInfo = mediaListsInfo;
    }
}
