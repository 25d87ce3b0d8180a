/*
 * Base for SDK tasks identified by an ID, holding prerequisite task IDs with a separately set
 * count, a fetch-work flag, and an Int-returning doTask.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context
import org.json.JSONException
import java.io.IOException

abstract class PP3CBaseTask(taskId: String) {
    val mTaskId: String = taskId
    // 自タスク実行前に実行されている必要があるタスクのIDリスト
    var mPreTasks: ArrayList<String> = arrayListOf()
    // ↑タスク数
    var mPreTaskNum = 0
    // 取得処理として動作するか否か
    var mGetWorkState = false

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    abstract fun doTask(context: Context) : Int
}
