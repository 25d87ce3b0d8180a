// Stand-in for the survey SDK's layout ids (its own R wrapper, not served): this app's R layouts.
package resources;

import hk.co.akindo_quarotia.sushiroapp.R;

public final class Layouts {
    public static final int activity_web = R.layout.activity_web;
}
