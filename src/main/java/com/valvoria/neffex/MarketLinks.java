/*
 * Holds the store flags read by init and builds or opens store links from them. The flags stay
 * false until init runs, which LauncherActivity does in onCreate.
 */
package com.valvoria.neffex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links of this build. Which store the build targets is a build setting in resources
 * (R.bool.amazon_build, R.bool.alternative_store_build, both off by default), read once by init.
 */
public class MarketLinks {
    private static boolean amazonBuild;
    private static boolean alternativeStoreBuild;

    static void init(Context context) {
        amazonBuild = context.getResources().getBoolean(R.bool.amazon_build);
        alternativeStoreBuild = context.getResources().getBoolean(R.bool.alternative_store_build);
    }

    public static boolean isAmazonBuild() {
        return amazonBuild;
    }

    public static boolean isAlternativeStoreBuild() {
        return alternativeStoreBuild;
    }

    /**
     * The value of the id parameter of a store path such as "details?id=com.example", or "".
     */
    public static String extractAppId(String url) {
        // For "details?id=com.example&hl=en", start points at "id=", end at the '&', and the
        // result is "com.example"; with no '&' the id runs to the end.
        int start = url.indexOf("id=");
        if (start < 0)
            return "";
        int end = url.indexOf('&', start);
        return url.substring(start + 3, end < 0 ? url.length() : end);
    }

    /**
     * The alternative store's page for the app of the store path, or "" when the build names no
     * alternative store.
     */
    public static String getAlternativeStoreUrl(Context context, String url) {
        String base = context.getString(R.string.alternative_store_url);
        String id = extractAppId(url);
        // Both parts must be non-empty; the id is appended as is, so the base must end where an id
        // belongs.
        return base.length() > 0 && id.length() > 0 ? base + id : "";
    }

    /**
     * Views the first URI, or the second when no app takes the first.
     */
    public static void openUri(Context context, String uri, String fallbackUri) {
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // view intent, which triggers the fallback.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
            } catch (ActivityNotFoundException e2) {
                // The toast is the only sign of failure; nothing is thrown to the caller.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
