// Stand-in for the Facebook SDK's access token: an in-memory token for the stand-in user.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, Date expires) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.declinedPermissions =
                Collections.unmodifiableSet(new HashSet<String>(declinedPermissions));
        this.expires = new Date(expires.getTime());
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only sets the field in this stub, while the SDK's setter also caches the token and
     * broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Package-private here, while the SDK's getPermissions is public.
     */
    Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    /** Replaces the current token, if any, with one that expired already. */
    public static void expireCurrentForTest() {
        AccessToken token = current;
        if (token != null) {
            current = new AccessToken(token.userId, token.permissions, token.declinedPermissions,
                    new Date(System.currentTimeMillis() - 1000L));
        }
    }
}
