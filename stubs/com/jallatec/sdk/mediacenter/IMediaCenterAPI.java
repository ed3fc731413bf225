// Stand-in for the JallaTec media-centre SDK's API interface; the app reaches its members through
// MediaCenterAPI.
package com.jallatec.sdk.mediacenter;

public interface IMediaCenterAPI {
}
