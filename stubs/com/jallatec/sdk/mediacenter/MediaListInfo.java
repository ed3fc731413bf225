// Stand-in for the JallaTec media-centre SDK's media-list entry (MediaListsInfo holds a list of them).
package com.jallatec.sdk.mediacenter;

public class MediaListInfo {
}
