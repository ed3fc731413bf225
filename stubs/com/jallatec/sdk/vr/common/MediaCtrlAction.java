// Stand-in for the JallaTec VR SDK's media control action (MediaCtrlIntent.getAction returns one).
package com.jallatec.sdk.vr.common;

public class MediaCtrlAction {
}
