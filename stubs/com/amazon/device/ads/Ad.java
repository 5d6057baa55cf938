// Stand-in for the Amazon ads SDK's ad type (a stand-in, not the real SDK): what the listener gets
// back.
package com.amazon.device.ads;

public interface Ad {
}
