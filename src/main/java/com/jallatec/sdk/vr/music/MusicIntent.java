/*
 * Declares abstract getters describing a music request, mostly text fields with integer source
 * type, album index, target play type and media type; it holds no state or logic.
 */
package com.jallatec.sdk.vr.music;

/**
 * Package-private, so only classes in this package can subclass or name it.
 */
abstract class MusicIntent  {
    public abstract int getSourceType();

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getArtist();

    public abstract String getAlbum();

    public abstract int getAlbumIndex();

    public abstract String getComposer();

    public abstract String getAuthor();

    public abstract String getDescription();

    public abstract String getYear();

    public abstract String getRating();

    public abstract String getTargetType();

    public abstract int getTargetPlayType();

    public abstract int getMediaType();

    public abstract String getWeakMatch();

    public abstract String getMediaCp();

    public abstract String getMediaId();

    public abstract String getCategoryStr();

    public abstract String getSubCategoryStr();

    public abstract String getItems();
}
