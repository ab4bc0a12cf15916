/*
 * Shows a web page whose address is a fixed base plus an intent-supplied postfix, and gives that
 * page a JavaScript bridge named AndroidService for voice, camera and handwriting input. Each
 * bridge call records the question id, app type and callback name, and checks permissions, showing
 * an explanation dialog first on API 23 and above. It then posts to the main-thread handler, which
 * starts the capture activity. onActivityResult uploads the returned file to one of two endpoints
 * chosen by jsAppType, and on response code 0 calls the stored page callback. Network loss or
 * main-frame load errors swap in a retry layout.
 */
package com.galvanor.YFJYStudentWeb.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ProgressBar;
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

public class PreviewActivity extends Activity {

    private static final String TAG = "PreviewActivity---";
    /**
     * Static, so it is shared by every instance; getUrl sets it, and loadWebView and the host
     * check in YFViewClient read it.
     */
    private static String dynamicUrl = null;
    private WebView wv;
    private ProgressBar mPbShow;
    /**
     * Starts empty so that, without a postfix extra, the page address is the bare base address.
     */
    private String mPostFix = "";
    private String mAppName;
    //JS调相机 上传图片
    private static final int PER_CAMERA_STORAGE = 6;
    //调录音 上传录音
    private static final int PER_RECORD_STORAGE = 4;
    //存储权限
    private static final int PER_WRITE_CAMERA_STORAGE = 5;
    /**
     * Path the camera is told to write to. Set in handler case 1, read by the camera fallback in
     * onActivityResult, and kept across recreation by onSaveInstanceState.
     */
    private String mFilePath;
    private int mClassId;
    /**
     * jsQid and jsCallBack hold the state of the most recent bridge call. Any later bridge call
     * overwrites them, so only one pending input can be reported back to the page at a time.
     */
    private int jsQid = 0;
    private String jsCallBack = null;
    private String jsUrl = null;
    private String jsData = null;
    private String jsMethod = null;
    private String url_key;
    /**
     * Chooses the upload endpoint in onActivityResult: 0 uses upInteractionFile and 1 uses
     * upLoadFile. Any other value uploads nothing.
     */
    private int jsAppType = 0;
    private TextView mTvAgain;
    private ProgressBar mPbProgress;
    /**
     * Last network state seen by netWorks. It lets netWorks show the error layout only when the
     * state changes. The retry button resets it to null so the next offline check counts as a
     * change.
     */
    private NetworkInfo.State mConnectedState;
    private WebView mWebView;
    private TextView mTvError;
    //同意权限说明后要继续的输入 1 语音 2 拍照 3 画板
    private int mPerType;

    /**
     * Created with the no-argument constructor on the main thread, so handleMessage runs there.
     * what 0 starts the voice plugin, 1 starts the system camera and 2 starts the drawing plugin.
     * Every other value falls to default.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    //pad语音插件
                    try {
                        // Uses an explicit component in another app. startActivityForResult throws
                        // if that app is missing, and the catch turns this into a toast. Request
                        // code PER_RECORD_STORAGE sends the result to the voice branch of
                        // onActivityResult.
                        Intent i_voice = new Intent(
                                "com.galvanor.exercise.activity.RECORDDIALOGACTIVITY");
                        i_voice.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.RecordDialogActivity");
                        startActivityForResult(i_voice, PER_RECORD_STORAGE);
                    } catch (Exception e) {
                        Toast.makeText(PreviewActivity.this, "pad中还没有安装语音插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    //调用系统相机
                    Intent i_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Builds the path as external storage root + /DCIM/Camera/ + current millis
                    // cast to int + .jpg. The cast keeps only the low 32 bits, so the number in
                    // the name can be negative.
                    mFilePath = Environment.getExternalStorageDirectory().getPath();
                    String cameraDir = mFilePath + "/DCIM/Camera/";
                    mFilePath = cameraDir + (int) System.currentTimeMillis() + ".jpg";
                    LogUtils.d("awj==", "mFilePath---" + mFilePath);
                    // Inserts a MediaStore row whose DATA column is the chosen path. The returned
                    // content Uri goes to the camera as EXTRA_OUTPUT, so the full image is written
                    // there. When the camera then returns no data, onActivityResult reads it back
                    // from mFilePath.
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.Images.Media.DATA, mFilePath);

                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    i_photo.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // Request code 8 is matched by the camera branch of onActivityResult.
                    startActivityForResult(i_photo, 8);

                    break;
                case 2:
                    //手写
                    try {
                        Intent i_draw = new Intent(
                                "com.galvanor.exercise.activity.DRAWBOARDACTIVITY");
                        i_draw.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.DrawBoardActivity");
                        // Request code 22 is matched by the handwriting branch of
                        // onActivityResult.
                        startActivityForResult(i_draw, 22);
                    } catch (Exception e) {
                        Toast.makeText(PreviewActivity.this, "pad中还没有安装画板插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only the four values saved in onSaveInstanceState; the other js fields start
        // again as null.
        if (savedInstanceState != null) {
            //拍照时界面被重建，恢复照片路径和js参数
            mFilePath = savedInstanceState.getString("mFilePath");
            jsAppType = savedInstanceState.getInt("jsAppType");
            jsQid = savedInstanceState.getInt("jsQid");
            jsCallBack = savedInstanceState.getString("jsCallBack");
        }
        // The layout must be set before netWorks looks up views. getPostFix must run before getUrl
        // because the page address appends mPostFix.
        setContentView(R.layout.activity_preview);
        getPostFix();//app传递postfix
        getUrl();
        netWorks();
    }

    /**
     * Looks up the views again on every call because the retry button re-inflates the preview
     * layout. The page loads only when the state is CONNECTED; otherwise the error layout appears
     * only if the state differs from the one recorded last time.
     */
    private void netWorks() {
        LogUtils.d(TAG, "judgeNetState");
        wv = (WebView) findViewById(R.id.web_view_preview);
        mPbShow = (ProgressBar) findViewById(R.id.pb_yf_preview);
        mPbShow.setVisibility(View.VISIBLE);
        NetworkInfo.State connectedState = ToolUtils.getNWConnectedState(getApplicationContext());
        if (connectedState == NetworkInfo.State.CONNECTED) {
            loadWebView(dynamicUrl);
        }else{
            if(mConnectedState != connectedState){
                initErrorView();
            }
        }
        mConnectedState = connectedState;
    }

