package com.amazon.webruntime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RegistrationReceiver extends BroadcastReceiver {
    private static String LOGTAG = RegistrationReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        //Gets the Intent action which determines how you should handle the registration event
        if ("com.amazon.dcp.sso.action.account.added".equals(intent.getAction())) {
            //A new account has been registered to the device.
            SSOManager ssoManager = SSOManager.getInstance();
            // With no SSOManager instance, the account-added event is only logged and registration
            // is not attempted later.
            if (ssoManager == null){
                Log.i(LOGTAG, "SSOManager is NULL!");
            } else {
                Log.i(LOGTAG, "Registering Account");
                ssoManager.onRegister();
            }
        } else if ("com.amazon.dcp.sso.action.account.removed".equals(intent.getAction())) {
            Log.i(LOGTAG, "Deregistering Account");
            // Account removal reuses the same clear-data request that ClearDataReceiver sends when
            // the cloud9 package goes away.
            WebRuntimeControlService.sendClearDataIntent(context);
	}
    }
}
