// Stand-in for the survey SDK's menu ids (its own R wrapper, not served): this app's R menus.
package resources;

import hk.co.akindo_quarotia.sushiroapp.R;

public final class Menus {
    public static final int webview_menu = R.menu.webview_menu;
}
