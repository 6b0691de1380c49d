/*
 * Tests DnsManager's URL lookup under Robolectric against a local dnsmasq server started from a
 * stub config. Class setup starts dnsmasq and waits until its port accepts connections, and
 * teardown kills the process. Each test runs findUrlFromDns through find and then idles the main
 * looper to deliver queued callbacks. It then compares the recorded answers.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** DnsManager's cache is static: test0 and test1 need the defaults, the later ones see what DNS gave. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DnsManagerTest {

    private static Process dnsServer;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // The -k option keeps dnsmasq in the foreground, so destroy() in stopDnsServer ends the
        // server itself.
        dnsServer = new ProcessBuilder("dnsmasq", "-k", "-C", "stubs/dns.conf").inheritIO().start();
        // dns.server must be host:port. If the property is missing or has no colon, this throws
        // before any test runs.
        String[] server = System.getProperty("dns.server").split(":");
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket(server[0], Integer.parseInt(server[1]))) {
                return;
            } catch (Exception e) {
                // Polling waits 100 ms between tries. The 51st failed connect, about five seconds
                // in, rethrows its error and fails the whole class.
                if (attempt == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() {
        dnsServer.destroy();
    }

    @Before
    public void runAsyncTasksInPlace() {
        // AsyncTask work then runs on the thread that starts it, so idling the main looper
        // afterwards leaves nothing pending elsewhere.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void test0_lookupAsksTheDnsServersThatTheNetworkReports() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        List<String> answers = find("chatUrl");
        shadowOf(Looper.getMainLooper()).idle();
        // chatUrl, which test2 resolves, comes back here as the -2 missing-URL error naming the
        // config host.
        assertEquals(List.of("-2 " + context.getString(R.string.dns_missing_url, "chatUrl", "config.dns-host.example")), answers);
    }

    @Test
    public void test1_defaultKeyIsAnsweredAtOnceThenFromItsDnsRecordAndDefaultsDnsLacksStay() {
        // The first answer arrives synchronously from the built-in default. Idling then applies
        // the DNS records, so the same key returns the record's value.
        assertEquals(List.of("https://www.members-portal.example/gestion/api/v1"), find(DnsManager.SERVER_API_URL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://api.dns-stub.example/v2"), find(DnsManager.SERVER_API_URL));
        // DNS has no record for this key, so its default survives the refresh.
        assertEquals(List.of("https://www.members-portal.example/page.php?id=-200"), find(DnsManager.MY_ACCOUNT_URL));
    }

    @Test
    public void test2_keyOnlyDnsHoldsIsFoundFromItsRecord() {
        List<String> answers = find("chatUrl");
        shadowOf(Looper.getMainLooper()).idle();
        // chatUrl has no default, so the list stays empty until the looper runs the queued
        // callback.
        assertEquals(List.of("https://chat.dns-stub.example/"), answers);
    }

    @Test
    public void test3_keyDnsLacksOrLeavesEmptyEndsInMissingUrlError() {
        // absentUrl has no record and supportUrl has an empty one. Both end in the same -2 error,
        // so an empty value counts as missing.
        for (String key : List.of("absentUrl", "supportUrl")) {
            List<String> answers = find(key);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("-2 " + context.getString(R.string.dns_missing_url, key, "config.dns-host.example")), answers);
        }
    }

    @Test
    public void test4_keyDnsLacksWhileOfflineEndsInNoInternetError() {
        // With a disconnected active network, the same kind of missing key yields -1 with the
        // no-internet message instead of -2.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        List<String> answers = find("absentUrl");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-1 " + context.getString(R.string.networking_noInternet_message)), answers);
    }

    /**
     * Each callback becomes one string: either the URL, or the code and message joined by a space.
     * Callbacks that fire after this returns still land in the returned list.
     */
    private List<String> find(String key) {
        List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        return answers;
    }
}
