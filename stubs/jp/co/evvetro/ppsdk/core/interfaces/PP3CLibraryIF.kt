// Stand-in for the push/geo SDK's library contract (missing): each library (notice, geo) is a Kotlin
// object that PP3CSDKController loads by reflection.
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CLibraryIF {
    fun initLibrary(sdkContext: PP3CSDKContextIF)
    fun requestLibraryPermissionDialog(permitList: ArrayList<String>)
    fun updateState(sdkThread: HandlerThread)
}
