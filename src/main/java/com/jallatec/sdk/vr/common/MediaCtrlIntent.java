/*
 * Abstract pair of accessors: a MediaCtrlAction and an integer source type.
 */
package com.jallatec.sdk.vr.common;

public abstract class MediaCtrlIntent {
    public abstract MediaCtrlAction getAction();

    public abstract int getSourceType();
}
