// Stand-in for the Facebook SDK (com.facebook.FacebookSdk), a sign-in service that can't run here.
package com.facebook;

public final class FacebookSdk {
    /** The SDK's default offset of its activity request codes. */
    private static int callbackRequestCodeOffset = 0xface;

    private FacebookSdk() {
    }

    public static int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }
}
