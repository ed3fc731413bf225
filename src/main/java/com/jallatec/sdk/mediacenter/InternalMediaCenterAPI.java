/*
 * Extends IMediaCenterAPI without adding any members, so it carries the same contract under its
 * own type name.
 */
package com.jallatec.sdk.mediacenter;

public interface InternalMediaCenterAPI extends IMediaCenterAPI {
}
