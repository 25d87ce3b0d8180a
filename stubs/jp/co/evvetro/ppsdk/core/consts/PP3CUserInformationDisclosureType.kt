// Stand-in for the push/geo SDK's disclosure display styles (missing).
package jp.co.evvetro.ppsdk.core.consts

enum class PP3CUserInformationDisclosureType {
    WebView,
    Dialog,
    LowerHalfView,
}
