// Stand-in for Facebook Audience Network's ad type (a stand-in, not the real SDK): what the
// listeners get back.
package com.facebook.ads;

public interface Ad {
}
