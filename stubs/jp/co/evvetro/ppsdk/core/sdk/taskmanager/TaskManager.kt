// Stand-in for the push/geo SDK's task manager (missing): tasks are kept in two queues, each run by
// PP3CJobWorkerJobWorker as a periodic WorkManager job (JOB_ID 1000 for the get-work tasks, which
// need the network, 1001 for the others). Every run of a job takes each task of its queue once,
// a task only after its mPreTasks.
package jp.co.evvetro.ppsdk.core.sdk.taskmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.sdk.PP3CSDKController
import jp.co.evvetro.ppsdk.core.sdk.SdkContext

class TaskManager private constructor(private val sdk: SdkContext) {
    companion object {
        private var instance: TaskManager? = null

        @JvmStatic
        fun getInstance(): TaskManager? = instance

        @JvmStatic
        fun create(sdk: SdkContext): TaskManager = TaskManager(sdk).also { instance = it }
    }

    private val queue1000 = TaskQueue()
    private val queue1001 = TaskQueue()

    fun getQueue1000(): TaskQueue = queue1000
    fun getQueue1001(): TaskQueue = queue1001

    fun addTask(task: PP3CBaseTask, getWork: Boolean) {
        task.mGetWorkState = getWork
        val jobId = if (getWork) 1000 else 1001
        (if (getWork) queue1000 else queue1001).add(task)
        val request = PeriodicWorkRequest.Builder(PP3CJobWorkerJobWorker::class.java, 15, TimeUnit.MINUTES)
            .setInputData(Data.Builder().putInt("JOB_ID", jobId).build())
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(if (getWork) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED).build())
            .build()
        WorkManager.getInstance(sdk.applicationContext)
            .enqueueUniquePeriodicWork("PP3CJob$jobId", ExistingPeriodicWorkPolicy.KEEP, request)
    }
}

class TaskQueue {
    private val tasks = ArrayList<PP3CBaseTask>()
    private val taken = HashSet<String>()
    private val done = HashSet<String>()
    private var jobId = 0

    @Synchronized
    fun add(task: PP3CBaseTask) {
        tasks.removeAll { it.mTaskId == task.mTaskId }
        tasks.add(task)
    }

    /** Starts a run of the job: every task is to be taken again. */
    @Synchronized
    fun setJobId(id: Int) {
        jobId = id
        taken.clear()
        done.clear()
    }

    /** null: takes the next task whose pre-tasks are done (null if none is ready); an id: marks it done. */
    @Synchronized
    fun take(taskId: String?): PP3CBaseTask? {
        if (taskId != null) {
            done.add(taskId)
            return null
        }
        val task = tasks.firstOrNull { it.mTaskId !in taken && done.containsAll(it.mPreTasks) } ?: return null
        taken.add(task.mTaskId)
        return task
    }

    @Synchronized
    fun isFinished(): Boolean = tasks.all { it.mTaskId in done }
}

fun String.generateDebugLog(context: Context) {
    PP3CSDKController.getInstance(context).mSdkContext.debugLogger.generateDebugLog("debug", this, null)
}
