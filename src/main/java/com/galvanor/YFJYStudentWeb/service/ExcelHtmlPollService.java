/*
 * Keeps interaction-class courseware and exercise data current. A version check posts the stored
 * html and exercise versions, parserDownList compares them with the server's reply, and each
 * changed package goes through downloadZip and download to become a NoHttp download with one of
 * two listeners. Static state is shared by the service, its alarm receiver and these callbacks;
 * sDownloadLength counts unfinished packages, and when it reaches zero with fromTag set,
 * DOWN_FINISHED is broadcast. Html archives are unpacked on finish; exercise archives are unpacked
 * and their JSON lines saved to the database before the new version is stored.
 */
package com.galvanor.YFJYStudentWeb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.YFWebApplication;
import com.galvanor.YFJYStudentWeb.activity.ClassInteractActivity;
import com.galvanor.YFJYStudentWeb.bean.HtmlBean;
import com.galvanor.YFJYStudentWeb.bean.TestBean;
import com.galvanor.YFJYStudentWeb.bean.TestFileBean;
import com.galvanor.YFJYStudentWeb.db.CheckVersionBean;
import com.galvanor.YFJYStudentWeb.db.TestFileDao;
import com.galvanor.YFJYStudentWeb.nohttp.CallServer;
import com.galvanor.YFJYStudentWeb.okhttp.dao.OkHttpRequest;
import com.galvanor.YFJYStudentWeb.util.AlarmControlUtils;
import com.galvanor.YFJYStudentWeb.util.LogUtils;
import com.galvanor.YFJYStudentWeb.util.SpUtils;
import com.galvanor.YFJYStudentWeb.util.SpVersionUtils;
import com.galvanor.YFJYStudentWeb.util.TimeUtils;
import com.galvanor.YFJYStudentWeb.util.ToolUtils;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 模块功能:互动课堂课件更新
 */
public class ExcelHtmlPollService extends IntentService {
    private static final String TAG = "awj===";
    /**
     * Alarm action for the periodic version check; the receiver runs downloadHtmlFile directly
     * when it fires.
     */
    public static final String ACTION_EXC = "com.yf.service.ExcelHtmlPollService";
    /**
     * One-shot alarm action that makes the receiver start this service again after an idle hour.
     */
    public static final String ACTION_RESTART = "com.yf.service.ExcelHtmlPollService.restart";

    private static final String TAG_DOWN_LENGTH = "tagDownLength";
    private static final String TAG_CHECK = "CheckPoll";
    /**
     * Update broadcast action, sent only by sendUpdateMessageReceiver.
     */
    public static final String UPDATE_CLASS = "com.yf.activity.updateMessage";
    private NotificationManager mManager;
    private Notification mNotification;
    private ExcelHtmlBinder mBinder = new ExcelHtmlBinder();
    /**
     * Application context used by the static alarm helpers and by saveFileDB; it is set from the
     * service and also from the receiver, so the alarm paths have a context when no service
     * instance exists.
     */
    private static Context instance;
    /**
     * download file size
     */
    private static int downloadSize = 0;
    private static String mLocalHtmlVersion = "htmlTes";//本地的html版本号
    private static String mLocalFileVersion = "0";//本地的exercise版本号
    private static String sHtmlVersion = "";//服务器的html版本号,下载完成时存为本地的
    private static String sFileVersion = "";//服务器的exercise版本号,下载完成时存为本地的
    /**
     * Type tags passed from parserDownList through downloadZip and download to choose the
     * endpoint, the listener and which version downloadFailed clears.
     */
    private static int mFlagHtml = 1;
    private static int mFlagData = 2;
    /**
     * Device id posted with every request; downloadHtmlFile sets it on each check.
     */
    private static String sId;
    /**
     * Number of packages not yet finished, failed or cancelled. parserDownList adds the package
     * count, and each finish or downloadFailed subtracts one, so zero means the round is over.
     */
    private static int sDownloadLength = 0;
    /**
     * Set from the "fromInteraction" extra; when true, reaching zero pending packages broadcasts
     * DOWN_FINISHED, after which sendCastToInteraction clears it so the broadcast goes out once.
     */
    private static boolean fromTag = false;
    private static DownloadRequest sDownloadRequest;
    public static final String DOWNLOAD_FINISH = "com.yf.activity.downloadFinish";
    /**
     * Current request lists per type; each downloadZip response replaces its list with a new one
     * holding just its own request, and onDestroy cancels what the lists hold.
     */
    private static List<DownloadRequest> mDownloadHtmlRequests;
    private static List<DownloadRequest> mDownloadTestRequests;
    /**
     * Most recent service instance, used as the broadcast context and for stopSelf; the static
     * paths check it for null.
     */
    private static ExcelHtmlPollService services;

