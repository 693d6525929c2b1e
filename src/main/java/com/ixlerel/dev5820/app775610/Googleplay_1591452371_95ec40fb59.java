package com.ixlerel.dev5820.app775610;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1591452371_95ec40fb59 {
	
	public void runIntent(Context context)
	{
		String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1591452371_95ec40fb59_sublink);
		if (com.ixlerel.dev5820.app775610.StoreLinks.isAmazonStore()) {
			String parts = com.ixlerel.dev5820.app775610.StoreLinks.extractAmazonId(link);
			if (parts.length()>0) {
				com.ixlerel.dev5820.app775610.StoreLinks.openLink(context, "amzn://apps/"+parts, "http://www.amazon.com/gp/mas/dl/"+parts);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (com.ixlerel.dev5820.app775610.StoreLinks.isAlternateStore()) {
			String href = com.ixlerel.dev5820.app775610.StoreLinks.resolveLink(context, link);
			// An alternate store whose link resolves to null or empty opens nothing and shows no
			// message.
			if (href != null && !href.equals("")) {
				com.ixlerel.dev5820.app775610.StoreLinks.openLink(context, href, href);
			}
		} else {
			String hrefBase = "http://play.google.com/store/";
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				hrefBase = "http://play.google.com/store/apps/";
			} else if (link.startsWith("dev?")) {
				hrefBase = "https://play.google.com/store/apps/";
			}
			com.ixlerel.dev5820.app775610.StoreLinks.openLink(context, "market://"+link, hrefBase+link);
		}		
	}
	
}
