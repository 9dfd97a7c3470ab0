package com.landavia.mp3.nolemot;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1614674670_f0ef19ca25 {

    public void runIntent(Context context) {
        final Context app = context.getApplicationContext();
        String storeLink = app.getResources().getString(R.string.Googleplay_1614674670_f0ef19ca25_sublink);

        if (MarketLinks.isAmazonMarket()) {
            String id = MarketLinks.extractId(storeLink);
            // An empty id shows a short toast instead, while a null or empty alternate-store URI
            // silently does nothing.
            if (id.length() > 0) {
                MarketLinks.openUrl(context, "amzn://apps/android?p=" + id, "http://www.amazon.com/gp/mas/dl/android?p=" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAltStore()) {
            String uri = MarketLinks.resolveStoreUri(context, storeLink);
            if (uri != null && !uri.equals("")) {
                MarketLinks.openUrl(context, uri, uri);
            }
        } else {
            String link;
            if (storeLink.startsWith("details?") || storeLink.startsWith("developer?")) {
                link = "http://play.google.com/store/apps/";
            } else if (storeLink.startsWith("dev?")) {
                link = "https://play.google.com/store/apps/";
            } else {
                link = "http://play.google.com/store/";
            }

            MarketLinks.openUrl(context, "market://" + storeLink, (link + storeLink));
        }
    }
}
