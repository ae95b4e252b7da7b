/*
 * Resolves named service URLs from a static key-to-URL map, seeded with built-in defaults when the
 * singleton is first created and refreshed from a DNS TXT lookup on a fixed host. findUrlFromDns
 * answers from the map at once when it can, then starts a background lookup in every case. The
 * lookup task queries over TCP with retries and parses each record as "key|url", keeping only
 * https URLs under client-portal.example. It hands the parsed map back on the main thread, where
 * the result is merged into the shared map and reported to the caller if the map had not already
 * answered.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    /**
     * Extra attempts after the first; lookupForTXT recurses from 10 down to 0, so at most 11
     * queries are made.
     */
    private static final int retryCount = 10;

    private static DnsManager instance;

    /**
     * Shared by every caller; keys are the constants below, and values from DNS overwrite the
     * defaults.
     */
    private static Map<String, String> cache = new HashMap<>();
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    private DnsManager() {

    }

    /**
     * Defaults are seeded only when the instance is first created; later calls return the same
     * instance and leave the map as it is.
     */
    public static DnsManager getInstance() {
        if(instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * The callback fires at most once: either now from the map or later from the lookup result.
     * The lookup still runs after a map hit, so the map is refreshed for later calls.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        Boolean urlFoundFromCache = false;

        if (cache.get(urlKey) != null) {
            urlFoundFromCache = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // The anonymous callback below needs an effectively final copy of this flag.
        final Boolean finalCompletionCalled = urlFoundFromCache;

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> newCache) {
                // A record such as "serverUrl|" parses to an empty value, which counts as missing
                // here, so nothing from that lookup is merged.
                if (newCache.containsKey(urlKey) && !TextUtils.isEmpty(newCache.get(urlKey))) {
                    // Merges every returned key, not only urlKey, including keys whose value is
                    // empty.
                    updateCache(newCache);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(newCache.get(urlKey));
                    }
                } else {
                    if (!finalCompletionCalled) {
                        // Error code -2 means the device is online but DNS lacked the key; -1
                        // means there is no connection.
                        if(NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "urls.config-host.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };
        new DnsTxtLookupTask(refreshDnsCallback).execute(new Pair<>(context, "urls.config-host.example"));
    }

    /**
     * Collects the defaults locally and merges them through updateCache, the same path DNS results
     * take.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> newCache = new HashMap<>();

        if (!TextUtils.isEmpty("https://www.client-portal.example/login_site.php#creation?webViewMode=1")) {
            newCache.put(ACCOUNT_CREATION_URL, "https://www.client-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1")) {
            newCache.put(SERVER_API_URL, "https://www.client-portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/")) {
            newCache.put(SERVER_URL, "https://www.client-portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1.1")) {
            newCache.put(SERVER_API_URL_ANONYMOUS, "https://www.client-portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/oublie_login.php?webViewMode=1")) {
            newCache.put(FORGET_PASSWORD_URL, "https://www.client-portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/meyclub_autoconnect.php")) {
            newCache.put(MEY_CLUB_URL, "https://www.client-portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/page.php?id=-200")) {
            newCache.put(MY_ACCOUNT_URL, "https://www.client-portal.example/page.php?id=-200");
        }
        updateCache(newCache);
    }

    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);
    }

    /**
     * doInBackground runs off the main thread; onPostExecute then delivers the map on the main
     * thread.
     */
    private static class DnsTxtLookupTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsTxtLookupTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // Only the first Pair is read; any further params are ignored.
            String dnsQuery = params[0].second;
            if (dnsQuery == null) {
                return new HashMap<>();
            }

            List<String> dnsLookupResult = lookupForTXT(params[0].first, dnsQuery, retryCount);
            if (dnsLookupResult == null) {
                return new HashMap<>();
            }

            Map<String, String> records = new HashMap<>();
            for (String record : dnsLookupResult) {
                // somehow the lookup add quotes => "record"
                String[] parsedRecord = record.replace("\"", "").split("\\|");
                // split drops trailing empty strings, so a record of "|" gives an empty array and
                // is logged, while "serverUrl|" gives one element and is stored with an empty
                // value.
                if(parsedRecord.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                } else if (parsedRecord.length < 2){
                    records.put(parsedRecord[0], "");
                } else if (!parsedRecord[1].matches("https://([\\w-]+\\.)*client-portal\\.example(/.*)?")) {
                    Log.e("DNS", "Url outside client-portal.example : " + record);
                } else {
                    records.put(parsedRecord[0], parsedRecord[1]);
                }
            }

            return records;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        private List<String> lookupForTXT(Context context, String website, int nbTry) {
            Log.i("DNS", "performLookup for " + website);
            // A name of three characters or fewer returns null, which doInBackground turns into an
            // empty map.
            if (website.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> result = new ArrayList<>();
            // A fresh cache per attempt, cleared afterwards, so no answer carries over into a
            // retry.
            Cache xbillCache = new Cache();
            try {
                Lookup lookup = new Lookup(website, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(xbillCache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);

                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        String logString = record.rdataToString();
                        Log.i("DNS", logString);
                        result.add(logString);
                    }
                }
            } catch (TextParseException tpe) {
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException uhe) {
                Log.i("DNS", "Resolver not found: " + uhe.toString());
            }
            catch (Exception ex) {
                Log.i("DNS", "UnknownException: " + ex.getMessage());
            }
            xbillCache.clearCache();

            // Retries only when nothing was found; a non-empty answer on any attempt ends the
            // recursion.
            if (result.isEmpty() && nbTry > 0) {
                return lookupForTXT(context, website, nbTry - 1);
            }
            return result;
        }
    }
}
