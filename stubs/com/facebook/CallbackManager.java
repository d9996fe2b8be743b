// Stand-in for the Facebook SDK's callback manager: login and share here await no activity result.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** Returns whether the result was a Facebook one: never, as nothing here starts an activity. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
