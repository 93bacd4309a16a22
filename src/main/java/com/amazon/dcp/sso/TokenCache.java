/*
 * Fetches auth tokens for one account through AccountManager, one token type at a time, and caches
 * each token so getToken can return it later from any thread. fetchTokens starts a chain in
 * fetchToken. Each AccountManager callback either reports a failure and ends the chain, or stores
 * the token and requests the next type. So the listener hears one success or one failure per call.
 * The token map is the only shared state, and both the callback and getToken lock the instance
 * around it. Tokens fetched before a failure stay cached.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the tokens of one account through AccountManager and keeps them for getToken.
 */
public class TokenCache {
    private static final String TAG = TokenCache.class.getName();

    /**
     * Told once every requested type is fetched, or of the first type whose fetch fails.
     */
    public interface Listener {
        void success();

        /**
         * The fetch failed with AccountManager's error code and message.
         */
        void failure(String tokenType, int errorCode, String errorMessage);

        /**
         * The result holds no token, for example an Intent that asks the user.
         */
        void failure(String tokenType, Bundle result);
    }

    private final Context mContext;
    private final Account mAccount;
    /**
     * Holds one token per type, written only after a successful fetch and guarded by this
     * instance's monitor; fetching a type again replaces its entry.
     */
    private final Map<String, String> mTokens = new HashMap<String, String>();

    public TokenCache(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    /**
     * Fetches the types one after another. The listener is called on the main thread.
     */
    public void fetchTokens(String[] tokenTypes, Listener listener) {
        // An empty array ends at once: success is called from within this call, before any
        // AccountManager request.
        fetchToken(tokenTypes, 0, listener);
    }

    /**
     * @return the fetched token of that type, or null
     */
    public synchronized String getToken(String tokenType) {
        return mTokens.get(tokenType);
    }

    /**
     * Fetches tokenTypes[index]; the callback calls this again with index + 1, so each request is
     * made only after the previous one delivered its token.
     */
    private void fetchToken(final String[] tokenTypes, final int index, final Listener listener) {
        if (index == tokenTypes.length) {
            listener.success();
            return;
        }
        final String tokenType = tokenTypes[index];
        // notifyAuthFailure is false, so a type that needs the user comes back as a bundle without
        // a token rather than as a notification; the null handler makes the callback run on the
        // main thread.
        AccountManager.get(mContext).getAuthToken(mAccount, tokenType, null, false,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle result;
                        try {
                            // The callback runs after the request finished, so getResult returns
                            // at once; each exception is mapped to the AccountManager error code
                            // passed on.
                            result = future.getResult();
                        } catch (OperationCanceledException e) {
                            listener.failure(tokenType, AccountManager.ERROR_CODE_CANCELED, e.getMessage());
                            return;
                        } catch (IOException e) {
                            listener.failure(tokenType, AccountManager.ERROR_CODE_NETWORK_ERROR, e.getMessage());
                            return;
                        } catch (AuthenticatorException e) {
                            listener.failure(tokenType, AccountManager.ERROR_CODE_INVALID_RESPONSE, e.getMessage());
                            return;
                        }
                        // An authenticator may report its error inside the bundle instead of
                        // throwing.
                        if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
                            listener.failure(tokenType, result.getInt(AccountManager.KEY_ERROR_CODE),
                                    result.getString(AccountManager.KEY_ERROR_MESSAGE));
                            return;
                        }
                        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                        if (token == null) {
                            Log.w(TAG, "No token of type " + tokenType);
                            listener.failure(tokenType, result);
                            return;
                        }
                        // Uses the same monitor as the synchronized getToken, so a reader on
                        // another thread sees the map only between puts.
                        synchronized (TokenCache.this) {
                            mTokens.put(tokenType, token);
                        }
                        fetchToken(tokenTypes, index + 1, listener);
                    }
                }, null);
    }
}
