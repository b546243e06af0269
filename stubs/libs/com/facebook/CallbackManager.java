// Stand-in for Facebook's login result relay: sign-in is Facebook's service, not served here; no login result ever arrives.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
