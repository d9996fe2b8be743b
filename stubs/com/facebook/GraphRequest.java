// Stand-in for the Facebook SDK's graph request: answers "me" and "friends" in memory.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows the paths "me" or "{user id}", with the fields asked in the "fields" parameter (id and name
 * by default; email only with the email permission), and "me/friends" or "{user id}/friends"
 * (empty without the user_friends permission). A missing, expired or logged-out token, or any
 * other path, gets an error response.
 */
public class GraphRequest {
    private static volatile JSONArray friends; // Null for none.

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** Only GET exists, so httpMethod is not kept. */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The callback gets the answer on the main looper. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        AccessToken token = accessToken;
        if (token == null || token.isExpired() || token != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, "Invalid OAuth access token.");
        }
        String[] parts = graphPath.replaceAll("^/+|/+$", "").split("/");
        if (!parts[0].equals("me") && !parts[0].equals(token.getUserId())) {
            return new GraphResponse(null, "Unknown path: " + graphPath);
        }
        try {
            JSONObject object = new JSONObject();
            if (parts.length == 1) {
                String fields = parameters == null ? null : parameters.getString("fields");
                Profile profile = Profile.getCurrentProfile();
                for (String field : (fields == null ? "id,name" : fields).split(",")) {
                    field = field.trim();
                    if (field.equals("id")) {
                        object.put("id", token.getUserId());
                    } else if (field.equals("name") && profile != null) {
                        object.put("name", profile.getName());
                    } else if (field.equals("email") && profile != null
                            && token.getPermissions().contains("email")) {
                        object.put("email", profile.getEmail());
                    }
                }
            } else if (parts.length == 2 && parts[1].equals("friends")) {
                JSONArray data = friends;
                object.put("data", data != null && token.getPermissions().contains("user_friends")
                        ? new JSONArray(data.toString()) : new JSONArray());
            } else {
                return new GraphResponse(null, "Unknown path: " + graphPath);
            }
            return new GraphResponse(object, null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }

    /** The friends "friends" answers with, each a JSONObject; null for none. */
    public static void setFriendsForTest(JSONArray friendList) {
        friends = friendList;
    }
}
