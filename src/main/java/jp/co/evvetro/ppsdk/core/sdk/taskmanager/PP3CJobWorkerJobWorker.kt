/*
 * Runs a WorkManager coroutine job that drains one of two TaskManager queues, picked by the JOB_ID
 * input, using three concurrent consumer coroutines. A start-time gate in the companion object
 * skips a run that begins within 180 seconds of the last accepted start for the same job id. In
 * debug builds, each accepted run appends an entry to a JSON array kept in the SDK preferences.
 * Each consumer polls the queue, runs a task, then removes it, and stops once the queue reports it
 * is finished.
 */
package jp.co.evvetro.ppsdk.core.sdk.taskmanager

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.Date
import jp.co.evvetro.ppsdk.core.sdk.PP3CSDKController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * JobWorker
 */
internal class PP3CJobWorkerJobWorker(val context: Context, workerParameters: WorkerParameters) : CoroutineWorker(context, workerParameters) {
    companion object {
        /**
         * Serializes the read, append and write of the history for every worker in the process.
         */
        private val jobMutex = Mutex()

        /**
         * Both timestamps live in the companion object, so every worker instance in the process
         * shares them. A value of zero lets the first run of a job pass the gate.
         */
        private var lastRunTimeForJob1000 = 0L //Job毎の最終実行開始時刻
        private var lastRunTimeForJob1001 = 0L //Job毎の最終実行開始時刻

        /**
         * Reads the stored array, appends one entry with the job id, connectivity and current
         * time, then writes the whole array back. Holding the mutex stops two concurrent appends
         * from reading the same array and losing one entry. If parsing or saving throws, nothing
         * is written.
         */
        suspend fun setJobHistoryInfo(worker: PP3CJobWorkerJobWorker, context: Context, jobId: Int) {
            jobMutex.withLock {
                try {
                    val historyKey = "pp3c_debug_job_history_info_key"
                    val jobHistory = PP3CSDKController.getInstance(context).mSdkContext.prefs.getString(historyKey, null)
                    // A null or empty stored string starts a new array.
                    val jsonArray = if (!TextUtils.isEmpty(jobHistory)) {
                        JSONArray(jobHistory)
                    } else {
                        JSONArray()
                    }
                    val data = JSONObject()
                    data.put("jobId", jobId)
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetworkInfo
                    // This is false when there is no active network.
                    data.put("isNetwork", activeNetwork?.isConnected == true)
                    data.put("jobTime", System.currentTimeMillis())
                    jsonArray.put(data)
                    PP3CSDKController.getInstance(context).mSdkContext.prefs.putString(historyKey, jsonArray.toString())
                } catch (e: Exception) {
                    // 履歴の保存に失敗した場合は何もしない
                }
            }
        }
    }

    override suspend fun doWork(): Result {
        return coroutineScope {
            var jobId = 0
            try {
                jobId = inputData.getInt("JOB_ID", 0)
                // 現在の時刻を取得
                val currentTime = Date().time
                var isRunJob = false
                when (jobId) {
                    1000 -> {
                        // For example, with a last start of 1,000,000 ms, a start at 1,150,000 is
                        // skipped, because it is not above 1,180,000, while 1,200,000 runs. The
                        // second test accepts a clock that moved backwards, which would otherwise
                        // block the job until the clock caught up.
                        if (currentTime > lastRunTimeForJob1000 + 180000L || currentTime < lastRunTimeForJob1000) {
                            isRunJob = true
                            lastRunTimeForJob1000 = currentTime
                        }
                    }
                    1001 -> {
                        if (currentTime > lastRunTimeForJob1001 + 180000L || currentTime < lastRunTimeForJob1001) {
                            isRunJob = true
                            lastRunTimeForJob1001 = currentTime
                        }
                    }
                }
                // 処理を続行するかどうかを確認
                if (!isRunJob) {
                    // A throttled run reports success.
                    return@coroutineScope Result.success()
                }

                "Job実行開始 JobID:$jobId".generateDebugLog(context)

                if (PP3CSDKController.getInstance(context).mSdkContext.buildConfig.buildType == "debug") {
                    // The history write runs as a child coroutine on IO, so coroutineScope waits
                    // for it before the worker returns.
                    launch(Dispatchers.IO) {
                        setJobHistoryInfo(this@PP3CJobWorkerJobWorker, context, jobId)
                    }
                }

                val queue = when(jobId) {
                    1000 -> {
                        TaskManager.getInstance()?.getQueue1000()
                    }
                    1001 -> {
                        TaskManager.getInstance()?.getQueue1001()
                    }
                    else -> {
                        null
                    }
                }

                // This is null when TaskManager has no instance.
                if (queue == null) {
                    return@coroutineScope Result.failure()
                }
                queue.setJobId(jobId)
                //タスク実行スレッド数を制御
                val threadCnt = 3
                // All three consumers share one queue. Each loops until the queue is empty and
                // finished.
                val defferThread = (0 until threadCnt).map {
                    async() {
                        while (true) {
                            //取り出ししつつ、処理済みフラグを付与する。
                            val task = queue.take(null)
                            if (task == null) {
                                //キューが終了していなければ待機。
                                if (queue.isFinished()) {
                                    break
                                } else {
                                    // The queue is not finished yet, so the consumer polls again
                                    // after one second.
                                    delay(1000)
                                }
                            } else {
                                "タスク 実行開始 TaskID:${task.mTaskId}".generateDebugLog(context)
                                try {
                                    // An exception from one task is swallowed, so the consumer
                                    // keeps going and still removes that task below.
                                    val executeResult = task.doTask(context)
                                    "タスク 実行終了 TaskID:${task.mTaskId}, 実行結果:$executeResult".generateDebugLog(context)
                                } catch (e: Exception) {
                                    // タスクの失敗は無視して次へ進む
                                }
                                //queueから対象Taskを削除する。
                                queue.take(task.mTaskId)
                            }
                        }
                    }
                }
                // スレッドの完了を待つ
                defferThread.awaitAll()
            } catch (e: Exception) {
                // An exception from reading input, from queue calls or from any consumer, rethrown
                // by awaitAll, ends the job as a failure.
                return@coroutineScope Result.failure()
            }
            // A failure to log the end message alone turns the result into a failure.
            try {
                "Job実行終了 JobID:$jobId".generateDebugLog(context)
            } catch (e: Exception) {
                return@coroutineScope Result.failure()
            }
            try {
                // This is reached only after all consumers have stopped.
                return@coroutineScope Result.success()
            } catch (e: Exception) {
            }
            return@coroutineScope Result.failure()
        }
    }
}
