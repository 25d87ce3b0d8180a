// Stand-in for the survey SDK's string ids (its own R wrapper, not served): this app's R strings.
package resources;

import hk.co.akindo_quarotia.sushiroapp.R;

public final class Strings {
    public static final int title = R.string.title;
}
