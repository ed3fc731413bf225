// Stand-in for the JallaTec media-centre SDK's implementation class, which JallaTecMediaBridge
// probes by name before MediaCenterAPI.get.
package com.jallatec.sdk.mediacenter;

public final class MediaCenterAPIImpl extends MediaCenterAPI implements InternalMediaCenterAPI {
}
