/*
 * Checks that the control service turns the account's token into cookie lines for the runtime.
 * Each test creates the service, binds it and sends the account-added broadcast. It then reads the
 * cookie lines the runtime logged. The account and its token are set up through Robolectric's
 * AccountManager shadow.
 */
package com.amazon.webruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountCookiesTest {
    private static final String XMAIN = "com.amazon.dcp.sso.token.cookie.xmain";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("reader@example.com", "com.amazon.account");
    private ServiceController<WebRuntimeControlService> controller;
    private WebRuntimeControlService service;

    @Before
    public void setUp() {
        controller = ServiceHost.create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Each cookie is the runtime's log line with its SetCookie prefix cut off, leaving the URL and
     * the cookie text.
     */
    private List<String> cookies() {
        List<String> cookies = new ArrayList<String>();
        for (String line : ServiceHost.nativeLines()) {
            if (line.startsWith("SetCookie ")) {
                cookies.add(line.substring("SetCookie ".length()));
            }
        }
        return cookies;
    }

    private void bindAndRegister() throws Exception {
        service.onBind(ServiceHost.serviceIntent());
        // Lets the work started by binding finish before the broadcast, whose receiver runs only
        // when the main looper is idled; the last settle runs what the receiver queued.
        ServiceHost.settle(service);
        app.sendBroadcast(new Intent("com.amazon.dcp.sso.action.account.added"));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.settle(service);
    }

    @Test
    public void accountTokenIsSetAsCookieForEachDomain() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, XMAIN, "TOKEN");

        // binding sets them once, the broadcast once more
        bindAndRegister();
        List<String> cookies = cookies();
        // 22 lines with 11 distinct ones means one cookie for each of 11 domains, sent twice with
        // the same token, with the cookie name changing by domain.
        assertEquals(22, cookies.size());
        assertEquals(11, new HashSet<String>(cookies).size());
        assertTrue(cookies.contains("https://.amazon.com x-main=TOKEN; Secure"));
        assertTrue(cookies.contains("https://.amazon.co.uk x-acbuk=TOKEN; Secure"));
    }

    @Test
    public void noAccountOrNoTokenSetsNoCookie() throws Exception {
        bindAndRegister();
        assertTrue(cookies().isEmpty());
        // With no account there is nothing to fetch, so no failure may be logged either.
        assertTrue(ShadowLog.getLogsForTag(SSOManager.class.getName()).stream()
                .noneMatch(item -> item.msg.startsWith("failure")));

        // the authenticator does not know the token type
        shadowOf(AccountManager.get(app)).addAccount(account);
        bindAndRegister();
        assertTrue(cookies().isEmpty());
        // With the account but no token set, the fetch fails with ERROR_CODE_INVALID_RESPONSE, the
        // code TokenCache passes on when getResult throws AuthenticatorException.
        assertTrue(ShadowLog.getLogsForTag(SSOManager.class.getName()).stream()
                .anyMatch(item -> item.msg.startsWith("failure: code " + AccountManager.ERROR_CODE_INVALID_RESPONSE)));
    }
}
