/*
 * Hosts a web page in a WebView and acts as its native bridge for answering questions by voice,
 * photo or hand drawing, then uploads the result and reports it back to the page. The page calls
 * methods on the object registered as "AndroidService". These record the app type, question id and
 * JavaScript callback name in shared fields, ask for runtime permissions where needed, and post a
 * message to the handler, which starts the camera or an external drawing or recording activity.
 * onActivityResult picks the upload endpoint from jsAppType, and OkHttp sends the file
 * asynchronously. The result handlers then run on the UI thread and invoke the stored callback
 * through javascript: URLs. Each bridge call overwrites those fields, so only the latest request's
 * callback is answered, and the fields survive recreation through onSaveInstanceState.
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
import android.util.Log;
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
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.bean.InteractionUpFileBean;
import com.galvanor.YFJYStudentWeb.bean.UpFileBean;
import com.galvanor.YFJYStudentWeb.dialog.RecorderDialog;
import com.galvanor.YFJYStudentWeb.okhttp.dao.daoImpl.FileTransferImpl;
import com.galvanor.YFJYStudentWeb.util.LogUtils;
import com.galvanor.YFJYStudentWeb.util.PermissionUtils;
import com.galvanor.YFJYStudentWeb.util.SpUtils;
import com.galvanor.YFJYStudentWeb.util.ToolUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ChangeEnglishActivity extends Activity {
    private static final String TAG = "changeENG---";
    /**
     * Message codes for the handler: 1 starts the camera and 2 the drawing board, while the
     * recorder uses the literal code 0.
     */
    private static final int PHOTO_INPUT_STATE = 1;
    private static final int DRAW_INPUT_STATE = 2;
    /**
     * Request codes passed to PermissionUtils.requestPermission. onRequestPermissionsResult
     * decides what to continue from mPerType, not from these codes, so they only label the
     * requests.
     */
    private static final int PER_RECORD_STORAGE = 4;
    private static final int PER_WRITE_CAMERA_STORAGE = 5;
    private static final int PER_CAMERA_STORAGE = 6;
    private static ChangeEnglishActivity instance = null;
    private WebView wv;
    private FrameLayout mContainerTv;
    private TextView mTvAgain;
    private ProgressBar mPbProgress;
    private RelativeLayout mHtmlLayout;
    private TextView mTvError;
    private WebView mWebView;
    /**
     * Last network state seen by netWorks. A repeated non-connected state does not rebuild the
     * error view, and a null value forces it to be shown.
     */
    private NetworkInfo.State mConnectedState;
    /**
     * Page address built in getUrl; shouldOverrideUrlLoading compares link hosts against it. Being
     * static, it is shared by every instance of this activity.
     */
    private static String dynamicUrl = null;
    /**
     * Appended verbatim to the page address; it stays empty when the launching intent has no
     * "postfix" extra.
     */
    private String mPostFix = "";
    private ProgressBar mPbShow;
    private String mAppName;
    private int mClassId;
    private RecorderDialog recorderDialog;//声音对话框
    /**
     * File path or key to upload. Photos get it from ToolUtils.ImageDisplay, and the drawing and
     * recording activities return it in the "url_key" extra.
     */
    private String url_key;
    /**
     * Full path the camera app writes the photo to. It is saved across recreation because
     * onActivityResult reads it when the camera returns no extras.
     */
    private String mFilePath;
    /**
     * Question id, callback name and app type from the latest bridge call. The upload handlers
     * echo jsQid and call jsCallBack, and jsAppType picks the endpoint: 0 is the interaction media
     * upload, 1 the answer upload, and other values upload nothing.
     */
    private int jsQid = 0;
    private String jsCallBack = null;
    private int jsAppType = 0;
    //同意权限说明后要继续的输入 1 语音 2 拍照 3 画板
    private int mPerType;

    /**
     * Restores the pending request before building the page. getPostFix must run before getUrl
     * because the address appends mPostFix, and netWorks binds the views and loads the page when
     * the network is connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            //拍照时界面被重建，恢复照片路径和js参数
            mFilePath = savedInstanceState.getString("mFilePath");
            jsAppType = savedInstanceState.getInt("jsAppType");
            jsQid = savedInstanceState.getInt("jsQid");
            jsCallBack = savedInstanceState.getString("jsCallBack");
        }
        setContentView(R.layout.activity_self_learning);
        getPostFix();
        getUrl();
        netWorks();
    }

    /**
     * Binds the page views, shows the loading bar, then loads dynamicUrl or shows the error
     * screen. Example: on a first launch while offline, mConnectedState is null and the state is
     * DISCONNECTED, so they differ and the error view appears; that state is then remembered.
     */
    private void netWorks() {
        LogUtils.d(TAG, "judgeNetState");
        wv = (WebView) findViewById(R.id.web_view);
        mHtmlLayout = (RelativeLayout) findViewById(R.id.html_layout);
        mContainerTv = (FrameLayout) findViewById(R.id.container_tv);
        mPbShow = (ProgressBar) findViewById(R.id.pb_yf_self);
        mPbShow.setVisibility(View.VISIBLE);
        NetworkInfo.State connectedState = ToolUtils.getNWConnectedState(getApplicationContext());
        if (connectedState == NetworkInfo.State.CONNECTED) {
            loadWebView(dynamicUrl);
        } else if (mConnectedState != connectedState) {
            initErrorView();
        }
        mConnectedState = connectedState;
    }
    /**
     * Detaches the WebView from its parent layout before destroying it.
     */
    @Override
    protected void onDestroy() {
        mHtmlLayout.removeView(wv);
        wv.destroy();
        super.onDestroy();
    }

    /**
     * Replaces the whole content view with the error layout. The retry button clears
     * mConnectedState so that, if the device is still offline, netWorks shows this screen again
     * instead of skipping it.
     */
    protected void initErrorView() {
        setContentView(R.layout.activity_web_error);
        mTvError = (TextView) findViewById(R.id.tv_error_content);
        mTvAgain = (TextView) findViewById(R.id.tv_connect_again);
        mPbProgress = (ProgressBar) findViewById(R.id.pb_progress);
        mTvAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectedState = null;
                initView();
            }
        });
    }
    /**
     * Restores the page layout and reruns the connection check, and netWorks looks the views up
     * again in this new layout.
     */
    protected void initView() {
        LogUtils.d(TAG, "initView");
        setContentView(R.layout.activity_self_learning);

        netWorks();
    }

    /**
     * Turns on JavaScript, registers the bridge, allows file access and wide-viewport layout, and
     * installs the chrome and view clients before loading the address. Any exception is printed
     * and not rethrown.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadWebView(String url) {
        LogUtils.d(TAG, "loadWebView - url = " + url);
        try {
            wv.clearCache(true);
            wv.reload();
            wv.requestFocus();
            wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            wv.setWebChromeClient(new YFChromeClient());
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("UTF-8");
            // Exposes the getHtmlObject result to page scripts as window.AndroidService; only its
            // methods marked @JavascriptInterface are callable from the page.
            wv.addJavascriptInterface(getHtmlObject(), "AndroidService");
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            wv.setWebViewClient(new YFViewClient());
            wv.loadUrl(url);
            LogUtils.d(TAG, "loadUrl---------" + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the bridge object. Its methods run on the WebView's JavaScript thread, not the UI
     * thread, so work that touches views goes through the handler or runOnUiThread.
     */
    @JavascriptInterface
    private Object getHtmlObject() {
        LogUtils.d(TAG, "getHtmlObject");
        return new Object() {
            // One message template shared by the bridge methods. Each send copies it with
            // Message.obtain(msg), because a single Message instance cannot be queued again while
            // it is still pending.
            Message msg = handler.obtainMessage();
            // On Android 6.0 (API 23) and later, checks storage and then microphone permission.
            // The first missing one gets an explanation dialog of type 1; when both are held, the
            // handler gets code 0 and launches the external recorder.
            @JavascriptInterface
            public void voiceInput(int appType,int question_id, final String onVoiceInputCallback) {

                boolean isPermission = PermissionUtils.checkPermission(ChangeEnglishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean isRecord = PermissionUtils.checkPermission(ChangeEnglishActivity.this, Manifest.permission.RECORD_AUDIO);
                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onVoiceInputCallback;
                LogUtils.d(TAG, "voiceInput");
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PER_WRITE_CAMERA_STORAGE, getString(R.string.per_text_write),msg,1);
                }
                else if (PermissionUtils.getSDKVersionNumber() >= 23 && !isRecord){
                    showPerDialog(new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE,getString(R.string.per_text_record),msg,1);
                }
                else {
                    msg.what = 0;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            // Same pattern as voiceInput, checking storage and then camera with dialog type 2;
            // when both are held, PHOTO_INPUT_STATE opens the camera.
            @JavascriptInterface
            public void cameraInput(int appType,int question_id, final String onCameraInputCallback) {
                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onCameraInputCallback;
                boolean isPermission = PermissionUtils.checkPermission(ChangeEnglishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean isCamera = PermissionUtils.checkPermission(ChangeEnglishActivity.this, Manifest.permission.CAMERA);
                LogUtils.d(TAG, "cameraInput isPermission 1="+isPermission+"--isCameraPre =");
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    LogUtils.d(TAG, "cameraInput isPermission 2="+isPermission+"--isCameraPre =");
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PER_WRITE_CAMERA_STORAGE, getString(R.string.per_text_write), msg,2);
                }
                else if (PermissionUtils.getSDKVersionNumber() >= 23 && !isCamera){
                    showPerDialog(new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE,getString(R.string.per_text_camera),msg,2);
                }
                else {
                    msg.what = PHOTO_INPUT_STATE;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            // Drawing needs only storage permission, with dialog type 3; when it is held,
            // DRAW_INPUT_STATE opens the drawing board.
            @JavascriptInterface
            public void handInput(int appType,int question_id, final String onHandInputCallback) {
                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onHandInputCallback;
                LogUtils.d(TAG, "handInput");
                boolean isPermission = PermissionUtils.checkPermission(ChangeEnglishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PER_WRITE_CAMERA_STORAGE, getString(R.string.per_text_write), msg,3);
                }
                else {
                    msg.what = DRAW_INPUT_STATE;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            // Asks AndPermission for microphone and storage together, without the explanation
            // dialog. When both are granted, a RecorderDialog for srcName records and hands its
            // result to the page callback; when they are denied, a toast asks the user to enable
            // them in settings.
            @JavascriptInterface
            public void voiceSdk(final int appType, final String srcName, final String onVoiceCallBack){

                AndPermission.with(ChangeEnglishActivity.this)
                        .permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                recorderDialog = new RecorderDialog(ChangeEnglishActivity.this, srcName, new RecorderDialog.OnRecordListener(){

                                    @Override
                                    public void onStopRecord(String result, String path) {
                                        // Escapes single quotes so the result fits inside the
                                        // single-quoted JavaScript argument; for example, it's
                                        // becomes it\'s and the call is cb('it\'s').
                                        String replaceStr = result.replace("'", "\\'");

                                        if (wv!=null){
                                            wv.loadUrl("javascript:"+onVoiceCallBack+"('"+replaceStr+"')");
                                        }
                                        if (recorderDialog.isShowing()) {
                                            recorderDialog.dismiss();
                                        }
                                    }
                                });
                                recorderDialog.show();
                            }
                        }).onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Toast.makeText(ChangeEnglishActivity.this,"权限被拒绝,请前往设置界面手动开启",Toast.LENGTH_SHORT).show();
                    }
                }).start();
            }

            // Stores the request parameters in fields and passes code 3 straight to handleMessage
            // on the JavaScript thread instead of queuing it.
            @JavascriptInterface
            public void httpRequest(String url, String method, String data, String callback){
                jsUrl = url;
                jsMethod = method;
                jsData = data;
                jsCallBack = callback;
                msg.what = 3;
                handler.handleMessage(msg);
            }

            // Answers by calling the page's global getToken function with a fixed token string;
            // loadUrl must run on the UI thread, hence runOnUiThread.
            @JavascriptInterface
            public void getUserToken(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wv.loadUrl("javascript:getToken('YOUR_USER_TOKEN')");
                    }
                });
            }

            // Lets the page close this activity.
            @JavascriptInterface
            public void goHome(){
                LogUtils.d(TAG, "goHome");
                ChangeEnglishActivity.this.finish();
            }
        };
    }

    /**
     * Created on the UI thread, so queued messages are handled there and may start activities.
     * Each case's result returns to onActivityResult under request code 8 (photo), 22 (drawing) or
     * 4 (voice).
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PHOTO_INPUT_STATE:
                    {
                        Intent i_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        //获取内存卡路径
                        mFilePath = Environment.getExternalStorageDirectory().getPath();
                        // The photo goes to DCIM/Camera under external storage, named after the
                        // current millisecond time cast to int, e.g.
                        // .../DCIM/Camera/1234567890.jpg.
                        String cameraDir = mFilePath + "/DCIM/Camera/";
                        mFilePath = cameraDir + (int) System.currentTimeMillis() + ".jpg";
                        LogUtils.d("awj==", "mFilePath---" + mFilePath);

                        // Inserts a MediaStore row for that path, and the camera writes into it
                        // through the content URI passed as EXTRA_OUTPUT.
                        ContentValues contentValues = new ContentValues(1);
                        contentValues.put(MediaStore.Images.Media.DATA, mFilePath);
                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                        i_photo.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(i_photo, 8);
                    }
                    break;
                case DRAW_INPUT_STATE:
                    try {
                        // Launches the drawing board from the separate com.galvanor.exercise app.
                        // If that app is missing, startActivityForResult throws and a toast tells
                        // the user to install the plugin.
                        Intent i_draw = new Intent("com.galvanor.exercise.activity.DRAWBOARDACTIVITY");
                        i_draw.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.DrawBoardActivity");
                        startActivityForResult(i_draw, 22);
                    }catch (Exception e){
                        Toast.makeText(ChangeEnglishActivity.this, "pad中还没有安装画板插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 0:
                    try{
                        // Same as the drawing case, but for the external recorder, whose result
                        // comes back under request code 4.
                        Intent i_voice = new Intent("com.galvanor.exercise.activity.RECORDDIALOGACTIVITY");
                        i_voice.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.RecordDialogActivity");
                        startActivityForResult(i_voice,4);
                    }catch (Exception e){
                        Toast.makeText(ChangeEnglishActivity.this, "pad中还没有安装语音插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Explains why a permission is needed before asking for it. The negative button, labelled
     * agree, requests the permissions under requestCode and records type in mPerType. The positive
     * button, labelled refuse, finishes the activity, and the dialog cannot be cancelled, so one
     * button must be chosen. The message argument is only logged.
     */
    private void showPerDialog( final String[] perStr, final int requestCode, String msg, final Message message, final int type) {
        LogUtils.d(TAG, "- showPerDialog  type=-"+type+"- message -"+message);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.per_title)).setMessage(msg).setNegativeButton(getString(R.string.per_agree), new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which)
            {
                PermissionUtils.requestPermission(ChangeEnglishActivity.this, perStr, requestCode);
                //授权结果在onRequestPermissionsResult中继续对应的输入
                mPerType = type;
            }

        }).setCancelable(false).setPositiveButton(getString(R.string.per_refuse), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                ChangeEnglishActivity.this.finish();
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
        // Only the first grant result is checked, and the follow-up comes from mPerType. Voice and
        // photo need a second permission, so granting storage may start another request that
        // returns here with the same mPerType. Once both are held, the matching handler case runs
        // directly, since this callback is already on the UI thread.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int type = mPerType;
            Message message = handler.obtainMessage();
            if (type == 1){
                boolean isRecord = PermissionUtils.checkPermission(ChangeEnglishActivity.this, Manifest.permission.RECORD_AUDIO);
                LogUtils.d(TAG, "- showPerDialog  isRecord=-"+isRecord);
                if (!isRecord){
                    PermissionUtils.requestPermission(ChangeEnglishActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE);
                }
                else {
                    message.what = 0;
                    handler.handleMessage(message);
                }
            }
            else if (type == 2){
                boolean isCamera = PermissionUtils.checkPermission(ChangeEnglishActivity.this, Manifest.permission.CAMERA);
                if (!isCamera){
                    PermissionUtils.requestPermission(ChangeEnglishActivity.this, new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE);
                }
                else {
                    message.what = PHOTO_INPUT_STATE;
                    handler.handleMessage(message);
                }
            }
            else if (type == 3){
                message.what = DRAW_INPUT_STATE;
                handler.handleMessage(message);
            }
        }
    }

    /**
     * Hides the loading bar from 90% progress onward. For full-screen video it moves the custom
     * view into mContainerTv and hides the WebView until the view is dismissed.
     */
    private class YFChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            LogUtils.d(TAG, "onProgressChanged===" + progress + "%");
            if (progress >= 90) {
                mPbShow.setVisibility(View.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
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

    /**
     * Flips the requested orientation on each call, so entering and leaving full screen from
     * portrait goes to landscape and back to portrait.
     */
    private void fullScreen() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Decides where links open and replaces the page with the error screen when a main-frame load
     * fails.
     */
    private class YFViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean flag = false;
            LogUtils.d(TAG, "shouldOverrideUrlLoading");
            Log.e("awj", "YFViewClient url==" + url);
            // Reaching the login page closes the activity, but the URL is still classified below.
            if (url.equals("http://www.learning-portal.example:8080/student/login.html")) {
                finish();
            }
            if (url.startsWith("scheme:") || url.endsWith("scheme:")) {
                Intent turntoWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(turntoWeb);
                flag = true;
            } else {
                flag = !(url.startsWith("http:") || url.startsWith("https:"));
                //只在本站的页面开放AndroidService，其它网站交给系统打开
                if (!flag && !Uri.parse(dynamicUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    flag = true;
                }
            }
            return flag;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            LogUtils.d(TAG, "加载方法onReceivedHttpError---" + errorResponse+"--code--"+errorResponse.getEncoding());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LogUtils.d(TAG, "加载方法onReceivedError======Above Android5.0======");
            // Only main-frame failures bring up the error screen; a failed image or script leaves
            // the page as it is.
            if (request.isForMainFrame()) {
                initErrorView();
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "加载方法onReceivedError======Under Android5.0======");
            initErrorView();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Builds the address from the fixed base plus mPostFix; for example, postfix ?id=5 gives
     * .../wordF/index.html?id=5. It also records the launching component's class name and loads
     * the page.
     */
    private void getUrl() {
        dynamicUrl = "http://www.learning-portal.example:8080/student/wordF/index.html" + mPostFix;
        mAppName = getIntent().getComponent().getClassName();
        LogUtils.d(TAG, "- getUrl - dynamicUrl =  " + dynamicUrl);
        LogUtils.d(TAG, "- getUrl - mAppName =  " + mAppName);
        loadWebView(dynamicUrl);
    }

    /**
     * Reads the optional postfix and classId extras. classId defaults to -1 when absent and is
     * stored in SpUtils under "classId" whenever an intent is present.
     */
    private void getPostFix() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("postfix") != null) {
                mPostFix = intent.getStringExtra("postfix");
                LogUtils.d(TAG, "mPostFix = =" + mPostFix);
            }
            if (-1 != intent.getIntExtra("classId", -1)) {
                mClassId = intent.getIntExtra("classId", -1);
            } else {
                mClassId = -1;
            }
            LogUtils.d(TAG, "mPostFix = mClassId=" + mClassId);
            SpUtils.setInt(ChangeEnglishActivity.this, "classId", mClassId);
        }
    }

    /**
     * Turns each returned input into an upload. When jsAppType is 0, files go to the interaction
     * media endpoint with media type 0 for images and 1 for voice. When it is 1, they go to the
     * answer endpoint for images or voice. Other values upload nothing, and results other than
     * RESULT_OK are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 8 && resultCode == RESULT_OK){
            LogUtils.d(TAG, "onActivityResult---data1---" + data);
            // If the camera returns extras, the bitmap in the "data" extra is used instead of the
            // file at mFilePath.
            if (data != null && data.getExtras() != null) {
                Bundle bundle = data.getExtras();
                LogUtils.d(TAG, "onActivityResult---bundle---" + bundle);
                if(bundle != null){
                    url_key = ToolUtils.ImageDisplay((Bitmap) bundle.get("data"), "/sdcard/bitName");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                    if(jsAppType == 0) {
                        upInteractionFile(0,url_key, "http://www.learning-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    }
                    else if(jsAppType == 1){
                        upLoadFile(url_key, "http://www.learning-portal.example:8080/api/student/answer/uploadImage");
                    }
                }
            }
            else {
                // Without extras, the photo is read back from mFilePath, which onCreate restores
                // if the activity was recreated. The bitmap is recycled once ImageDisplay has
                // produced url_key.
                Bitmap bitmap = ToolUtils.getimage(mFilePath);
                url_key = ToolUtils.ImageDisplay(bitmap, "/sdcard/bitName");
                mPbShow.setVisibility(View.VISIBLE);
                LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                bitmap.recycle();
                if(jsAppType == 0) {
                    upInteractionFile(0, url_key, "http://www.learning-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                }
                else if(jsAppType == 1){
                    upLoadFile(url_key, "http://www.learning-portal.example:8080/api/student/answer/uploadImage");
                }
                LogUtils.d(TAG, "onActivityResult---jsAppType---" + jsAppType);
            }
        }
        else if (requestCode == 22 && resultCode == RESULT_OK){
            if (data != null) {
                Bundle bundle = data.getExtras();
                if(bundle != null){
                    url_key = bundle.getString("url_key");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---url_key---draw---" + url_key);
                    if(jsAppType == 0) {
                        upInteractionFile(0, url_key, "http://www.learning-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    }
                    else if(jsAppType == 1) {
                        upLoadFile(url_key, "http://www.learning-portal.example:8080/api/student/answer/uploadImage");
                    }
                }
            }
        }
        else if (requestCode == 4 && resultCode == RESULT_OK){
            if (data != null) {
                Bundle bundle = data.getExtras();
                if(bundle != null){
                    url_key = bundle.getString("url_key");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---url_key---voice---" + url_key);
                    if(jsAppType == 0) {
                        upInteractionFile(1,url_key, "http://www.learning-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    }
                    else if(jsAppType == 1) {
                        upLoadFile(url_key, "http://www.learning-portal.example:8080/api/student/answer/uploadVoice");
                    }
                }
            }
        }
    }

    /**
     * Filled by the httpRequest bridge method.
     */
    private String jsUrl = null;
    private String jsData = null;
    private String jsMethod = null;
    /**
     * The first back press, not an auto-repeat, closes the activity instead of moving back through
     * the WebView history. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Forwards the activity lifecycle to the WebView so it pauses and resumes along with the
     * activity.
     */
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

    /**
     * Saves what onActivityResult and the result handlers need if the system destroys the activity
     * while the camera is open; onCreate reads the same keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mFilePath", mFilePath);
        outState.putInt("jsAppType", jsAppType);
        outState.putInt("jsQid", jsQid);
        outState.putString("jsCallBack", jsCallBack);
    }

    /**
     * Builds the request with FileTransferImpl and sends it asynchronously on OkHttp's threads, so
     * each callback moves to the UI thread before touching views. A status other than 200 closes
     * the response and counts as a failure; for example, a 500 becomes IOException("code 500") and
     * shows the failure toast.
     */
    private void upLoadFile(final String path, final String url) {
        Request request = new FileTransferImpl().newUpload(path, url);
        FileTransferImpl.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException ioException) {
                ChangeEnglishActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(ChangeEnglishActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + ioException);
                        mPbShow.setVisibility(View.GONE);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.code() == 200){
                    final String result = response.body().string();
                    LogUtils.d(TAG, "upLoadFile-----result-----" + result);
                    ChangeEnglishActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upFileResult(result);
                        }
                    });
                } else {
                    response.close();
                    onFailure(call, new IOException("code " + response.code()));
                }
            }
        });
    }
    /**
     * Parses the server JSON into UpFileBean; code 0 means success. It then calls the page with
     * the file id and URL packed by ToolUtils.getDataJson; for example, jsCallBack onCam and jsQid
     * 12 give javascript:onCam('12','0','...'). Any other code shows a busy toast, and the loading
     * bar is hidden in both cases.
     */
    private void upFileResult(String result){
        LogUtils.d(TAG, "upFile-----result-----" + result);
        if (result == null){
            ToolUtils.shortTimeToast(this, "数据异常");
        }
        else {
            UpFileBean bean = JSON.parseObject(result, UpFileBean.class);
            int code = bean.getCode();

            if(code == 0){
                int id = bean.getId();
                String photoUrl = bean.getUrl();

                String dataJson = ToolUtils.getDataJson(id,photoUrl);
                wv.loadUrl("javascript:"+jsCallBack+"('" +jsQid+"','"+code+"','"+dataJson+"')");
                LogUtils.d(TAG, "返回给web的信息======"+"javascript:"+jsCallBack+"('" +jsQid+"','"+code+"','"+dataJson+"')");
                ToolUtils.shortTimeToast(this, "上传成功");

            }
            else {
                ToolUtils.shortTimeToast(this, "网络繁忙");
            }

            mPbShow.setVisibility(View.GONE);
        }

    }

    /**
     * Same flow as upLoadFile, but the request carries the media type (0 image, 1 voice) and the
     * result goes to upInteractionResult.
     */
    private void upInteractionFile(int type,final String path, final String url) {
        Request request = new FileTransferImpl().interactionUpload(type, path, url);
        FileTransferImpl.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException ioException) {
                ChangeEnglishActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(ChangeEnglishActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + ioException);
                        mPbShow.setVisibility(View.GONE);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.code() == 200){
                    final String result = response.body().string();
                    LogUtils.d(TAG, "upInteractionFile-----result-----" + result);
                    ChangeEnglishActivity.this.runOnUiThread(new Runnable() {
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
    /**
     * Mirrors upFileResult using InteractionUpFileBean, where the media id takes the place of the
     * file id in the callback data.
     */
    private void upInteractionResult(String result){
        LogUtils.d(TAG, "upInteractionResult-----result-----" + result);
        if (result == null){
            ToolUtils.shortTimeToast(this, "数据异常");
        }
        else {
            LogUtils.d(TAG, "upInteractionResult==================");
            InteractionUpFileBean bean = JSON.parseObject(result, InteractionUpFileBean.class);
            int code = bean.getCode();

            if(code == 0){
                int id = bean.getMediaId();
                String photoUrl = bean.getUrl();

                String dataJson = ToolUtils.getDataJson(id,photoUrl);
                wv.loadUrl("javascript:"+jsCallBack+"('" +jsQid+"','"+code+"','"+dataJson+"')");
                LogUtils.d(TAG, "返回给web的信息======"+"javascript:"+jsCallBack+"('" +jsQid+"','"+code+"','"+dataJson+"')");
                ToolUtils.shortTimeToast(this, "上传成功");

            }
            else {
                ToolUtils.shortTimeToast(this, "网络繁忙");
            }

            mPbShow.setVisibility(View.GONE);
        }

    }
}