    public ExcelHtmlPollService() {
        super("");
        Log.d(TAG, "ExcelHtmlPollService - public");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "ExcelHtmlPollService - onBind");
        return mBinder;
    }

    /**
     * 服务启动入口
     **/

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "ExcelHtmlPollService - onHandleIntent");
        initNotifiManager();
        instance = this.getApplicationContext();
    }

    /**
     * Records whether an interaction screen is waiting, then starts a version check. This method
     * and onStart do not pass the intent to the IntentService base, so onHandleIntent does not
     * receive it from this path; START_STICKY asks the system to restart the service if its
     * process is killed.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        Log.d(TAG, "ExcelHtmlPollService - onStartCommand");
        if(intent!=null){
            fromTag = intent.getBooleanExtra("fromInteraction", false);
        }
        LogUtils.d(TAG,"onBind - fromTag - "+fromTag);
        instance = this.getApplicationContext();
        // Must be set before downloadHtmlFile so the finish broadcast and stopSelf have an
        // instance.
        services = this;
        downloadHtmlFile();
        return START_STICKY;
    }

    /**
     * Called on a download error: replaces any repeating check with one that first fires five
     * seconds from now and repeats every five minutes (5*60*1000 ms), so a failed package is
     * retried by a later check.
     */
    private static void setAlarm() {
        Log.d(TAG_CHECK+TAG,"onStartCommand - setAlarm - ");
        AlarmControlUtils.cancelRepeatAlarm(instance,ACTION_EXC);
        AlarmControlUtils.setRepeatAlarmTime(instance, System.currentTimeMillis()+5000,
                ACTION_EXC, 5*60*1000);
    }

    @Override
    public void onCreate() {
        services = this;
        Log.d(TAG, "ExcelHtmlPollService - onCreate");
        // Runs once per service instance, before onStartCommand, so every later download can use
        // NoHttp.
        NoHttp.initialize(this);// 使用NoHttp前必须初始化
        initNotifiManager();
        instance = this.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "ExcelHtmlPollService - onStart");
    }

    /**
     * 初始化通知控制器
     */

    private void initNotifiManager() {
        // Prepares a notification with the launcher icon, a ticker text, the default sound and
        // auto-cancel, and keeps the manager for posting it.
        mManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final int icon = R.mipmap.ic_launcher;
        final CharSequence tickerText = "New Message";
        mNotification = new Notification();
        mNotification.icon = icon;
        mNotification.tickerText = tickerText;
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    }

    /**
     * 下载文件信息
     **/

    private static void downloadHtmlFile() {
        // Starts a version check by posting the stored versions; the reply goes to parserDownList,
        // while a network failure or any non-200 status ends in finishInteraction so a waiting
        // screen is not left hanging.
        LogUtils.d(TAG_DOWN_LENGTH, "downloadHtmlFile - ");
        int id = 111;
        sId =id+"";
        // The stored versions default to "", so a first run never matches a non-empty server
        // version and everything is downloaded.
        mLocalHtmlVersion = SpVersionUtils.getString(YFWebApplication.getInstance(),"mLocalHtmlVersion","");
        mLocalFileVersion = SpVersionUtils.getString(YFWebApplication.getInstance(),"mLocalFileVersion","");
        OkHttpRequest.getInstall().enqueue(new Request.Builder()
                        .url("http://www.edu-portal.example:8080//api/common/interaction/checkNewVersion")
                        .post(new FormBody.Builder()
                                .add("id",sId)
                                .add("exerciseVersion", mLocalFileVersion)
                                .add("htmlVersion", mLocalHtmlVersion)
                                .build())
                        .build()
                , new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "downloadHtmlFile - onFailure - " + e);
                        finishInteraction();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code =  response.code();
                        // The body is read only on 200; parserDownList then runs on the OkHttp
                        // callback thread.
                        if (code==200) {
                            String fileResult = response.body().string();
                            LogUtils.d(TAG + TAG,"fileResult=="+fileResult);
                            parserDownList(fileResult);
                        }else{
                            Log.d(TAG, "downloadHtmlFile - onResponse - " + code);
                            finishInteraction();
                        }
                    }
                });
    }

    /**
     * Drops the repeating check and schedules one ACTION_RESTART alarm time ms ahead;
     * parserDownList passes 60*60*1000, so an idle service comes back after an hour.
     */
    private static void setNextAlarm(int time) {
        Log.d(TAG_CHECK, "setNextAlarm - "+TimeUtils.getFormatTime());
        AlarmControlUtils.cancelRepeatAlarm(instance,ACTION_EXC);
        AlarmControlUtils.startAlarmOnce(instance,System.currentTimeMillis()+time,
                ACTION_RESTART);
    }

    /**
     * Sends the action as a broadcast and clears fromTag, so each interaction request gets at most
     * one finish broadcast.
     */
    private static void sendCastToInteraction(Context context,String action){
        context.sendBroadcast(new Intent(action));
        fromTag = false;
    }

    /**
     * 没有未结束的下载时通知等待的互动课堂(版本检查失败时也通知)
     */
    private static void finishInteraction() {
        // Broadcasts only when no package is pending, a service instance exists and an interaction
        // screen asked for it; otherwise it does nothing.
        if(sDownloadLength == 0 && services!=null&&fromTag){
            sendCastToInteraction(services, ClassInteractActivity.DOWN_FINISHED);
        }
    }

    /**
     * 一个下载失败或取消:同下载完成一样计数;该类包不存新版本号,下次轮询重新下载
     */
    private static synchronized void downloadFailed(int type) {
        if (type == mFlagHtml) {
            sHtmlVersion = "";
            // Clearing the stored version makes the next check send "" for this type, which
            // differs from any non-empty server version, so all of its packages are fetched again.
            mLocalHtmlVersion = "";
            SpVersionUtils.setString(YFWebApplication.getInstance(),"mLocalHtmlVersion","");
        } else {
            sFileVersion = "";
            mLocalFileVersion = "";
            SpVersionUtils.setString(YFWebApplication.getInstance(),"mLocalFileVersion","");
        }
        // A failure counts like a finish, so a round with errors still reaches zero and notifies
        // the screen.
        sDownloadLength--;
        finishInteraction();
    }
    /**
     * 解析文件版本
     * */
    private static synchronized void parserDownList(String fileResult) {
        LogUtils.d(TAG_DOWN_LENGTH, "parserDownList - ");
        // Handles a check reply from the network or from the binder. With code 0 it saves the
        // server versions for the listeners to store later, then for each type whose version
        // differs from the local one adds its package count to sDownloadLength and starts one
        // downloadZip per package. Example: local html "3", server html "4" with two packages and
        // equal exercise versions raises the counter by 2 and starts two html requests.
        CheckVersionBean fileBean = JSON.parseObject(fileResult, CheckVersionBean.class);
        int oCode = fileBean.getCode();
        if (oCode == 0) {
            String htmlVersion = fileBean.getHtmlVersion();
            String fileVersion = fileBean.getExerciseVersion();
            sHtmlVersion = htmlVersion;
            sFileVersion = fileVersion;
            // exerciseUpdateTime must be a decimal integer; Integer.parseInt throws
            // NumberFormatException otherwise.
            int updateTime = Integer.parseInt(fileBean.getExerciseUpdateTime());
            SpUtils.setInt(YFWebApplication.getInstance(), "AlarmTime", updateTime);
            boolean hasDown = false;
            if(!htmlVersion.equals(mLocalHtmlVersion)){
                hasDown = true;
                List<CheckVersionBean.HtmlUrlListEntity> htmlUrlList = fileBean.getHtmlUrlList();
                // The counter is raised before any download is queued, so an early finish cannot
                // bring it to zero while siblings are still being added.
                sDownloadLength += htmlUrlList.size();
                for (int i = 0;i<htmlUrlList.size();i++) {
                    downloadZip(sId, "http://www.edu-portal.example:8080//api/common/interaction/downloadHtml", htmlUrlList.get(i).getDownloadPath(), htmlUrlList.get(i).getName(), mFlagHtml);
                    LogUtils.d(TAG + TAG, "htmlVersion" + "  url==" + "http://www.edu-portal.example:8080//api/common/interaction/downloadHtml");
                    LogUtils.d(TAG + TAG, "htmlVersion" + "  path==" + htmlUrlList.get(i).getDownloadPath());
                    LogUtils.d(TAG + TAG, "htmlVersion" + "  name==" + htmlUrlList.get(i).getName());
                }
            }
            if (!fileVersion.equals(mLocalFileVersion)) {
                hasDown = true;
                List<CheckVersionBean.ExerciseUrlListEntity> fileList = fileBean.getExerciseUrlList();
                sDownloadLength += fileList.size();
                for (int i = 0; i < fileList.size(); i++) {
                    downloadZip(sId, "http://www.edu-portal.example:8080//api/common/interaction/downloadExercises", fileList.get(i).getDownloadPath(), fileList.get(i).getName(), mFlagData);
                    LogUtils.d(TAG+TAG,"fileVersion"+"==  url=="+"http://www.edu-portal.example:8080//api/common/interaction/downloadExercises");
                    LogUtils.d(TAG+TAG,"fileVersion"+"==  path=="+fileList.get(i).getDownloadPath());
                    LogUtils.d(TAG+TAG,"fileVersion"+"==  name=="+fileList.get(i).getName());
                }
            }
            LogUtils.d(TAG_CHECK,"parserDownList - sDownloadLength - "+sDownloadLength);
            LogUtils.d(TAG_CHECK,"parserDownList - hasDown - "+hasDown);
            // Both cases leave nothing pending: equal versions, or a changed version whose package
            // lists are empty.
            if(!hasDown || sDownloadLength == 0){// 没有新版本,或新版本没有要下载的包
                LogUtils.d(TAG,"parserDownList - fromTag -" + fromTag);
                if(services!=null&&fromTag){
                    sendCastToInteraction(services, ClassInteractActivity.DOWN_FINISHED);
                }
                SpUtils.getInt(YFWebApplication.getInstance(), "AlarmTime", 60000);
                // Idle path: the screen is released, a restart is set one hour ahead and the
                // service stops until then.
                setNextAlarm(60*60*1000);
                if(services!=null){
                    services.stopSelf();
                }
            }
        } else {
            Log.d(TAG, "parseVersion - code - " + oCode);
            finishInteraction();
        }
    }
    /**
     * 发送更新广播
     **/
    private static void sendUpdateMessageReceiver(ExcelHtmlPollService context) {
        // Broadcasts UPDATE_CLASS with no extras, using the given service as the sender.
        Intent intent = new Intent();
        intent.setAction(UPDATE_CLASS);
        LogUtils.d(TAG, "有需要更新的包");
        context.sendBroadcast(intent);
    }

    /**
     * 下载exercise数据和html包
     **/

    private static void downloadZip(String id, String fileUrl, final String downloadUrl, final String name, final int type) {
        // Asks the type's endpoint whether the package at downloadUrl can be fetched. A network
        // error, non-200 status, a name that would land outside the target folder, or a reply code
        // other than 0 all go to downloadFailed, keeping sDownloadLength in step; otherwise a
        // NoHttp download is built and queued.
        OkHttpRequest.getInstall().enqueue(new Request.Builder()
                        .url(fileUrl)
                        .post(new FormBody.Builder()
                                .add("id",id)
                                .add("downloadUrl",downloadUrl)
                                .build())
                        .build()
                , new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogUtils.d(TAG, "downloadZip - onFailure - " + e);
                        downloadFailed(type);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String filePath;
                        if (response.code()==200) {
                            // Both html and exercise archives are saved into this external-storage
                            // folder; the listeners decide where each is unpacked.
                            filePath = Environment.getExternalStorageDirectory() + "/htmlFile";
                            // The server-given name is checked before it becomes a file name, so a
                            // name such as "../x.zip" is refused and counted as failed.
                            if (name != null && !isInsideFolder(filePath, name)) {
                                LogUtils.d(TAG, "downloadZip - name - " + name);
                                downloadFailed(type);
                                return;
                            }
                            // Callbacks for several packages can run at once on OkHttp threads,
                            // and they all write the same static request and lists.
                            synchronized (ExcelHtmlPollService.class) {// 多个回调同时到达时共用的静态请求和列表
                                if (type == mFlagHtml) {
                                    mDownloadHtmlRequests = new ArrayList<>();
                                    HtmlBean htmlbean = JSON.parseObject(response.body().string(),HtmlBean.class);
                                    if(htmlbean.getCode() == 0){
                                        LogUtils.d(TAG+TAG,"htmlUrlList== "+ "=======url========="+downloadUrl);
                                        sDownloadRequest = NoHttp.createDownloadRequest(downloadUrl,filePath, name, true, true);
                                        mDownloadHtmlRequests.add(sDownloadRequest);
                                        // Each list holds one request, so download adds it with
                                        // index 0, and the listeners see what == 0.
                                        download(type,mDownloadHtmlRequests);
                                    }else{
                                        downloadFailed(type);
                                    }
                                } else if (type == mFlagData) {
                                    mDownloadTestRequests = new ArrayList<>();
                                    TestBean testbean = JSON.parseObject(response.body().string(),TestBean.class);
                                    if(testbean.getCode() == 0){
                                        LogUtils.d(TAG+TAG,"fileVersion"+"== "+ "=======url========="+downloadUrl);
                                        sDownloadRequest = NoHttp.createDownloadRequest(downloadUrl,filePath, name, true, true);
                                        mDownloadTestRequests.add(sDownloadRequest);
                                        download(type,mDownloadTestRequests);
                                    }else{
                                        downloadFailed(type);
                                    }
                                }
                            }
                        }else{
                            downloadFailed(type);
                        }

                    }
                });
    }

    /**
     * Resolves both paths canonically, which removes "..", ".", and symbolic links, and accepts
     * the name only if the result lies strictly below the folder. Example: folder ext/htmlFile
     * with name "a.zip" gives ext/htmlFile/a.zip and passes; "../a.zip" gives ext/a.zip and fails;
     * a name that resolves to the folder itself also fails, because of the added separator. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Queues each request on the shared NoHttp download queue, using its list index as the what
     * value the listener later receives and choosing the listener by type; an unknown type queues
     * nothing.
     */
    private static void download(int type,List<DownloadRequest> downloadRequests) {

        LogUtils.d(TAG+TAG,"fileVersion"+"=="+" htmlUrlList== "+ "=======1======type==="+type);
        if (type == mFlagHtml) {
            LogUtils.d(TAG+TAG,"htmlUrlList== "+ "======2=======");
            for (int i = 0;i<downloadRequests.size();i++){
                LogUtils.d(TAG+TAG,"htmlUrlList== "+"======3======="+downloadRequests.size()+"=="+String.valueOf(downloadRequests.get(i)));
                CallServer.getDownloadInstance().add(i, downloadRequests.get(i), downloadHtmlListener);
            }
        }else if(type == mFlagData){
            for (int i = 0;i<downloadRequests.size();i++) {
                LogUtils.d(TAG + TAG, "fileVersion" + "==" + "  ======4=======" + downloadRequests.size());
                CallServer.getDownloadInstance().add(i, downloadRequests.get(i), downloadDataListener);
            }
        }
    }
    /**
     * 发送下载完成广播
     **/
    private static void sendDownloadFinishReceiver(ExcelHtmlPollService context) {
        // Broadcasts DOWNLOAD_FINISH with no extras, using the given service as the sender.
        Intent intent = new Intent();
        intent.setAction(DOWNLOAD_FINISH);
        LogUtils.d(TAG, "发送12点广播");
        context.sendBroadcast(intent);
    }

    /**
     * Completion handling for exercise packages: finish unpacks the archive, imports its records
     * and stores the new exercise version; error and cancel go to downloadFailed.
     */
    private static DownloadListener downloadDataListener = new DownloadListener() {
        @Override
        public void onDownloadError(int what, Exception exception) {
            // An error also arms the five-minute repeating check so the package is retried.
            setAlarm();
            Log.d(TAG+TAG,"fileVersion"+"==" + "  onDownloadError+what  2="+what+"====="+"exception="+exception);
            downloadFailed(mFlagData);
        }

        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
            Log.d(TAG+TAG,"fileVersion"+"=="+"  onStart=="+"what="+what+"=====progress="+rangeSize+"====="+"allCount="+allCount);
        }

        @Override
        public void onProgress(int what, int progress, long fileCount) {
            Log.d(TAG + TAG , "fileVersion" + "==" + "  onProgress===" + "what=" + what + "=====progress=" + progress+"==fileCount="+fileCount);
        }

        @Override
        public void onFinish(int what, String filePath) {
            // Decremented under the class lock so it cannot race with downloadFailed or
            // parserDownList.
            synchronized (ExcelHtmlPollService.class) { sDownloadLength--; }
            LogUtils.d(TAG+TAG,"fileVersion"+"=="+" sDownloadLength " +"===="+sDownloadLength+" - fromTag - "+fromTag);
            // The finish broadcast is sent before this package is unpacked and imported below.
            if(sDownloadLength ==0 && fromTag){
                if(services!= null){
                    sendCastToInteraction(services, ClassInteractActivity.DOWN_FINISHED);
                }
                LogUtils.d(TAG+TAG,"fileVersion"+"=="+" 发广播  sDownloadLength " +"===="+sDownloadLength);
            }
            Log.d(TAG + TAG,"fileVersion"+"=="+ "  downloadDataListener onFinish===" + "what=" + what + "=====filePath=" + filePath);
            LogUtils.d(TAG+TAG,"fileVersion"+"=="+"  =============mLocalFileVersion===" +mLocalFileVersion);
            String toTestPath = Environment.getExternalStorageDirectory() + "/DataFile";
            ClassInteractActivity.doZipExtractorWork(filePath, toTestPath);
            // The last-index check reads a stored count, falling back to the current request
            // list's size; with the one-element list built in downloadZip that is 1, so what 0
            // matches and the import runs.
            int requestSize = SpUtils.getInt(YFWebApplication.getInstance(),"downloadRequests",mDownloadTestRequests.size());
            if (what == requestSize-1) {
                String[] fileNames = ToolUtils.getFileName(toTestPath);
                for (String name : fileNames) {
                    LogUtils.d(TAG+TAG,"fileVersion"+"=="+"  =============name===" +toTestPath+"/"+name);
                    String path =toTestPath+"/"+name ;
                    try {
                        String testData =  ToolUtils.getString(new FileInputStream(new File(path)));
                        Log.d(TAG+TAG,"fileVersion"+"=="+"  testData===" +testData);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Each line of an extracted file is one JSON record; its data part is
                    // serialized back to JSON and stored under its id.
                    String [] jsonLines = ToolUtils.readLinedFile(path);
                    for (String data :jsonLines) {
                        TestFileBean bean = JSON.parseObject(data, TestFileBean.class);
                        String dataJson =JSON.toJSON(bean.getData()).toString();
                        String id =bean.getId()+"";
                        LogUtils.d(TAG + TAG,"fileVersion"+"=="+ "  Bean===" + dataJson+"===="+id);
                        // Records whose id is already in the database are skipped, so importing
                        // the same package twice adds no duplicates.
                        boolean exists = new TestFileDao().searchTestExist(YFWebApplication.getInstance(),id);
                        if(!exists){
                            saveFileDB(id,dataJson);
                        }
                    }
                }
                // The new exercise version is stored only after the import, so an interrupted
                // import is fetched again on the next check.
                mLocalFileVersion= sFileVersion;
                SpVersionUtils.setString(YFWebApplication.getInstance(),"mLocalFileVersion",mLocalFileVersion);
                LogUtils.d(TAG+TAG,"fileVersion"+"=="+"  =============mLocalFileVersion===" +mLocalFileVersion);
            }
        }

        @Override
        public void onCancel(int what) {
            Log.d(TAG + TAG, "fileVersion" + "==" + "  onCancel===" + "what=" + what);
            downloadFailed(mFlagData);
        }
    };
    /**
     * Completion handling for html packages: finish unpacks the archive into the html folder and
     * stores the server html version; error and cancel go to downloadFailed.
     */
    private static DownloadListener downloadHtmlListener = new DownloadListener() {
        @Override
        public void onDownloadError(int what, Exception exception) {
            Log.d(TAG+TAG,"htmlUrlList== "+ "onDownloadError+what  ="+what+"====="+"exception="+exception);
            setAlarm();
            downloadFailed(mFlagHtml);
        }

        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
            Log.d(TAG+TAG,"htmlUrlList== " + "onStart=="+"what="+what+"=====progress="+rangeSize+"====="+"allCount="+allCount);
        }

        @Override
        public void onProgress(int what, int progress, long fileCount) {
            Log.d(TAG+TAG,"htmlUrlList== "+ "onProgress===" + "what=" + what + "=====progress=" + progress+"===="+"fileCount=="+fileCount);
        }

        @Override
        public void onFinish(int what, String filePath) {
            // Same class-locked decrement as the data listener, keeping both listeners' counts
            // consistent.
            synchronized (ExcelHtmlPollService.class) { sDownloadLength--; }
            LogUtils.d(TAG+TAG,"htmlUrlList== "+"sDownloadLength ===" +sDownloadLength+" - fromTag - "+fromTag);
            if(sDownloadLength == 0 && fromTag){
                LogUtils.d(TAG+TAG,"htmlUrlList==" +"发广播"+" sDownloadLength ===" +sDownloadLength);
                if(services!= null){
                    sendCastToInteraction(services, ClassInteractActivity.DOWN_FINISHED);
                }
            }
            String toHtmlPath = Environment.getExternalStorageDirectory() + "/htmlFile";
            LogUtils.d(TAG + TAG,"htmlUrlList== " + " onFinish 解压=what=====" + what + "==============" + filePath);
            // Unpacks into the folder the archive was downloaded to.
            ClassInteractActivity.doZipExtractorWork(filePath,toHtmlPath);
            // The version is stored after each html package finishes, not only after the last one.
            mLocalHtmlVersion = sHtmlVersion;
            SpVersionUtils.setString(YFWebApplication.getInstance(),"mLocalHtmlVersion",mLocalHtmlVersion);
            LogUtils.d(TAG + TAG,"htmlUrlList== " + " ==what===========mLocalHtmlVersion2===" + mLocalHtmlVersion);
        }
        @Override
        public void onCancel(int what) {
            Log.d(TAG + TAG, "htmlUrlList== " + " onCancel===" + "what=" + what);
            downloadFailed(mFlagHtml);
        }
    };
    /**
     * 存数据到数据库
     **/
    private static void saveFileDB(String id,String data) {
        // Saves one exercise record by id with the application context kept in instance.
        Log.d(TAG + TAG, "fileVersion" + "==" + " id =" + id+ "===data=="+data);
        TestFileDao testFileDao = new TestFileDao();
        testFileDao.saveOneData(instance,id, data);
    }


    /**
     * 描述:静态服务广播接收类
     */
    public static class StartAlarmReceiver extends BroadcastReceiver {

        /**
         * Handles both alarm actions, keeping the five-minute repeating check alive and either
         * running a check or restarting the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG_CHECK, "StartAlarmReceiver - onReceive - Time - "+TimeUtils.getFormatTime());
            instance = context.getApplicationContext();// 闹钟可能在服务未运行的进程里触发
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4之后闹钟只响一次:按轮询间隔再设下一次
                AlarmControlUtils.setRepeatAlarmTime(context, System.currentTimeMillis()+5*60*1000,
                        ACTION_EXC, 5*60*1000);
            }
            String action = intent.getAction();
            LogUtils.d(TAG_CHECK, "StartAlarmReceiver - onReceive - " + action);
            // The check runs in the receiver's process without starting the service, so services
            // and fromTag keep whatever values they held before.
            if(action.equals(ACTION_EXC)){
                Log.d(TAG_CHECK,"In Action - "+action);
                LogUtils.d(TAG_DOWN_LENGTH, "StartAlarmReceiver - ACTION_EXC - " + ACTION_EXC);
                downloadHtmlFile();
            }
            if(action.equals(ACTION_RESTART)){
                Log.d(TAG_CHECK,"In Action - "+action);
                Log.d(TAG_CHECK, "I was restarted !");
                LogUtils.d(TAG_DOWN_LENGTH, "StartAlarmReceiver - ACTION_RESTART - " + ACTION_RESTART);
                // The one-shot alarm is cancelled before the service starts, and onStartCommand
                // then begins a fresh check.
                AlarmControlUtils.cancelAlarm(context,ACTION_RESTART);
                Intent intents = new Intent(context, ExcelHtmlPollService.class);
                context.startService(intents);
            }
        }
    }

    /**
     * 服务销毁
     **/

    @Override
    public void onDestroy() {
        Log.d(TAG, "ExcelHtmlPollService - onDestroy");
        System.out.println("Service:" + "onDestroy");
        // Cancels the requests in the current lists; with the lists built by downloadZip, those
        // are the most recently queued request of each type.
        if (mDownloadHtmlRequests != null) {
            // 停止所有下载
            for (DownloadRequest downloadRequest : mDownloadHtmlRequests) {
                downloadRequest.cancel();
            }
        }
        if (mDownloadTestRequests != null) {
            for (DownloadRequest downloadRequest : mDownloadTestRequests) {
                downloadRequest.cancel();
            }
        }
    }

    /** 跟Activity通信的接口 **/

    public class ExcelHtmlBinder extends Binder {
        /**
         * Gives a bound caller the running service instance.
         */
        public ExcelHtmlPollService getInstance() {
            return ExcelHtmlPollService.this;
        }

        /**
         * 下载文件
         **/

        public void showDialogAct(String result) {
            // Passes a version-check JSON reply from the caller through the same parsing and
            // download path as a network reply.
            parserDownList(result);
        }
    }
}
