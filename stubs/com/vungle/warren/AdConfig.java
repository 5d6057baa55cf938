// Stand-in for the Vungle SDK's play options (a stand-in, not the real SDK): the plugins set none.
package com.vungle.warren;

public class AdConfig {
}
