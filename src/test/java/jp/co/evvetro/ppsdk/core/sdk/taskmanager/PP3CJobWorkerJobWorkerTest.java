/*
 * Checks that starting the SDK enqueues the unique work PP3CJob1001, and that running it deletes
 * an old notice event and records a device token update time. The test finds the JobScheduler job
 * that WorkManager made for that work by matching its work spec id. It inserts two click events
 * through the notice controller's accessor and backdates one directly in the SQLite file. It then
 * starts the work and polls until one row is left and the token time is set.
 */
package jp.co.evvetro.ppsdk.core.sdk.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import java.util.List;
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity;
import jp.co.evvetro.ppsdk.notice.l2.NoticeEventDBAccessor;
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PP3CJobWorkerJobWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts notice_event rows over a read-only connection, which try-with-resources closes on
     * every call.
     */
    private long noticeEvents(String db) {
        try (SQLiteDatabase readable = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(readable, "notice_event");
        }
    }

    @Test
    public void sdkStartSchedulesTheNoticeTasksWhoseJobDeletesOldEventsAndRefreshesTheToken() throws Exception {
        StubServer server = Sdk.server();
        Sdk.start(Sdk.fresh(), Robolectric.buildActivity(Activity.class).setup().get());
        List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PP3CJob1001").get();
        assertEquals(1, scheduled.size());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        JobInfo job = null;
        for (JobInfo pending : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // A job is picked only when the work spec id in its extras equals the id of the
            // enqueued work.
            if (scheduled.get(0).getId().toString().equals(pending.getExtras().getString("EXTRA_WORK_SPEC_ID"))) {
                job = pending;
            }
        }

        NoticeEventDBAccessor events = PP3NNoticeController.Companion.getInstance().getMNoticeContext().getNoticeEventDBAccessor();
        PP3NNoticeEventDBEntity event = new PP3NNoticeEventDBEntity();
        event.setNoticeID(7);
        event.setNoticeAction("click");
        // The same entity is registered twice, giving two rows; the first row's id is kept so it
        // can be aged.
        long old = events.registerNoticeEventData(event);
        events.registerNoticeEventData(event);
        String db = app.getDatabasePath("ppsdk3_notice.ppdb").getPath();
        try (SQLiteDatabase writable = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE)) {
            // Setting event_time far in the past, as yyyy/MM/dd HH:mm:ss.SSS, makes this the row
            // the job must delete.
            writable.execSQL("UPDATE notice_event SET event_time = ? WHERE _id = ?", new Object[] {"2020/01/01 00:00:00.000", old});
        }

        // JobScheduler starts the job: SystemJobService hands its work to WorkManager so
        WorkManagerImpl.getInstance(app).startWork(job.getExtras().getString("EXTRA_WORK_SPEC_ID"));
        // Passes only when exactly one row remains and the token update time is above its default
        // of 0.
        Sdk.waitFor(() -> noticeEvents(db) == 1 && Sdk.context().getPrefs().getLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, 0) > 0);
        server.stop();
    }
}
