// Stand-in for the Facebook SDK (com.facebook.AccessToken): the token of the signed-in user, none
// unless a test signs one in (LoginManager.setAccountForLogin).
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken = null;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
