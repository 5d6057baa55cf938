// Stand-in for the Vungle SDK's init callback (a stand-in, not the real SDK).
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
