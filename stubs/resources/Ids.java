// Stand-in for the survey SDK's view ids (its own R wrapper, not served): this app's R ids.
package resources;

import hk.co.akindo_quarotia.sushiroapp.R;

public final class Ids {
    public static final int webView = R.id.webView;
    public static final int bt_close = R.id.bt_close;
}
