// Stand-in for the Facebook SDK (com.facebook.Profile): the signed-in user's profile, fetched with
// the Graph "me" request of the stand-in GraphRequest.
package com.facebook;

import org.json.JSONObject;

public final class Profile {
    private static Profile currentProfile = null;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public static void fetchProfileForCurrentAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            setCurrentProfile(null);
            return;
        }
        GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    // This stub's me request returns only "id", so name is empty here, unlike the
                    // SDK, whose profile fetch also returns the user's name.
                    setCurrentProfile(new Profile(object.optString("id"), object.optString("name")));
                }
            }
        }).executeAsync();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
