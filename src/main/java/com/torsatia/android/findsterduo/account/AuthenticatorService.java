package com.torsatia.android.findsterduo.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the AccountAuthenticator for the system account manager.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
