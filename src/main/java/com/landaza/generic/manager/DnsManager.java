/*
 * Resolves named service URLs for the app: it answers from an in-memory map seeded with built-in
 * defaults, then refreshes that map from DNS TXT records fetched on a background thread. The
 * constructor is private, so getInstance is the only way to reach findUrlFromDns, and the defaults
 * are always loaded before any lookup. findUrlFromDns starts DnsSpotifyAsyncTask, which queries
 * TXT records for one fixed host. The task splits each record on a pipe into key and value and
 * hands the map back on the main thread. There the callback merges non-empty values into the
 * shared map and reports the URL or an error.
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
     * Keys shared by the default map and the DNS records; a TXT record whose text before the pipe
     * equals one of these replaces that default.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    private static DnsManager mInstance = null;

    /**
     * Shared by all callers and written only through updateCache, which never stores an empty
     * value and never removes a key, so a filled key stays filled.
     */
    private static Map<String, String> cache = new HashMap<>();
    /**
     * Extra attempts after the first when a lookup yields no records, so up to 11 lookups in
     * total.
     */
    private static final int retryCount =  10;

    private DnsManager() {
    }

    /**
     * The first call creates the instance and seeds the defaults; later calls return the same
     * instance.
     */
    public static DnsManager getInstance() {
        if (mInstance == null)
        {
            mInstance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return mInstance;
    }

    /**
     * Calls back at most once. A cached value is delivered synchronously before the lookup starts,
     * and the lookup then only refreshes the map. With no cached value, the callback gets the DNS
     * value. Otherwise it gets onError, with -2 when connected but the key is missing or empty,
     * and -1 when offline.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        Boolean completionCalled = false;
        if(cache.get(urlKey) != null) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // A final copy is needed because the anonymous callback can only read effectively final
        // locals.
        final Boolean finalCompletionCalled = completionCalled;
        new DnsSpotifyAsyncTask(new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> recordMap) {
                // A key present with an empty value counts as missing, so it neither updates the
                // cache nor reaches onUrlFound.
                if(recordMap.containsKey(urlKey) && !TextUtils.isEmpty(recordMap.get(urlKey))){
                    updateCache(recordMap);

                    if(!finalCompletionCalled) {
                        callback.onUrlFound(recordMap.get(urlKey));
                    }
                } else {
                    if(!finalCompletionCalled) {
                        if(NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "config.dns-host.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        }
        ).execute(new Pair<Context, String>(context, "config.dns-host.example"));
    }

    //    ---------- Private method  ----------

    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultWS = new HashMap<>();

        // Each default is added only when non-empty and is then merged through updateCache, the
        // same path DNS results take.
        if(!TextUtils.isEmpty("https://www.members-portal.example/login_site.php#creation?webViewMode=1"))
            defaultWS.put(ACCOUNT_CREATION_URL, "https://www.members-portal.example/login_site.php#creation?webViewMode=1");

        if(!TextUtils.isEmpty("https://www.members-portal.example/gestion/api/v1"))
            defaultWS.put(SERVER_API_URL, "https://www.members-portal.example/gestion/api/v1");

        if(!TextUtils.isEmpty("https://www.members-portal.example/"))
            defaultWS.put(SERVER_URL, "https://www.members-portal.example/");

        if(!TextUtils.isEmpty("https://www.members-portal.example/gestion/api/v1.1"))
            defaultWS.put(SERVER_API_URL_ANONYMOUS, "https://www.members-portal.example/gestion/api/v1.1");

        if(!TextUtils.isEmpty("https://www.members-portal.example/oublie_login.php?webViewMode=1"))
            defaultWS.put(FORGET_PASSWORD_URL, "https://www.members-portal.example/oublie_login.php?webViewMode=1");

        if(!TextUtils.isEmpty("https://www.members-portal.example/meyclub_autoconnect.php"))
            defaultWS.put(MEY_CLUB_URL, "https://www.members-portal.example/meyclub_autoconnect.php");

        if(!TextUtils.isEmpty("https://www.members-portal.example/page.php?id=-200"))
            defaultWS.put(MY_ACCOUNT_URL, "https://www.members-portal.example/page.php?id=-200");

        updateCache(defaultWS);
    }

    /**
     * Skipping empty values keeps a blank DNS entry from overwriting a working URL.
     */
    private static void updateCache(Map<String, String> result) {
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue()))
                DnsManager.cache.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Consumes one (context, host) pair and always produces a non-null map, which is empty when
     * nothing usable was found.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void,Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback onRefreshFinished) {
            mRefreshDnsCallback = onRefreshFinished;

        }

        @Override
        protected Map<String, String> doInBackground(final Pair<Context, String>... params) {
            // Only the first pair is read; any further params are ignored.
            Context context = params[0].first;
            String dnsQuery = params[0].second;
            if (dnsQuery == null){
                return new HashMap<>();
            }

            // A null list means the host was too short to query.
            List<String> listFound = lookupForTXT(context, dnsQuery, retryCount);
            if(listFound == null){
                return new HashMap<>();
            }else {
                Map<String, String> resultMap = new HashMap<>();

                for (String txtLine : listFound) {
                    String[] keyValues = txtLine.replace("\"", "").split("\\|");
                    if(keyValues.length < 1) {
                        Log.e("DNS", "Incorrect record format : " + txtLine);
                    }else if(keyValues.length < 2) {
                        // A record such as x| splits to just ["x"] because split drops trailing
                        // empty strings, so the key maps to an empty value.
                        resultMap.put(keyValues[0], "");
                    }else {
                        resultMap.put(keyValues[0], keyValues[1]);
                    }
                }

                return resultMap;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the callback reads and writes the shared
            // map there.
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         *
         * @param context context
         * @param query the query to request DNS, ex: youtube.com
         * @param retry the number of queries reattempts
         * @return the result of DNS about the request
         */
        private List<String> lookupForTXT(Context context, String query, int retry){
            // Each attempt builds a fresh cache and a TCP resolver, and LookupExtKt.prepare is
            // applied to the lookup before it runs.
            Log.i("DNS", "performLookup for " + query);

            List<String> resultDNS = new ArrayList<>();
            // Queries of three characters or fewer return null at once, with no retry.
            if(query.length() > 3) {
                Cache cache = new Cache();
                try {
                    Lookup lookup = new Lookup(query, Type.TXT);
                    SimpleResolver resolver = new SimpleResolver();
                    resolver.setTCP(true);
                    lookup.setCache(cache);
                    lookup.setResolver(resolver);
                    LookupExtKt.prepare(lookup, context);
                    // run returns null when the lookup does not succeed, which leaves resultDNS
                    // empty.
                    Record[] record = lookup.run();

                    if (record != null) {
                        Log.i("DNS", "Number of records found: " + record.length);
                        for (Record item : record) {
                            Log.i("DNS", item.rdataToString());
                            resultDNS.add(item.rdataToString());
                        }
                    }
                } catch (TextParseException e) {
                    Log.i("DNS", "TextParseException: " + e.toString());
                } catch (UnknownHostException e) {
                    Log.i("DNS", "Resolver not found: " + e.toString());
                }
                catch (Exception e)
                {
                    Log.i("DNS", "UnknownException: " + e.getMessage());
                }
                finally {
                    // Clearing in finally discards cached answers even when the lookup throws.
                    cache.clearCache();
                }
            }else{
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            // Recursion counts retry down from 10 to 0, so an empty answer is retried at most ten
            // more times. It then returns an empty list, not null, which the caller turns into an
            // empty map.
            if(resultDNS.isEmpty() && retry > 0) {
                return lookupForTXT(context, query, retry - 1);
            } else {
                return resultDNS;
            }
        }
    }
}
