package com.galvanor.YFJYStudentWeb.service;

import static com.galvanor.YFJYStudentWeb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.galvanor.YFJYStudentWeb.activity.ClassInteractActivity;
import com.galvanor.YFJYStudentWeb.db.TestFileDBManager;
import com.galvanor.YFJYStudentWeb.db.TestFileDao;
import com.galvanor.YFJYStudentWeb.nohttp.CallServer;
import com.galvanor.YFJYStudentWeb.util.SpUtils;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/** The courseware and exercise update service, its alarms and receiver. */
@RunWith(RobolectricTestRunner.class)
public class ExcelHtmlPollServiceTest {

    private static final String FINISHED = ClassInteractActivity.DOWN_FINISHED;
    private static final String LINES = "{\"id\":41,\"data\":{\"q\":\"a\"}}\n{\"id\":42,\"data\":{\"q\":\"b\"}}\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = StandInServer.shared();

    @Before
    public void setUp() throws Exception {
        server.reset();
        // The service's static counters outlive a test in the shared sandbox: start each from a fresh process's values.
        staticField("sDownloadLength").set(null, 0);
        staticField("fromTag").set(null, false);
    }

    @Before
    @After
    public void closeDb() {
        TestFileDBManager.getInstance().closeDB(); // its helper is a static built on one test's application
    }

    @Test
    public void classroomPollDownloadsUnzipsAndSavesExercisesOnce() throws Exception {
        zip(new File(server.coursewareDir(), "html/lesson.zip"), "index.html", "<html>lesson</html>");
        File unit1 = new File(server.coursewareDir(), "exercise/unit1.zip");
        zip(unit1, "unit1.txt", LINES);
        start(true);
        awaitPoll(1, 1);
        assertEquals(1, broadcasts(FINISHED));
        File ext = Environment.getExternalStorageDirectory();
        assertTrue(new File(ext, "htmlFile/lesson.zip").isFile());
        assertEquals(19, new File(ext, "htmlFile/index.html").length());
        assertEquals(LINES.length(), new File(ext, "DataFile/unit1.txt").length());
        assertEquals(60000, SpUtils.getInt(app, "AlarmTime", 0));
        assertEquals(1, rows("41"));
        assertEquals(1, rows("42"));

        // The next poll, as an ACTION_EXC broadcast reaches the manifest's receiver: it posts the stored versions,
        // the server's, so nothing is downloaded again and the restart is set.
        app.sendBroadcast(new Intent(ExcelHtmlPollService.ACTION_EXC));
        waitFor(() -> alarm(ExcelHtmlPollService.ACTION_RESTART) != null, 10000);
        assertEquals(1, count("/courseware/html/lesson.zip"));
        assertEquals(1, count("/courseware/exercise/unit1.zip"));

        // An updated exercise package: the next poll downloads it alone, and the lines already saved stay single.
        assertTrue(unit1.setLastModified(unit1.lastModified() + 2000));
        app.sendBroadcast(new Intent(ExcelHtmlPollService.ACTION_EXC));
        awaitPoll(1, 2);
        assertEquals(1, rows("41"));
        assertEquals(1, rows("42"));
        // The receiver set the next ACTION_EXC alarm a poll interval ahead.
        assertEquals(System.currentTimeMillis() + 5 * 60000, alarm(ExcelHtmlPollService.ACTION_EXC).triggerAtTime, 60000);
        assertEquals(1, broadcasts(FINISHED)); // the classroom's broadcast is for the classroom's poll only
    }

    @Test
    public void nothingNewFinishesSchedulesRestartAndStops() throws Exception {
        ServiceController<ExcelHtmlPollService> service = start(true); // empty folders: the versions match the unset ones
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 10000);
        assertEquals(1, broadcasts(FINISHED));
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm restart = scheduled.get(0);
        assertEquals(ExcelHtmlPollService.ACTION_RESTART, action(restart));
        assertEquals(System.currentTimeMillis() + 3600000, restart.triggerAtTime, 60000);

