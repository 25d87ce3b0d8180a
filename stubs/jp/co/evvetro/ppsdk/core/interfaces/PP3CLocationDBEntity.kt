// Stand-in for the push/geo SDK's location log row (missing). Only older SDK versions' data would
// carry rows over (VersionUpManager), and this app has none.
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLocationDBEntity
