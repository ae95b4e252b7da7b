package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs findUrlFromDns against jnamed serving stubs/urls.config-host.example.zone on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * This zone name appears in the expected -2 message built from R.string.dns_missing_url.
     */
    private static final String DNS_HOST = "urls.config-host.example";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<String> answers = new ArrayList<>();
    private final GetUrlCallback callback = new GetUrlCallback() {
        @Override
        public void onUrlFound(String url) {
            answers.add(url);
        }

        @Override
        public void onError(String message, int errorCode) {
            // Errors are recorded as code, space, message, so the -2 and -1 cases compare as plain
            // strings.
            answers.add(errorCode + " " + message);
        }
    };

    @BeforeClass
    public static void startDnsStandIn() throws Exception {
        // jnamed is loaded by name through reflection with its config path; the loop below then
        // waits until port 53 accepts connections.
        Class.forName("jnamed").getConstructor(String.class).newInstance("stubs/jnamed.conf");
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 53)) {
                return;
            } catch (IOException notYet) {
                // This allows up to 101 attempts 100 ms apart, about 10 seconds, before the last
                // IOException is rethrown.
                if (i == 100) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the next getInstance() starts again from the built-in defaults
        // Emptying the static cache keeps URLs resolved in an earlier test from answering this
        // one.
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<>());
        // AsyncTask work now runs on the single thread that finishLookups waits on.
        ShadowPausedAsyncTask.overrideExecutor(background);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
    }

    /** Lets the lookups started so far finish, then delivers their results on the main looper. */
    private void finishLookups() throws Exception {
        // The executor runs tasks one at a time in order, so once this empty task completes every
        // earlier lookup has too; a hung lookup fails here with TimeoutException after 60 seconds.
        background.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // Idling the main looper delivers the results the finished tasks posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyWithDefaultAnswersDefaultAtOnceThenDnsValue() throws Exception {
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        // The default arrives synchronously, before any lookup runs; only the call made after
        // finishLookups sees the DNS value.
        assertEquals(List.of("https://www.client-portal.example/"), answers);
        finishLookups();
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        assertEquals(List.of("https://www.client-portal.example/", "https://dns.client-portal.example/"), answers);
    }

    @Test
    public void keyOnlyInDnsAnswersItsUrl() throws Exception {
        DnsManager.getInstance().findUrlFromDns(context, "helpUrl", callback);
        // A key with no default gets no answer until its lookup completes.
        assertEquals(List.of(), answers);
        finishLookups();
        assertEquals(List.of("https://help.client-portal.example/"), answers);
    }

    @Test
    public void urlOffTheServiceDomainKeepsDefault() throws Exception {
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.MY_ACCOUNT_URL, callback);
        finishLookups();
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.MY_ACCOUNT_URL, callback);
        String defaultUrl = "https://www.client-portal.example/page.php?id=-200";
        // Both answers are the default, so the lookup never replaces this key's URL.
        assertEquals(List.of(defaultUrl, defaultUrl), answers);
    }

    @Test
    public void missingKeyReportsDnsOrNetworkError() throws Exception {
        DnsManager.getInstance().findUrlFromDns(context, "noSuchUrl", callback);
        finishLookups();
        // With no active network info, NetworkUtils.isConnected is false, and the test expects
        // code -1.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        DnsManager.getInstance().findUrlFromDns(context, "noSuchUrl", callback);
        finishLookups();
        assertEquals(List.of("-2 " + context.getString(R.string.dns_missing_url, "noSuchUrl", DNS_HOST),
                "-1 " + context.getString(R.string.networking_noInternet_message)), answers);
    }
}
