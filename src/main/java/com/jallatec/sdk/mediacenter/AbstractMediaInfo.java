/*
 * Declares a stateless, read-only contract for one media item's metadata. Every member is an
 * abstract getter, so each concrete subclass decides where its values come from. No setters or
 * shared fields exist here.
 */
package com.jallatec.sdk.mediacenter;

import android.net.Uri;

public abstract class AbstractMediaInfo {
    public abstract String getMediaId();

    public abstract String getTitle();

    public abstract String getRadioFrequency();

    public abstract String getRadioStationName();

    public abstract long getDuration();

    public abstract String getRating();

    public abstract Uri getArtwork();

    public abstract String getArtist();

    public abstract String getAlbum();

    public abstract String getAuthor();

    public abstract String getYear();

    public abstract int getAlbumIndex();

    public abstract String getComposer();

    public abstract String getDescription();

    public abstract String getSubtitle();

    /**
     * Lyrics are exposed in two forms: this getter returns a Uri that locates them, while
     * getLyricContent returns the text itself as a String.
     */
    public abstract Uri getLyric();

    public abstract String getLyricContent();

    public abstract Uri getMediaPath();

    public abstract String getUuid();

    public abstract String getMediaCp();

    /**
     * With the two getters that follow, this describes the list the item is being played from
     * rather than the item itself.
     */
    public abstract String getPlayingMediaListId();

    public abstract int getPlayingMediaListType();

    public abstract int getSourceType();

    public abstract int getPlayingItemPositionInQueue();

    public abstract int getVip();

    public abstract int getCollected();

    public abstract String getTargetType();

    public abstract int getSupportCollect();

    public abstract String getCategoryStr();

    public abstract String getSubCategoryStr();
}
