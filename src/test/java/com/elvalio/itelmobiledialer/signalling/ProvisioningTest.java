/*
 * Checks the StunInfo that provisioning leaves in SipProvider, the fallback to a saved reply when
 * the configured server stays silent, and an unknown operator code. setUp stores the
 * OperatorServer account credentials before any screen opens. Each test then opens RootActivity
 * directly or through the launcher and waits on the static SipProvider.registered flag.
 * AppHost.close also waits for that flag to clear, which keeps one test's engine from running into
 * the next.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;

import standin.AppHost;
import standin.OperatorServer;

/** The provisioning reply as the engine reads it, and the saved reply when no server answers. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        prefs = host.app.getSharedPreferences("MobileDialer", 0);
        // commit writes synchronously, so the credentials are in place before the app reads them.
        prefs.edit().putString("username", OperatorServer.USER).putString("password", OperatorServer.PASSWORD).commit();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void replyAttributesFillStunInfo() throws Exception {
        prefs.edit().putString("op_code", OperatorServer.SIGNUP_OPERATOR_CODE).commit();
        // Opening RootActivity directly skips the splash screen. open() still runs serve, so a
        // service the screen starts gets created.
        host.open(RootActivity.class, new Intent(host.app, RootActivity.class), null);
        host.await("registration", () -> SipProvider.registered);

        StunInfo info = SipProvider.getStunInfo();
        assertEquals("Stand-in Signup", info.operatorName.toString());
        // The switch address is loopback because AppHost pointed provisioning at 127.0.0.1.
        assertEquals("127.0.0.1", info.SWITCH_IP.toString());
        assertEquals(host.server.getSipPort(), info.SWITCH_PORT);
        assertEquals(host.server.getSmsPort(), info.smsServerPort);
        assertEquals(host.server.getBalancePort(), info.balanceServerPort);
        assertEquals(host.server.getSignupPort(), info.AUTOSIGNUP_PORT);
        assertTrue(info.IM);
        assertTrue(info.CALLTHROUGH);
        assertTrue(info.AUTO_PROVISION);
        assertEquals(3000, info.ADVERTISEMENT_DELAY);
        assertEquals(2, info.advertisementTexts.size());
        assertEquals(0, info.getHeaderLength());
    }

    @Test
    public void savedReplyIsUsedWhenNoServerAnswers() throws Exception {
        // The first run goes through the launcher and registers against the answering server. That
        // reply is what the fallback later relies on.
        host.start();
        host.await("registration", () -> SipProvider.registered);

        // The socket holds a free local port but never reads or replies, so provisioning requests
        // sent there go unanswered.
        DatagramSocket silent = new DatagramSocket();
        prefs.edit().putString("provisioning_servers", "127.0.0.1:" + silent.getLocalPort()).commit();
        Intent restart = new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(restart);
        // Waiting for the flag to drop first keeps the next wait from passing on the old
        // registration.
        host.await("the restart", () -> !SipProvider.registered);
        host.await("registration from the saved reply", () -> SipProvider.registered);
        // The SIP port can only have come from the earlier reply, since the silent socket answers
        // nothing.
        assertEquals(host.server.getSipPort(), SipProvider.getStunInfo().SWITCH_PORT);
        // The socket is closed only after the checks, so its port stays bound and silent
        // throughout the restart.
        silent.close();
    }

    @Test
    public void unknownOperatorCodeLeavesTheEngineUnprovisioned() throws Exception {
        prefs.edit().putString("op_code", "99999").commit();
        host.open(RootActivity.class, new Intent(host.app, RootActivity.class), null);
        // There is no event to await for a failed provisioning, so a fixed pause and an idle stand
        // in for it.
        Thread.sleep(3000);
        host.idle();
        assertFalse(SipProvider.registered);
        assertTrue(SipProvider.getStunInfo().isSwitchIpInvalid());
    }
}
