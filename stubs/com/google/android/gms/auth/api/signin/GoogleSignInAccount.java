// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInAccount), which
// needs Google Play services: an account with the server auth code the app exchanges.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String serverAuthCode;

    public GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
