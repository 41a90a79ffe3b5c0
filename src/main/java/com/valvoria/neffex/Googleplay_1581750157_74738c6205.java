package com.valvoria.neffex;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1581750157_74738c6205 {

    public void runIntent(Context context) {
        String url = context.getApplicationContext().getResources().getString(R.string.Googleplay_1581750157_74738c6205_sublink);
        if(MarketLinks.isAmazonBuild()) {
            String id = MarketLinks.extractAppId(url);
            // An empty id means no app id was extracted, so the user sees a toast instead.
            if(id.length() > 0) {
                MarketLinks.openUri(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        } else if(MarketLinks.isAlternativeStoreBuild()) {
            String id = MarketLinks.getAlternativeStoreUrl(context, url);
            // A null or empty store URL opens nothing and shows no message.
            if(id != null && !id.equals("")) {
                MarketLinks.openUri(context, id, id);
            }
            return;
        }

        String appPackage = url;
        String referrer = "";
        String baseUrl = "http://play.google.com/store/";
        if(url.startsWith("details?")) {
            referrer = "details?";
            baseUrl = "http://play.google.com/store/apps/";
            appPackage = url.substring(8);
        } else if(url.startsWith("developer?")) {
            referrer = "developer?";
            baseUrl = "http://play.google.com/store/apps/";
            appPackage = url.substring(10);
        } else if(url.startsWith("dev?")) {
            referrer = "dev?";
            baseUrl = "https://play.google.com/store/apps/";
            appPackage = url.substring(4);
        }
        MarketLinks.openUri(context, "market://" + referrer + appPackage, baseUrl + referrer + appPackage);
    }

}
