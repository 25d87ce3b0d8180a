/*
 * Receives SDK notice callbacks, logs each one and returns true from both. noticeWillPush also
 * builds a Notification for the given channel, using push_ico as the small icon.
 */
package jp.co.quarotia.ppsdk

import android.app.Notification
import android.content.Context
import android.util.Log

import hk.co.akindo_quarotia.sushiroapp.R

import jp.co.evvetro.ppsdk.notice.PPNotice
import jp.co.evvetro.ppsdk.notice.PPNoticeReceiver

class PPSDKNoticeReceiver : PPNoticeReceiver() {
    companion object {
        /**
         * The tag is the same one PPSDKGeoReceiver uses, so filtering the log by it shows the
         * output of both receivers.
         */
        private val tag = "PPSDKGeoEvent";
    }
    override fun noticeDidClick(context: Context?, notice: PPNotice): Boolean {

        Log.d(tag, "noticeDidClick 通知受信:" + notice)

        return true
    }

    override fun noticeWillPush(context: Context?, notice: PPNotice, channel:String?): Boolean {

        Log.d(tag, "noticeWillPush 通知受信:" + notice + ", channel:" +  channel)

        // The Notification.Builder constructor that takes a channel id needs API 26 or later.
        val notification = Notification.Builder(context, channel).apply {
            setSmallIcon(R.drawable.push_ico)
        }.build()

        return true
    }
}
