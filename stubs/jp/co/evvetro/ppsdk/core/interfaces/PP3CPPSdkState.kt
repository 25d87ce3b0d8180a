// Stand-in for the push/geo SDK's working state (missing).
package jp.co.evvetro.ppsdk.core.interfaces

enum class PP3CPPSdkState {
    STOP,
    LOADING,
    WORK,
}