    /**
     * Replaces the whole content view. The old WebView and progress bar are no longer on screen
     * until retry re-inflates activity_preview and reruns netWorks.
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
                setContentView(R.layout.activity_preview);
                netWorks();
            }
        });
    }

    /**
     * Reapplies the full WebView setup each time it is called: cache clear, clients, JavaScript,
     * bridge and settings, then the load. Any exception is printed and swallowed, so a failed
     * setup leaves the screen without a page rather than crashing.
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
            // The page reaches the object built by getHtmlObject under the global name
            // AndroidService.
            wv.addJavascriptInterface(getHtmlObject(), "AndroidService");
            //html5的交互权限
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置js可以直接打开窗口，如window.open()，默认为false
            webSettings.setAllowFileAccess(true);//设置是否允许WebView使用File协议
            webSettings.setUseWideViewPort(true);//支持viewport
            webSettings.setLoadWithOverviewMode(true);//缩放至屏幕大小

            // The client is installed before loadUrl so that this load already passes through the
            // link and error rules of YFViewClient.
            wv.setWebViewClient(new YFViewClient());
            wv.loadUrl(url);
            LogUtils.d(TAG, "loadUrl---------" + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //js通信接口
    @JavascriptInterface
    private Object getHtmlObject() {
        LogUtils.d(TAG, "getHtmlObject");
        return new Object() {
            // One template message per bridge object. Sends use Message.obtain(msg) copies because
            // a message that has been sent cannot be queued again. The same object is passed to
            // showPerDialog.
            Message msg = handler.obtainMessage();

            // 语音
            @JavascriptInterface
            public void voiceInput(int appType, int question_id, String onVoiceInputCallback) {
                boolean isPermission = PermissionUtils.checkPermission(PreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean isRecord = PermissionUtils.checkPermission(PreviewActivity.this, Manifest.permission.RECORD_AUDIO);

                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onVoiceInputCallback;

                LogUtils.d(TAG, "voiceInput");
                // From API 23 permissions are granted at run time. Below that they are granted at
                // install, so both checks are skipped and recording starts at once.
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE, getString(R.string.per_text_write), msg, 1);
                } else if (PermissionUtils.getSDKVersionNumber() >= 23 && !isRecord) {
                    showPerDialog(new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE, getString(R.string.per_text_record), msg, 1);
                } else {
                    msg.what = 0;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            //照相
            @JavascriptInterface
            public void cameraInput(int appType, int question_id, String onCameraInputCallback) {

                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onCameraInputCallback;
                boolean isPermission = PermissionUtils.checkPermission(PreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean isCamera = PermissionUtils.checkPermission(PreviewActivity.this, Manifest.permission.CAMERA);
                LogUtils.d(TAG, "cameraInput isPermission 1="+isPermission+"--isCameraPre =");
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    LogUtils.d(TAG, "cameraInput isPermission 2="+isPermission+"--isCameraPre =");
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE,getString(R.string.per_text_write), msg, 2);
                } else if (PermissionUtils.getSDKVersionNumber() >= 23 && !isCamera) {
                    showPerDialog(new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE,getString(R.string.per_text_camera), msg, 2);
                } else {
                    msg.what = 1;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            //手写
            @JavascriptInterface
            public void handInput(int appType, int question_id, String onHandInputCallback) {

                jsAppType = appType;
                jsQid = question_id;
                jsCallBack = onHandInputCallback;
                LogUtils.d(TAG, "handInput");
                boolean isPermission = PermissionUtils.checkPermission(PreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE,getString(R.string.per_text_write), msg, 3);
                } else {
                    msg.what = 2;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            //JS发起http请求，保存请求参数
            @JavascriptInterface
            public void httpRequest(String url, String method, String data, String callback) {

                jsUrl = url;
                jsMethod = method;
                jsData = data;
                jsCallBack = callback;

                msg.what = 3;
                handler.handleMessage(msg);
            }

            //JS获取Token
            @JavascriptInterface
            public void getUserToken() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wv.loadUrl("javascript:getToken('YOUR_USER_TOKEN')");
                    }
                });
            }

            //JS调用，关闭当前页面
            @JavascriptInterface
            public void goHome() {
                LogUtils.d(TAG, "goHome");
                finish();
            }
        };
    }

    /**
     * The builder is made on the calling thread and shown through runOnUiThread, because bridge
     * calls arrive off the main thread. The per_agree button, in the negative slot, requests the
     * permission and stores type in mPerType for onRequestPermissionsResult. The per_refuse
     * button, in the positive slot, closes the screen. setCancelable(false) forces one of the two
     * choices.
     */
    private void showPerDialog(final String[] perStr, final int requestCode, String msg, final Message message, final int type) {
        LogUtils.d(TAG, "- showPerDialog  type=-"+type+"- message -"+message);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.per_title))
                .setMessage(msg)
                .setNegativeButton(getString(R.string.per_agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.requestPermission(PreviewActivity.this, perStr, requestCode);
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
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int type = mPerType;
            Message message = handler.obtainMessage();
            if(type == 1){
                boolean isRecord = PermissionUtils.checkPermission(PreviewActivity.this, Manifest.permission.RECORD_AUDIO);
                LogUtils.d(TAG, "- showPerDialog  isRecord=-"+isRecord);
                if(!isRecord){
                    PermissionUtils.requestPermission(PreviewActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE);
                }else{
                    message.what = 0;
                    handler.handleMessage(message);
                }
            }else if(type == 2){
                boolean isCamera = PermissionUtils.checkPermission(PreviewActivity.this, Manifest.permission.CAMERA);
                if(!isCamera){
                    PermissionUtils.requestPermission(PreviewActivity.this, new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE);
                }else{
                    message.what = 1;
                    handler.handleMessage(message);
                }
            }else if(type == 3){
                message.what = 2;
                handler.handleMessage(message);
            }
        }
    }

    //获取正确的URL
    private void getUrl() {
        // Concatenates the postfix as given, with no separator; an empty postfix leaves the base
        // address unchanged.
        dynamicUrl =  "http://www.edu-service.example:8080/student/wrongCenter.html" + mPostFix;
        // Class name of the component that started this activity. In this file it is read only by
        // the log line below.
        mAppName = getIntent().getComponent().getClassName();
        LogUtils.d(TAG, "- getUrl - dynamicUrl =  " + dynamicUrl);
        LogUtils.d(TAG, "- getUrl - mAppName =  " + mAppName);
        loadWebView(dynamicUrl);
    }

    //app传过来的postfix
    private void getPostFix() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("postfix") != null) {
                mPostFix = intent.getStringExtra("postfix");
                LogUtils.d(TAG, "mPostFix = =" + mPostFix);
            }
            // When the classId extra is missing, both branches leave -1. The value is saved under
            // the key classId through SpUtils on every launch, replacing any earlier value.
            if (-1 != intent.getIntExtra("classId", -1)) {
                mClassId = intent.getIntExtra("classId", -1);
            } else {
                mClassId = -1;
            }
            LogUtils.d(TAG, "mPostFix = mClassId=" + mClassId);
            //存classid
            SpUtils.setInt(this, "classId", mClassId);
        }
    }

    //JAVA---用处理获取掉转页面返回值
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8 && resultCode == RESULT_OK) {
            //得到图片的full uri
            LogUtils.d(TAG, "onActivityResult---data1---" + data);
            if (data != null && data.getExtras() != null) {
                Bundle bundle = data.getExtras();
                LogUtils.d(TAG, "onActivityResult---bundle---" + bundle);
                if (bundle != null) {
                    // The "data" extra of ACTION_IMAGE_CAPTURE holds a small preview bitmap.
                    // ToolUtils.ImageDisplay turns it into the path string used as the upload
                    // source.
                    Bitmap photo = (Bitmap) bundle.get("data"); //get bitmap
                    url_key = ToolUtils.ImageDisplay(photo, "/sdcard/bitName");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                    //调用上传
                    if (jsAppType == 0) {
                        // Type 0 marks an image for the interaction upload; the voice branch
                        // passes 1.
                        upInteractionFile(0,url_key,"http://www.edu-service.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    } else if (jsAppType == 1) {
                        upLoadFile(url_key, "http://www.edu-service.example:8080/api/student/answer/uploadImage");
                    }
                }
            } else {
                //无返回数据时从保存路径读取图片
                Bitmap bitmap = ToolUtils.getimage(mFilePath);
                url_key = ToolUtils.ImageDisplay(bitmap, "/sdcard/bitName");
                mPbShow.setVisibility(View.VISIBLE);
                LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                // Recycled only after ImageDisplay has used it; the bitmap must not be touched
                // after this line.
                bitmap.recycle();

                //调用上传
                if (jsAppType == 0) {
                    upInteractionFile(0,url_key,"http://www.edu-service.example:8080//eims/resource/fileUpload_uploadMedia.action");
                } else if (jsAppType == 1) {
                    upLoadFile(url_key, "http://www.edu-service.example:8080/api/student/answer/uploadImage");
                }
                LogUtils.d(TAG, "onActivityResult---jsAppType---" + jsAppType);
            }
        }

        if (requestCode == 22 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    //手写--url_key
                    url_key = bundle.getString("url_key");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---url_key---draw---" + url_key);
                    //调用上传
                    if (jsAppType == 0) {
                        upInteractionFile(0,url_key,"http://www.edu-service.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    } else if (jsAppType == 1) {
                        upLoadFile(url_key, "http://www.edu-service.example:8080/api/student/answer/uploadImage");
                    }
                }
            }
        }
        // Code 4 is also the RECORD_AUDIO permission request code. That does not clash, because
        // activity results and permission results arrive through separate callbacks.
        if (requestCode == PER_RECORD_STORAGE && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    //语音--url_key
                    url_key = bundle.getString("url_key");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---url_key---voice---" + url_key);
                    //调用上传
                    if (jsAppType == 0) {
                        upInteractionFile(1,url_key,"http://www.edu-service.example:8080//eims/resource/fileUpload_uploadMedia.action");
                    } else if (jsAppType == 1) {
                        upLoadFile(url_key, "http://www.edu-service.example:8080/api/student/answer/uploadVoice");
                    }
                }
            }
        }
    }

    //上传的方法:接口1
    private void upLoadFile(String path, String url) {
        // Builds the request with FileTransferImpl and enqueues it on the shared static client.
        // Callbacks run on an OkHttp worker thread, so all UI work is posted with runOnUiThread.
        Request request = new FileTransferImpl().newUpload(path, url);
        FileTransferImpl.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(PreviewActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + String.valueOf(e));
                        mPbShow.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    // string() reads the whole body and closes it; this happens on the worker
                    // thread before the result is handed to the main thread.
                    final String result = response.body().string();
                    LogUtils.d(TAG, "upLoadFile-----result-----" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upFileResult(result);//执行主线程UI操作
                        }
                    });
                } else {
                    // A non-200 status closes the response and reuses onFailure, so every failure
                    // gives the same toast and hides the progress bar.
                    response.close();
                    onFailure(call, new IOException("code " + response.code()));
                }
            }
        });
    }

    /**
     * Parses the body into UpFileBean with fastjson. Only code 0 calls back the page. Example:
     * callback onCameraInputCallback, jsQid 12 and code 0 load
     * javascript:onCameraInputCallback('12','0','<dataJson>').
     */
    private void upFileResult(String result) {
        LogUtils.d(TAG, "upFile-----result-----" + result);
        if (result == null) {
            ToolUtils.shortTimeToast(PreviewActivity.this, "数据异常");
        } else {
            //序列化
            UpFileBean bean = JSON.parseObject(result, UpFileBean.class);
            //判断上传返回状态码
            int code = bean.getCode();
            if (code == 0) {
                int id = bean.getId();
                String photoUrl = bean.getUrl();
                //返回json数据
                String dataJson = ToolUtils.getDataJson(id, photoUrl);
                //上传成功后回调web
                wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid + "','" + code + "','" + dataJson + "')");
                LogUtils.d(TAG, "返回给web的信息======javascript:" + jsCallBack + "('" + jsQid + "','" + code + "','" + dataJson + "')");
                ToolUtils.shortTimeToast(PreviewActivity.this, "上传成功");
            } else {
                ToolUtils.shortTimeToast(PreviewActivity.this, "网络繁忙");
            }
            mPbShow.setVisibility(View.GONE);
        }
    }

    //返回键关闭当前页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes the screen instead of stepping back through WebView history.
        // Repeat events from a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();//销毁当前Activity
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private class YFViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d(TAG, "shouldOverrideUrlLoading");
            if (url.startsWith("scheme:") || url.endsWith("scheme:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                //只在本站的页面开放AndroidService，其它网站交给系统打开
                if (Uri.parse(dynamicUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only logs the response and then defers to the default behaviour, so HTTP error
            // statuses never show the error layout.
            LogUtils.d(TAG, "加载方法onReceivedHttpError---" + errorResponse + "--code--" + errorResponse.getEncoding());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                LogUtils.d(TAG, "加载方法onReceivedError======Above Android5.0======");
                if (request.isForMainFrame()) {
                    initErrorView();
                }
            super.onReceivedError(view, request, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "加载方法onReceivedError======Under Android5.0======");
            initErrorView();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    //WebChromeClient主要辅助WebView处理Javascript的对话框、网站图标、网站titile
    private class YFChromeClient extends WebChromeClient {

        /**
         * Hides the load spinner at 95 percent rather than waiting for 100. Nothing here shows it
         * again; the upload paths turn it back on.
         */
        @Override
        //显示网页加载的进度条
        public void onProgressChanged(WebView view, int progress) {
            LogUtils.d(TAG, "onProgressChanged===" + progress + "%");
            if (progress >= 95) {
                mPbShow.setVisibility(View.GONE);
            }
        }
    }

    //生命周期
    @Override
    protected void onResume() {
        // Forwards the activity's resume and pause to the WebView so it resumes and pauses its own
        // processing with the screen.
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
        // Saves the camera path and the js values that a finished capture needs. This state is
        // needed because the activity can be recreated while the camera is in front.
        super.onSaveInstanceState(outState);
        outState.putString("mFilePath", mFilePath);
        outState.putInt("jsAppType", jsAppType);
        outState.putInt("jsQid", jsQid);
        outState.putString("jsCallBack", jsCallBack);
    }

    //上传语音视频图片---接口2
    private void upInteractionFile(int type, String path, String url) {
        // type 0 is sent for images and 1 for voice. Threading and failure handling match
        // upLoadFile: work is enqueued on the shared client, non-200 goes to onFailure, and
        // results reach the main thread through runOnUiThread.
        Request request = new FileTransferImpl().interactionUpload(type,path, url);
        FileTransferImpl.client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException ioException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(PreviewActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + String.valueOf(ioException));
                        mPbShow.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    final String result = response.body().string();
                    //执行主线程UI操作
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

    /**
     * Same callback format as upFileResult, but the id comes from getMediaId of
     * InteractionUpFileBean.
     */
    private void upInteractionResult(String result) {
        LogUtils.d(TAG, "upInteractionResult-----result-----" + result);
        //判断返回值
        if (result == null) {
            ToolUtils.shortTimeToast(PreviewActivity.this, "数据异常");
        } else {
            LogUtils.d(TAG, "upInteractionResult==================");
            //序列化
            InteractionUpFileBean bean = JSON.parseObject(result, InteractionUpFileBean.class);
            //判断上传返回状态码
            int code = bean.getCode();
            if (code == 0) {
                int id = bean.getMediaId();
                String photoUrl = bean.getUrl();
                //返回json数据
                String dataJson = ToolUtils.getDataJson(id, photoUrl);
                //上传成功后回调web
                wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid+ "','" + code + "','" + dataJson + "')");
                LogUtils.d(TAG, "返回给web的信息======javascript:" + jsCallBack + "('" + jsQid + "','" + code + "','" + dataJson + "')");

                ToolUtils.shortTimeToast(PreviewActivity.this, "上传成功");
            } else {
                ToolUtils.shortTimeToast(PreviewActivity.this, "网络繁忙");
            }
            // Reached for both success and non-zero codes, so the spinner is hidden once the
            // parsed response has been handled.
            mPbShow.setVisibility(View.GONE);
        }
    }
}