        // The restart alarm fires: the receiver starts the service again and sets the ACTION_EXC alarm in its place.
        alarms().fireAlarm(restart);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExcelHtmlPollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(ExcelHtmlPollService.ACTION_EXC, action(scheduled.get(0)));
    }

    @Test
    public void withdrawnCoursewareStillEndsTheClassroomsWait() throws Exception {
        File lesson = new File(server.coursewareDir(), "html/lesson.zip");
        zip(lesson, "index.html", "<html>lesson</html>");
        start(true);
        waitFor(() -> broadcasts(FINISHED) == 1 && downloadsLeft() == 0, 10000);
        assertTrue(lesson.delete()); // a new html version that lists no package
        start(true);
        waitFor(() -> broadcasts(FINISHED) == 2, 10000);
    }

    @Test
    public void alarmInAProcessWithoutTheServiceSchedulesTheRestart() throws Exception {
        staticField("services").set(null, null); // a fresh process the alarm woke: the service has not run in it
        staticField("instance").set(null, null);
        app.sendBroadcast(new Intent(ExcelHtmlPollService.ACTION_EXC)); // nothing new
        waitFor(() -> alarm(ExcelHtmlPollService.ACTION_RESTART) != null, 10000);
    }

    @Test
    public void failedDownloadSetsTheExcAlarm() throws Exception {
        // Listed, and answered code 0 by downloadHtml, then gone before the download asks for it: until then a
        // download from a server that never answers holds the queue's one worker.
        File gone = new File(server.coursewareDir(), "html/gone.zip");
        zip(gone, "index.html", "x");
        staticField("sDownloadRequest").set(null, null);
        try (ServerSocket held = new ServerSocket(0)) {
            CallServer.getDownloadInstance().add(0, NoHttp.createDownloadRequest("http://127.0.0.1:" + held.getLocalPort(),
                    app.getCacheDir().getPath(), "held", true, true), (DownloadListener) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {DownloadListener.class}, (proxy, method, args) -> null));
            start(false);
            waitFor(() -> staticField("sDownloadRequest").get(null) != null, 10000); // downloadHtml answered code 0
            assertTrue(gone.delete());
        }
        waitFor(() -> !alarms().getScheduledAlarms().isEmpty(), 10000);
        ScheduledAlarm exc = alarms().getScheduledAlarms().get(0);
        assertEquals(ExcelHtmlPollService.ACTION_EXC, action(exc));
        assertEquals(System.currentTimeMillis() + 5000, exc.triggerAtTime, 5000);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(1, count("/courseware/html/gone.zip"));
    }

    @Test
    public void failedDownloadStillEndsTheClassroomsWaitAndTheRetryFetchesIt() throws Exception {
        zip(new File(server.coursewareDir(), "html/lesson.zip"), "index.html", "<html>lesson</html>");
        zip(new File(server.coursewareDir(), "html/unit2.zip"), "unit2.html", "<html>unit2</html>");
        File ext = Environment.getExternalStorageDirectory();
        assertTrue(new File(ext, "htmlFile/unit2.zip/old").mkdirs()); // a folder in the download's place: it can't be written
        start(true);
        waitFor(() -> new File(ext, "htmlFile/index.html").isFile() && !alarms().getScheduledAlarms().isEmpty(), 10000);
        assertEquals(1, broadcasts(FINISHED));

        // The folder gone, the retry alarm's poll fetches the html again: the failed download's version was not kept.
        assertTrue(new File(ext, "htmlFile/unit2.zip/old").delete() && new File(ext, "htmlFile/unit2.zip").delete());
        alarms().fireAlarm(alarm(ExcelHtmlPollService.ACTION_EXC));
        waitFor(() -> new File(ext, "htmlFile/unit2.html").isFile() && downloadsLeft() == 0, 10000);
    }

    @Test
    public void refusedCheckStillEndsTheClassroomsWait() throws Exception {
        ServiceController<ExcelHtmlPollService> service = Robolectric.buildService(ExcelHtmlPollService.class).create();
        staticField("fromTag").set(null, true); // the classroom started the poll and waits
        ((ExcelHtmlPollService.ExcelHtmlBinder) service.get().onBind(null)).showDialogAct("{\"code\":1}");
        assertEquals(1, broadcasts(FINISHED));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static String action(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    private ScheduledAlarm alarm(String action) {
        return alarms().getScheduledAlarms().stream().filter(a -> action.equals(action(a))).findFirst().orElse(null);
    }

    private ServiceController<ExcelHtmlPollService> start(boolean fromInteraction) {
        Intent intent = new Intent(app, ExcelHtmlPollService.class).putExtra("fromInteraction", fromInteraction);
        return Robolectric.buildService(ExcelHtmlPollService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the html and exercise zips have been fetched so many times and every download has finished. */
    private void awaitPoll(int html, int exercise) throws Exception {
        waitFor(() -> count("/courseware/html/lesson.zip") == html && count("/courseware/exercise/unit1.zip") == exercise
                && downloadsLeft() == 0, 10000);
    }

    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private long count(String path) {
        return server.hits().stream().filter(h -> h.path.equals(path)).count();
    }

    private int rows(String id) {
        try (Cursor c = app.getContentResolver().query(TestFileDao.CONTENT_URI, null, "id = ?", new String[] {id}, null)) {
            return c.getCount();
        }
    }

    private static int downloadsLeft() throws Exception {
        return staticField("sDownloadLength").getInt(null);
    }

    private static Field staticField(String name) throws Exception {
        Field f = ExcelHtmlPollService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void zip(File file, String entry, String text) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
