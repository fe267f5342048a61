// Stand-in for the outside sign-in client. The device's owner (system) user is the guest; any
// other Android user is signed in.
package com.norletor.smartid.client;

import android.content.Context;
import android.os.UserManager;

public final class SmartIdUserClient {
    private SmartIdUserClient() {
    }

    public static boolean IsGuestUser(Context context) {
        return context.getSystemService(UserManager.class).isSystemUser();
    }
}
