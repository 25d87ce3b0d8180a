// Stand-in for the push/geo SDK's disclosure callback holder (missing): the app's callback, called
// once when the user leaves the disclosure view.
package jp.co.evvetro.ppsdk.core.user_information_disclosure

object UserInformationDisclosureCallbackHolder {
    var callback: (() -> Unit)? = null

    fun finish() {
        val done = callback
        callback = null
        done?.invoke()
    }
}
