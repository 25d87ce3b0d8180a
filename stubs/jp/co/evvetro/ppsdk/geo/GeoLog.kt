// Stand-in for the push/geo SDK's geo debug log (missing): written to the Android log.
package jp.co.evvetro.ppsdk.geo

import android.util.Log

internal fun String.d() {
    Log.d("PPSDK3G", this)
}
