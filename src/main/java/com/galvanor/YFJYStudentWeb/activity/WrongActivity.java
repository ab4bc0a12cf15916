/*
 * Hosts the student wrong-question web page in a WebView and exposes a JavaScript bridge named
 * AndroidService, through which the page asks for voice, camera or drawing-board input. Each
 * bridge call records the question id, callback name and caller type in shared fields. It then
 * checks runtime permissions, or explains them in a dialog and resumes in
 * onRequestPermissionsResult, and posts a message to the main-thread handler that starts the
 * matching activity. onActivityResult receives the captured file and uploads it with OkHttp to an
 * endpoint picked by jsAppType. The upload response is handed back to the page by calling the
 * stored JavaScript callback. onCreate must run getPostFix before getUrl, because the page address
 * is built from the postfix.
 */
package com.galvanor.YFJYStudentWeb.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.bean.InteractionUpFileBean;
import com.galvanor.YFJYStudentWeb.bean.UpFileBean;
import com.galvanor.YFJYStudentWeb.okhttp.dao.daoImpl.FileTransferImpl;
import com.galvanor.YFJYStudentWeb.util.LogUtils;
import com.galvanor.YFJYStudentWeb.util.PermissionUtils;
import com.galvanor.YFJYStudentWeb.util.SpUtils;
import com.galvanor.YFJYStudentWeb.util.ToolUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class WrongActivity extends Activity {

    private static final String TAG = "PreviewActivity---";
    private WebView wv;
    private WebView mWebView;
    private RelativeLayout mHtmlLayout;
    private ProgressBar mPbShow;
    /**
     * Request codes for permission requests; PER_RECORD_STORAGE is also the request code of the
     * voice-recording activity, so onActivityResult treats a result with code 4 as a finished
     * recording.
     */
    private static final int PER_RECORD_STORAGE = 4;
    private static final int PER_WRITE_CAMERA_STORAGE = 5;
    private static final int PER_CAMERA_STORAGE = 6;
    /**
     * Absolute path the camera writes its full-size photo to; it is saved in onSaveInstanceState
     * so it survives the activity being recreated while the camera is in front.
     */
    private String mFilePath;
    private String url_key;
    /**
     * jsQid, jsCallBack and jsAppType are overwritten by every bridge input call and read only
     * when an upload answer arrives, so only the most recent request is tracked.
     */
    private int jsQid = 0;
    private String jsCallBack = null;
    private String jsUrl = null;
    private String jsData = null;
    private String jsMethod = null;
    private String mPostFix = "";
    private ProgressBar mPbProgress;
    private TextView mTvAgain;
    private TextView mTvError;
    /**
     * 0代表互动平台调用，1代表应用中心调用
     */
    private int jsAppType = 0;
    private FrameLayout mContainerTv;
    /**
     * Static, so the value built in getUrl is shared with YFViewClient, which compares link hosts
     * against it.
     */
    private static String dynamicUrl;
    /**
     * Last network state seen by netWorks; starts null so the first disconnected check always
     * shows the error page.
     */
    private NetworkInfo.State mConnectedState;
    private String mAppName;
    private int mClassId;
    //同意权限说明后要继续的输入 1 语音 2 拍照 3 画板
    private int mPerType;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    //语音答题
                    try {
                        // Starts a recording activity in a separately installed package by
                        // explicit class name; if that package is missing, startActivityForResult
                        // throws and the toast tells the user to install the plugin.
                        Intent i_voice = new Intent("com.galvanor.exercise.activity.RECORDDIALOGACTIVITY");
                        i_voice.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.RecordDialogActivity");
                        startActivityForResult(i_voice, PER_RECORD_STORAGE);
                    } catch (Exception e) {
                        Toast.makeText(WrongActivity.this, "pad中还没有安装语音插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    //拍照上传
                    Intent i_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Builds the photo path from the external storage root plus DCIM/Camera; the
                    // (int) cast keeps only the low 32 bits of the millisecond clock, so the file
                    // name can be negative.
                    mFilePath = Environment.getExternalStorageDirectory().getPath();
                    String cameraDir = mFilePath + "/DCIM/Camera/";
                    mFilePath = cameraDir + (int) System.currentTimeMillis() + ".jpg";
                    LogUtils.d("awj==", "mFilePath---" + mFilePath);
                    // Registers the target path in MediaStore and passes the returned content Uri
                    // as EXTRA_OUTPUT, so the camera writes the full image to mFilePath and
                    // onActivityResult (code 8) can read it from there.
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.Images.Media.DATA, mFilePath);
                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    i_photo.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(i_photo, 8);
                    break;
                case 2:
                    //画板
                    try {
                        // Same pattern as voice, with request code 22; the drawing activity is
                        // expected to return the saved file path as the "url_key" extra.
                        Intent i_draw = new Intent("com.galvanor.exercise.activity.DRAWBOARDACTIVITY");
                        i_draw.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.DrawBoardActivity");
                        startActivityForResult(i_draw, 22);
                    } catch (Exception e) {
                        Toast.makeText(WrongActivity.this, "pad中还没有安装画板插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a non-null bundle means recreation, for example after the camera pushed this
        // activity out of memory; without this restore the later upload would lose its file path
        // and JS callback.
        if (savedInstanceState != null) {
            //拍照时界面被重建，恢复照片路径和js参数
            mFilePath = savedInstanceState.getString("mFilePath");
            jsAppType = savedInstanceState.getInt("jsAppType");
            jsQid = savedInstanceState.getInt("jsQid");
            jsCallBack = savedInstanceState.getString("jsCallBack");
        }
        setContentView(R.layout.activity_wrong);
        // getPostFix fills mPostFix, which getUrl appends to the page address, so this order
        // matters.
        getPostFix();
        getUrl();
        netWorks();
    }

    /**
     * 网络相关的
     */
    private void netWorks() {
        LogUtils.d(TAG, "judgeNetState");
        // Views are looked up here rather than in onCreate because the retry button re-inflates
        // activity_wrong and calls this method again, and the references must point at the new
        // views.
        wv = (WebView) findViewById(R.id.web_view);
        mContainerTv = (FrameLayout) findViewById(R.id.container_tv);
        mHtmlLayout = (RelativeLayout) findViewById(R.id.rl_wrong);
        mPbShow = (ProgressBar) findViewById(R.id.pb_yf_wrong);
        mPbShow.setVisibility(View.VISIBLE);
        //获取网络连接状态
        NetworkInfo.State s = ToolUtils.getNWConnectedState(getApplicationContext());
        //网络已连接
        if (s == NetworkInfo.State.CONNECTED) {
            loadWebView(dynamicUrl);
        } else if (mConnectedState != s) {
            initErrorView();
        }
        mConnectedState = s;
    }

    /**
     * 网络异常页面
     */
    protected void initErrorView() {
        setContentView(R.layout.activity_web_error);
        mTvError = (TextView) findViewById(R.id.tv_error_content);
        mTvAgain = (TextView) findViewById(R.id.tv_connect_again);
        mPbProgress = (ProgressBar) findViewById(R.id.pb_progress);
        // Clearing mConnectedState before retrying ensures that, if the network is still down,
        // netWorks sees a change again and shows the error page instead of leaving the empty
        // layout.
        mTvAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConnectedState = null;
                setContentView(R.layout.activity_wrong);
                netWorks();
            }
        });
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadWebView(String url) {
        LogUtils.d(TAG, "loadWebView - url = " + url);
        try {
            // Clears the cache before each load so the page is fetched again; the settings below
            // are reapplied every time this runs.
            if (wv != null) {
                wv.clearCache(true);//清除web数据缓存
            }
            wv.reload();
            wv.requestFocus();
            wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            wv.setWebChromeClient(new YFChromeClient());//设置间关键点是解决WEB的alert不弹出的问题
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("UTF-8");//设置字符编码
            // Registers the object from getHtmlObject under the name AndroidService, so page
            // scripts call AndroidService.voiceInput(...) and so on; the methods are reachable
            // only because each carries @JavascriptInterface.
            wv.addJavascriptInterface(getHtmlObject(), "AndroidService");//1-1调用过程：addJavascriptInterface()来建立之间的通道
            //允许JS自动打开窗口
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            //允许访问文件
            webSettings.setAllowFileAccess(true);
            //支持viewport
            webSettings.setUseWideViewPort(true);
            //自适应屏幕大小（根据屏幕大小缩放）
            webSettings.setLoadWithOverviewMode(true);
            wv.setWebViewClient(new YFViewClient());
            wv.loadUrl(url);
            LogUtils.d(TAG, "loadUrl---------" + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //1-2调用过程：getHtmlObject()来实现JS调用发来的方法，最后相当于我们在JS代码使用了下面的代码。
    @JavascriptInterface
    private Object getHtmlObject() {
        LogUtils.d(TAG, "getHtmlObject");
        //加@JavascriptInterface是可防止JavaScript获取不到Java接口
        return new Object() {
            // A single template message per bridge object; each send goes out as a Message.obtain
            // copy, because a Message already queued cannot be queued again.
            Message msg = handler.obtainMessage();

            @JavascriptInterface
            public void voiceInput(int appType, int question_id, String onVoiceInputCallback) {
                boolean isPermission = PermissionUtils.checkPermission(WrongActivity.this
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean isRecord = PermissionUtils.checkPermission(WrongActivity.this
                        , Manifest.permission.RECORD_AUDIO);
                // Caches the question id and callback first, so that the upload that follows the
                // recording can report back to this question.
                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onVoiceInputCallback;
                /////////////////////////////////////////////语音////////////////////////////////////
                LogUtils.d(TAG, "voiceInput");
                // Storage is checked before microphone, and only on API 23 and above, where
                // runtime permissions exist; type 1 tells onRequestPermissionsResult to resume
                // voice input after the grant.
                if ((PermissionUtils.getSDKVersionNumber() >= 23) && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE, getString(R.string.per_text_write), msg, 1);
                } else if ((PermissionUtils.getSDKVersionNumber() >= 23) && !isRecord) {
                    showPerDialog(new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE, getString(R.string.per_text_record), msg, 1);
                } else {
                    msg.what = 0;
                    handler.sendMessage(Message.obtain(msg));//3-1调用过程：handleMessage()
                }
            }
            @JavascriptInterface
            public void cameraInput(int appType, int question_id, String onCameraInputCallback) {
                //////////////////////////////////////////////拍照，上传////////////////////////////////////
                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onCameraInputCallback;
                boolean isPermission = PermissionUtils.checkPermission(WrongActivity.this
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean isCamera = PermissionUtils.checkPermission(WrongActivity.this
                        , Manifest.permission.CAMERA);
                LogUtils.d(TAG, "cameraInput isPermission 1=" + isPermission + "--isCameraPre =");
                // Same two-step check as voice, with storage first and then the camera; type 2
                // resumes the photo capture.
                if ((PermissionUtils.getSDKVersionNumber() >= 23) && !isPermission) {
                    LogUtils.d(TAG, "cameraInput isPermission 2=" + isPermission + "--isCameraPre =");
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE, getString(R.string.per_text_write), msg, 2);
                } else if ((PermissionUtils.getSDKVersionNumber() >= 23) && !isCamera) {
                    showPerDialog(new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE, getString(R.string.per_text_camera), msg, 2);
                } else {
                    msg.what = 1;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            @JavascriptInterface
            public void handInput(int appType, int question_id, String onHandInputCallback) {
                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onHandInputCallback;
                ////////////////////////////////////////////画板///////////////////////////////////////
                LogUtils.d(TAG, "handInput");
                boolean isPermission = PermissionUtils.checkPermission(WrongActivity.this
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // The drawing board needs only storage permission, so a single check leads either
                // to the dialog (type 3) or straight to message 2.
                if ((PermissionUtils.getSDKVersionNumber() >= 23) && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE, getString(R.string.per_text_write), msg, 3);
                } else {
                    msg.what = 2;
                    handler.sendMessage(Message.obtain(msg));

                }
            }

            @JavascriptInterface
            public void httpRequest(String url, String method, String data, String callback) {
                ///////////////////////////////////////////////网络交互////////////////////////////////////
                jsUrl = url;
                jsMethod = method;
                jsData = data;
                jsCallBack = callback;
                msg.what = 3;
                handler.handleMessage(msg);
            }

            @JavascriptInterface
            public void getUserToken() {//获取TOken
                // Bridge methods run off the main thread, while WebView calls must run on the UI
                // thread; this passes a token string to the page's getToken function.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wv.loadUrl("javascript:getToken('YOUR_USER_TOKEN')");
                    }
                });
            }
            @JavascriptInterface
            public void goHome() {
                LogUtils.d(TAG, "goHome");
                finish();
            }
        };
    }


    /**
     * @param notice
     * @param type 1 语音 2 拍照 3 画板
     */
    private void showPerDialog(final String[] perStr, final int requestCode, String notice, final Message message, final int type) {
        LogUtils.d(TAG, "- showPerDialog "+" type=-"+type +"- message -" + message);
        final AlertDialog.Builder builder = new AlertDialog
                .Builder(this)
                .setTitle(getString(R.string.per_title))
                .setMessage(notice)
                .setNegativeButton(getString(R.string.per_agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /*支持 SDK >= 23 的运行时权限配置(Android 6.0 权限适配)
                         * @param permissions：匹配某些权限的值
                         * @param requestCode: 请求码，用于接收回调
                         */
                        PermissionUtils.requestPermission(WrongActivity.this, perStr, requestCode);
                        //授权结果在onRequestPermissionsResult中继续对应的输入
                        mPerType = type;
                    }
                })
                .setCancelable(false)
                .setPositiveButton(getString(R.string.per_refuse), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        //js在自己的线程调用，对话框在主线程创建
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    //同意授权后继续对应的输入
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since each request here asks for a single
        // permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int type = mPerType;
            Message message = handler.obtainMessage();
            // Voice needs two permissions requested one after another. Example: storage is
            // granted, so this callback runs with type 1; audio is still missing, so it is
            // requested; the audio grant calls back here with mPerType still 1 and now sends
            // message 0.
            if (type == 1) {
                boolean isRecord = PermissionUtils.checkPermission(WrongActivity.this, Manifest.permission.RECORD_AUDIO);
                LogUtils.d(TAG, "- showPerDialog "+" isRecord=-"+isRecord);
                if (!isRecord) {//未获得权限
                    PermissionUtils.requestPermission(WrongActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE);
                } else {//具备所有权限
                    message.what = 0;
                    // handleMessage is called directly rather than posted, so the input activity
                    // starts synchronously on the main thread, where this callback runs.
                    handler.handleMessage(message);
                }
            } else if (type == 2) {//拍照上传
                boolean isCamera = PermissionUtils.checkPermission(WrongActivity.this, Manifest.permission.CAMERA);
                if (!isCamera) {//未获得权限
                    PermissionUtils.requestPermission(WrongActivity.this, new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE);
                } else {//具备所有权限
                    message.what = 1;
                    handler.handleMessage(message);
                }
            } else if (type == 3) {
                message.what = 2;
                handler.handleMessage(message);
            }
        }
    }


    /**
     * Flips the requested orientation relative to the current one; it is called on entering and
     * again on leaving a custom view, so the two calls undo each other.
     */
    private void fullScreen() {
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            //当前为竖屏， 下面代码将变横屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            //当前为横屏， 下面代码将变竖屏
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    protected void onDestroy() {
        // Detaches the WebView from its parent before destroy(), so the destroyed view is no
        // longer part of the view tree.
        mHtmlLayout.removeView(wv);
        wv.destroy();
        super.onDestroy();
    }

    private void getUrl() {
        //正式地址
        dynamicUrl = "http://www.school-portal.example:8080/student/wrongCenter.html" + mPostFix;
        // Reads the launched component's class name from the intent.
        mAppName = getIntent().getComponent().getClassName();
        LogUtils.d(TAG, "- getUrl " + "- dynamicUrl =  " + dynamicUrl);
        LogUtils.d(TAG, "- getUrl " + "- mAppName =  " + mAppName);
        loadWebView(dynamicUrl);
    }

    private void getPostFix() {//获取互动平台传回的Postfix
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("postfix") != null) {
                mPostFix = intent.getStringExtra("postfix");
                LogUtils.d(TAG, "mPostFix = =" + mPostFix);
            }
            // A missing classId extra yields -1, and that value is still written to preferences,
            // so the stored "classId" is always refreshed on launch.
            if (-1 != intent.getIntExtra("classId", -1)) {
                mClassId = intent.getIntExtra("classId", -1);
            } else {
                mClassId = -1;
            }
            LogUtils.d(TAG, "mPostFix = mClassId=" + mClassId);
            SpUtils.setInt(this,"classId", mClassId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result: some camera apps return a small thumbnail in the "data" extra, while
        // others return no extras because the full image went to EXTRA_OUTPUT; both cases are
        // handled.
        if ((requestCode == 8) && (resultCode == RESULT_OK)) {//拍照
            LogUtils.d(TAG, "onActivityResult---data1---" + String.valueOf(data));
            if (data != null && data.getExtras() != null) {//上传本地照片
                Bundle bundle = data.getExtras();
                LogUtils.d(TAG, "onActivityResult---bundle---" + bundle);
                if (bundle != null) {
                    // Saves the bitmap through ToolUtils.ImageDisplay and uses the returned path
                    // as the file to upload.
                    url_key = ToolUtils.ImageDisplay((Bitmap) bundle.get("data"), "/sdcard/bitName");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                    // jsAppType 0 uploads to the interaction endpoint with media type 0 (image),
                    // and 1 uploads to the application-centre image endpoint; no upload starts for
                    // other values.
                    if (jsAppType == 0) {//互动平台调用
                        upInteractionFile(0, url_key, "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    } else if (jsAppType == 1) {//应用中心调用
                        upLoadFile(url_key, "http://www.school-portal.example:8080/api/student/answer/uploadImage");
                    }
                }
            } else {//上传本地图片
                // Loads the photo written to mFilePath, saves it, then recycles the bitmap,
                // because only the saved path is needed for the upload.
                Bitmap bitmap = ToolUtils.getimage(mFilePath);
                url_key = ToolUtils.ImageDisplay(bitmap, "/sdcard/bitName");
                mPbShow.setVisibility(View.VISIBLE);
                LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                bitmap.recycle();
                if (jsAppType == 0) {//互动平台调用
                    upInteractionFile(0, url_key, "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                } else if (jsAppType == 1) {//应用中心调用
                    upLoadFile(url_key, "http://www.school-portal.example:8080/api/student/answer/uploadImage");
                }
                LogUtils.d(TAG, "onActivityResult---jsAppType---" + jsAppType);
            }
        } else if ((requestCode == 22) && (resultCode == RESULT_OK)) {//画板
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    url_key = bundle.getString("url_key");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---url_key---draw---" + url_key);
                    if (jsAppType == 0) {//互动平台调用
                        upInteractionFile(0, url_key, "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    } else if (jsAppType == 1) {//应用中心调用
                        upLoadFile(url_key, "http://www.school-portal.example:8080/api/student/answer/uploadImage");
                    }
                }
            }
        } else if ((requestCode == PER_RECORD_STORAGE) && (resultCode == RESULT_OK)) {//语音
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    url_key = bundle.getString("url_key");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---url_key---voice---" + url_key);
                    if (jsAppType == 0) {//互动平台调用
                        upInteractionFile(1, url_key, "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    } else if (jsAppType == 1) {//应用中心调用
                        upLoadFile(url_key, "http://www.school-portal.example:8080/api/student/answer/uploadVoice");
                    }
                }
            }
        }
    }

    /**
     * Builds a multipart request through FileTransferImpl and sends it on the shared OkHttp client
     * asynchronously; the callbacks run on an OkHttp thread, so all UI work is moved onto the main
     * thread.
     */
    private void upLoadFile(String path, String url) {
        Request request = new FileTransferImpl().newUpload(path, url);
        FileTransferImpl.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(WrongActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + String.valueOf(e));
                        mPbShow.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, before switching to the UI thread,
                // where only the parsed string is used.
                if (response.code() == 200) {
                    final String result = response.body().string();
                    LogUtils.d(TAG, "upLoadFile-----result-----" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upFileResult(result);
                        }
                    });
                } else {
                    // A non-200 reply closes the response and reuses onFailure, so a server error
                    // and a network error show the same toast and hide the spinner.
                    response.close();
                    onFailure(call, new IOException("code " + response.code()));
                }
            }
        });
    }


    private void upFileResult(String result) {
        LogUtils.d(TAG, "upFile-----result-----" + result);
        if (result == null) {
            ToolUtils.shortTimeToast(this, "数据异常");
        } else {
            // The reply is parsed as UpFileBean, and code 0 means success; any other code shows a
            // busy-network toast, and the page is not called back.
            UpFileBean bean = JSON.parseObject(result, UpFileBean.class);
            int code = bean.getCode();
            if (code == 0) {
                int id = bean.getId();
                String photoUrl = bean.getUrl();
                String dataJson = ToolUtils.getDataJson(id, photoUrl);
                // Calls the callback the page registered, with all arguments quoted as strings.
                // Example: jsCallBack "onCam" and jsQid 12 produce
                // javascript:onCam('12','0','<dataJson>'). The dataJson is built from the returned
                // id and URL.
                wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid + "','" + code + "','" + dataJson + "')");
                LogUtils.d(TAG, "返回给web的信息======" + "javascript:" + jsCallBack + "('" + jsQid + "','" + code + "','" + dataJson + "')");
                ToolUtils.shortTimeToast(this, "上传成功");
            } else {
                ToolUtils.shortTimeToast(this, "网络繁忙");
            }
            mPbShow.setVisibility(View.GONE);
        }
    }

    private class YFChromeClient extends WebChromeClient { //继承web交互方法
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LogUtils.d(TAG, "onProgressChanged===" + newProgress + "%");
            // Hides the loading spinner once the page is at least 95% loaded, without waiting for
            // 100.
            if (newProgress >= 95) {
                mPbShow.setVisibility(View.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            fullScreen();
            wv.setVisibility(View.GONE);
            mContainerTv.setVisibility(View.VISIBLE);
            mContainerTv.addView(view);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            fullScreen();
            wv.setVisibility(View.VISIBLE);
            mContainerTv.setVisibility(View.GONE);
            mContainerTv.removeAllViews();
            super.onHideCustomView();
        }
    }

    private class YFViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d(TAG, "shouldOverrideUrlLoading");
            boolean result;
            if (url.startsWith("scheme:") || url.endsWith("scheme:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                result = true;
            } else {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    //只在本站的页面开放AndroidService，其它网站交给系统打开
                    result = !Uri.parse(dynamicUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost());
                    if (result) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } else {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            LogUtils.d(TAG, "加载方法onReceivedHttpError---" + errorResponse + "--code--" + errorResponse.getEncoding());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LogUtils.d(TAG, "加载方法onReceivedError======Above Android5.0======");
            // On API 23 and above this overload fires for every failed resource, so only
            // main-frame failures replace the screen with the error page; a failed image or script
            // does not.
            if (request.isForMainFrame()) {
                initErrorView();
            }
            super.onReceivedError(view, request, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "加载方法onReceivedError======Under Android5.0======");
            // Older platforms call this deprecated overload only for page-level failures, so it
            // shows the error page without a frame check.
            initErrorView();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back closes the activity on its first press instead of stepping back through WebView
        // history; auto-repeat events are passed to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    /////暂停WEBview在后台声音
    @Override
    protected void onResume() {
        super.onResume();
        wv.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wv.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mFilePath", mFilePath);
        outState.putInt("jsAppType", jsAppType);
        outState.putInt("jsQid", jsQid);
        outState.putString("jsCallBack", jsCallBack);
    }


    /**
     * 互动平台文件上传
     *
     * @param path
     * @param url
     */
    private void upInteractionFile(int type, String path, String url) {

        // Same asynchronous flow as upLoadFile, but the request is built by interactionUpload with
        // a media type (0 image, 1 voice) and the result goes to upInteractionResult.
        Request request = new FileTransferImpl().interactionUpload(type, path, url);
        FileTransferImpl.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(WrongActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + String.valueOf(e));
                        mPbShow.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    final String result = response.body().string();
                    LogUtils.d(TAG, "upInteractionFile-----result-----" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upInteractionResult(result);
                        }
                    });
                } else {
                    response.close();
                    onFailure(call, new IOException("code " + response.code()));
                }
            }
        });
    }

    private void upInteractionResult(String result) {
        LogUtils.d(TAG, "upInteractionResult-----result-----" + result);
        if (result == null) {
            ToolUtils.shortTimeToast(this, "数据异常");
        } else {
            LogUtils.d(TAG, "upInteractionResult==================");
            // Parsed as InteractionUpFileBean, whose id comes from getMediaId; the page callback
            // is built exactly as in upFileResult.
            InteractionUpFileBean bean = JSON.parseObject(result, InteractionUpFileBean.class);
            int code = bean.getCode();
            if (code == 0) {
                int id = bean.getMediaId();
                String photoUrl = bean.getUrl();
                String dataJson = ToolUtils.getDataJson(id, photoUrl);
                wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid + "','" + code + "','" + dataJson + "')");
                LogUtils.d(TAG, "返回给web的信息======" + "javascript:" + jsCallBack + "('" + jsQid + "','" + code + "','" + dataJson + "')");
                ToolUtils.shortTimeToast(this, "上传成功");
            } else {
                ToolUtils.shortTimeToast(this, "网络繁忙");
            }
            // The spinner is hidden whether or not the upload succeeded; it is left visible only
            // on a null result.
            mPbShow.setVisibility(View.GONE);
        }
    }
}
