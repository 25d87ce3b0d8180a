package jp.co.evvetro.ppsdk.core.sdk.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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

    @Test
    public void jobRunsTheNoticeTasksTheSdkQueued() throws Exception {
        StubServer server = Sdk.server();
        Sdk.start(Sdk.fresh(), Robolectric.buildActivity(Activity.class).setup().get());
        NoticeEventDBAccessor events = PP3NNoticeController.Companion.getInstance().getMNoticeContext().getNoticeEventDBAccessor();
        PP3NNoticeEventDBEntity event = new PP3NNoticeEventDBEntity();
        event.setNoticeID(7);
        event.setNoticeAction("click");
        long old = events.registerNoticeEventData(event);
        events.registerNoticeEventData(event);
        String db = app.getDatabasePath("ppsdk3_notice.ppdb").getPath();
        try (SQLiteDatabase writable = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE)) {
            writable.execSQL("UPDATE notice_event SET event_time = ? WHERE _id = ?", new Object[] {"2020/01/01 00:00:00.000", old});
        }

        // WorkManager runs the periodic job 1001 so (androidx.work's test helper is not served here).
        ExecutorService executor = Executors.newSingleThreadExecutor();
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putInt("JOB_ID", 1001).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, executor,
                new WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, PP3CJobWorkerJobWorker.class.getName(), parameters);
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get(20, TimeUnit.SECONDS));
        executor.shutdown();

        try (SQLiteDatabase readable = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(1, DatabaseUtils.queryNumEntries(readable, "notice_event"));
        }
        assertTrue(Sdk.context().getPrefs().getLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, 0) > 0);
        server.stop();
    }
}
