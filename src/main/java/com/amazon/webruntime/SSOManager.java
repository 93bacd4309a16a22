/*
 * Keeps one shared instance that, when an account of type "com.amazon.account" exists on the
 * device, fetches a cookie token through TokenCache and passes one Secure cookie per mapped domain
 * to the Delegate. initialize must run before getInstance returns anything; it shuts down any
 * earlier instance first. Shutdown drops the context, delegate and token cache, so later lookups
 * log errors instead of setting cookies.
 */
package com.amazon.webruntime;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amazon.dcp.sso.TokenCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SSOManager {
    public interface Delegate {
        void setCookie(String url, String cookie);
    };

    // Constants
    private static final String LOG_TAG = SSOManager.class.getName();
    /**
     * Maps each cookie domain to the cookie name that carries the same token there; several
     * domains share one name. The map is read-only.
     */
    public static final Map<String, String> XMAIN_DOMAIN_COOKIE_NAME_MAP = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put(".amazon.com", "x-main");
                put(".amazon.ca", "x-acbca");
                put(".amazon.co.uk", "x-acbuk");
                put(".amazon.de", "x-acbde");
                put(".amazon.fr", "x-acbfr");
                put(".amazon.co.jp", "x-acbjp");
                put(".amazon.cn", "x-acbcn");
                put(".amazon.it", "x-acbit");
                put(".amazon.es", "x-acbes");
                put(".endless.com", "x-main");
                put(".myhabit.com", "x-main");
            }}
    );

    // Singleton instance
    private static SSOManager mInstance = null;

    // Data members
    private TokenCache mTokenCache = null;
    private Context mContext = null;
    private Delegate mDelegate = null;

    private SSOManager(Context context, Delegate delegate) {
        mContext = context;
        mDelegate = delegate;
    }

    public static synchronized void initialize(Context context, Delegate delegate) {
        Log.i(LOG_TAG, "Initializing");

        // Shutting down the old instance first drops its context and delegate, so its pending
        // token callbacks find a null delegate and set no cookies.
        if (mInstance != null) {
            mInstance.doShutdown();
        }

        mInstance = new SSOManager(context, delegate);
    }

    public synchronized void shutdown() {
        Log.i(LOG_TAG, "Shutdown");
        doShutdown();
    }

    /**
     * Also clears the static instance when it is this one, so getInstance returns null until
     * initialize runs again.
     */
    private void doShutdown() {
        mTokenCache = null;
        mContext = null;
        mDelegate = null;
        // This is the same monitor the static synchronized methods use, so clearing the instance
        // cannot interleave with initialize or getInstance. The lock is reentrant when called from
        // initialize.
        synchronized (SSOManager.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    public static synchronized SSOManager getInstance() {
        return mInstance;
    }

    /**
     * Without an account this does nothing; otherwise it behaves like onRegister.
     */
    public void reset() {
        Account account = getAmazonAccount();

        if (account != null) {
            onRegister();
        }
    }

    public void onRegister() {
        Log.i(LOG_TAG, "onRegister()");

        Account account = getAmazonAccount();

        if (account != null) {
            // Each call replaces the previous cache. The listener reads mTokenCache when the
            // callback runs, not when the fetch started.
            mTokenCache = new TokenCache(mContext, account);
            mTokenCache.fetchTokens(new String[]{ "com.amazon.dcp.sso.token.cookie.xmain" }, new TokenCache.Listener() {
                @Override
                public void success() {
                    if (mDelegate != null && mTokenCache != null) {
                        String xmainToken = mTokenCache.getToken("com.amazon.dcp.sso.token.cookie.xmain");
                        if (xmainToken != null) {
                            for (Map.Entry<String, String> entry : XMAIN_DOMAIN_COOKIE_NAME_MAP.entrySet()) {
                                String cookieValue = entry.getValue() + "=" + xmainToken + "; Secure";
                                mDelegate.setCookie("https://" + entry.getKey(), cookieValue);
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "Delegate or TokenCache null, cannot set cookie");
                    }
                }

                @Override
                public void failure(String tokenType, int errorCode, String errorMessage) {
                    Log.i(LOG_TAG, "failure: code " + errorCode + " msg: " + errorMessage);
                }

                @Override
                public void failure(String tokenType, Bundle result) {
                    Log.i(LOG_TAG, "failure");
                }
            });
        }
    }

    /* Utilities */

    private Account getAmazonAccount() {
        Account ret = null;

        // Null after shutdown, which makes reset and onRegister do nothing.
        if (mContext == null) {
            Log.e(LOG_TAG, "Context is null, cannot get Account Info");
        } else {
            AccountManager am = AccountManager.get(mContext);
            Account[] accounts = am.getAccountsByType("com.amazon.account");

            if (accounts != null && accounts.length > 0) {
                // Uses the first account returned, in whatever order AccountManager gives.
                ret = accounts[0];
            }
        }

        return ret;
    }
}
