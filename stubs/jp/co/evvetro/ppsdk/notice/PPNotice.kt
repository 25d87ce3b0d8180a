// Stand-in for the push/geo SDK's notice (missing): what PPNoticeReceiver hands the app.
package jp.co.evvetro.ppsdk.notice

import java.util.Date

class PPNotice {
    var id: String? = null
    var title: String? = null
    var message: String? = null
    var data: String? = null
    var url: String? = null
    var pushStart: Date? = null
    var pushEnd: Date? = null

    override fun toString(): String =
        "PPNotice(id=$id, title=$title, message=$message, data=$data, url=$url, pushStart=$pushStart, pushEnd=$pushEnd)"
}
