/*
 * Hosts a WebView student page, forwards most launches to other activities by their component
 * class name, and bridges page JavaScript to native voice, photo, drawing, file-opening and
 * device-info features. onCreate and onNewIntent read the launch extras, finish when postfix or
 * classId is missing, pick an address or forward elsewhere, then show the web layout or the error
 * layout depending on connectivity, which a registered receiver re-checks on each change. Bridge
 * calls store the question id and callback name in fields, pass through permission dialogs when
 * needed, then start an input activity through the handler. onActivityResult uploads the result
 * with OkHttp to an endpoint chosen by jsAppType, and the parsed reply reaches the page by loading
 * a javascript: URL that calls the stored callback.
 */
package com.galvanor.YFJYStudentWeb.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.bean.ControlList;
import com.galvanor.YFJYStudentWeb.bean.InteractionUpFileBean;
import com.galvanor.YFJYStudentWeb.bean.UpFileBean;
import com.galvanor.YFJYStudentWeb.db.OfficeDao;
import com.galvanor.YFJYStudentWeb.okhttp.dao.daoImpl.FileTransferImpl;
import com.galvanor.YFJYStudentWeb.util.DeviceUtils;
import com.galvanor.YFJYStudentWeb.util.LogUtils;
import com.galvanor.YFJYStudentWeb.util.PackageInfoUtils;
import com.galvanor.YFJYStudentWeb.util.PermissionUtils;
import com.galvanor.YFJYStudentWeb.util.SpUtils;
import com.galvanor.YFJYStudentWeb.util.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能：此activity用于交互界面web进行加载<br>
 */
public class YFWebActivity extends Activity {

    // 定义日志TAG
    private static final String TAG = "WebBaseActivity";
    // 隐藏home
    private static final int HIDE_HOME = 1;
    // 展示home
    private static final int SHOW_HOME = 2;
    /**
     * Static, so it is shared by every instance of this activity; initView rebinds it from the web
     * layout, and every path that pushes results back to the page writes through it.
     */
    private static WebView wv = null;
    // 网址
    private static String dynamicUrl = null;
    // 是否为交互
    private static boolean isInteraction = false;
    // 获取手机信息
    public static String IMEI = "";
    /**
     * Filled by initDeviceInfo together with IMEI and FINGERPRINT; being public static they keep
     * the last values read, and getDeviceInfo sends whatever they hold, empty strings before the
     * phone-state permission is granted.
     */
    public static String MAC = "";
    public static String FINGERPRINT = "";
    private static final int PER_PHONE_STATE_CODE = 3;
    /**
     * Equal to REQUEST_CODE_VOICE without clashing, because permission results arrive in
     * onRequestPermissionsResult and activity results in onActivityResult.
     */
    private static final int PER_RECORD_STORAGE = 4;
    /**
     * Request code for the storage permission that gates all three inputs; its result handler then
     * checks the type-specific permission, using mPerType to know which input to continue.
     */
    private static final int PER_WRITE_CAMERA_STORAGE = 5;
    /**
     * Used when the camera permission is still missing after storage was granted, or when
     * cameraInput finds only the camera missing.
     */
    private static final int PER_CAMERA_STORAGE = 6;
    // 语音、拍照、画板界面的请求码
    private static final int REQUEST_CODE_VOICE = 4;
    /**
     * Matched in onActivityResult to decode the camera image and upload it as a picture.
     */
    private static final int REQUEST_CODE_PHOTO = 8;
    /**
     * Matched in onActivityResult to read the drawing activity's url_key extra and upload that
     * file.
     */
    private static final int REQUEST_CODE_DRAW = 22;
    /**
     * Question id from the last voiceInput, cameraInput or handInput call; echoed as the first
     * argument of the page callback after an upload, and saved across recreation.
     */
    private int jsQid = 0;// Js图片
    /**
     * Name of the page function that receives the upload result; httpRequest also overwrites it,
     * so the latest bridge call of either kind decides which function the next upload result
     * reaches.
     */
    private String jsCallBack = null;// Js图片
    /**
     * Set by httpRequest together with jsMethod, jsData and jsCallBack.
     */
    private String jsUrl = null;
    private String jsData = null;
    private String jsMethod = null;

    private int mKid = -1;
    private int mType = -1;
    private int mQid = -1;
    private int mCid = -1;
    private int mUid = -1;
    /**
     * Stays -1 when no classId extra was passed; isLogin finishes the activity while it is -1.
     */
    private int mClassId = -1;
    // 加载返回按钮
    private View mBtnRefresh;
    // 进度条
    private ProgressBar mPbShow;

    /**
     * Bound from the error layout in initErrorView.
     */
    private ProgressBar mPbProgress;
    // 没有网络——错误提示界面
    private TextView mTvError;

    // 再次尝试加载
    private TextView mTvAgain;

    // 后台推送的uid和token
    private String mPostFix;
    private String mToken;
    private NetworkInfo netInfo;

    // 监听网络变化的对象
    private ConnectivityManager mConnectivityManager;

    private View mRlMain;
    private Button mBtnStopPlay;

    /**
     * Local path of the file to upload: the value returned by ToolUtils.ImageDisplay for photos,
     * or the url_key extra returned by the voice or drawing activity.
     */
    private String url_key;// 上传图片对应key
    // 拍照保存的文件路径
    private String mFilePath;

    // 当前的Type
    private int currentType;
    // 是否在学习活动中
    private boolean isInClass;
    // 是否在改变试图
    private boolean changeView;
    // app启动的类名
    private String mAppName;

    /**
     * Chooses the upload endpoint in onActivityResult; values other than 0 and 1 start no upload
     * at all.
     */
    private int jsAppType = 0;// 判断来自哪个类型的应用 0 为交互 1 为家庭作业
    // 客户端连接状态
    private NetworkInfo.State mConnectedState;
    /**
     * Last url passed to openTeacherResource or openLocalResource.
     */
    private String jsSourceUrl;
    /**
     * Callback name from the last openLocalResource call.
     */
    private String jsResourceBack;
    // 拿到文件的类型
    private String officeType = "";
    /**
     * Callback name from the last openTeacherResource call.
     */
    private String jsTeacherCallBack;
    private int count = 0;
    // 同意权限说明后要继续的输入 1 语音 2 拍照 3 画板
    private int mPerType;

    // 处理js调用的语音、拍照和画板输入
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Starts the input activity matching the message code. Queued messages run here on the
        // main thread, and onRequestPermissionsResult also calls this directly on the main thread;
        // codes without a case, such as 3 from httpRequest, do nothing.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HandlerState.VOICE_INPUT_STATE:
                    // Starting an activity in another package throws when that package is absent;
                    // the catch turns this into a toast instead of a crash.
                    try {
                        // 打开语音插件
                        Intent i_voice = new Intent("com.galvanor.exercise.activity.RECORDDIALOGACTIVITY");
                        // An explicit component pins the voice screen to that package and class
                        // rather than letting the action resolve to any app.
                        i_voice.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.RecordDialogActivity");
                        startActivityForResult(i_voice, REQUEST_CODE_VOICE);
                    } catch (Exception e) {
                        Toast.makeText(YFWebActivity.this, "pad中还没有安装语音插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case HandlerState.PHOTO_INPUT_STATE: {
                    // 打开相机拍照
                    Intent i_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The file name is the millisecond clock cast to int, which keeps only its low
                    // 32 bits, so it can be negative; the path is external storage root plus
                    // /DCIM/Camera/ plus that number plus .jpg.
                    mFilePath = Environment.getExternalStorageDirectory().getPath();
                    String cameraDir = mFilePath + "/DCIM/Camera/";
                    mFilePath = cameraDir + (int) System.currentTimeMillis() + ".jpg";
                    LogUtils.d("photo==", "mFilePath---" + mFilePath);
                    // Registering the target path in MediaStore yields a content Uri that the
                    // camera app writes to; mFilePath is kept so onActivityResult can decode the
                    // file when the camera returns no extras.
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.Images.Media.DATA, mFilePath);
                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    i_photo.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // The result arrives in onActivityResult under REQUEST_CODE_PHOTO, possibly in
                    // a recreated activity, which is why mFilePath is saved in
                    // onSaveInstanceState.
                    startActivityForResult(i_photo, REQUEST_CODE_PHOTO);
                    break;
                }
                case HandlerState.DRAW_INPUT_STATE:
                    try {
                        // 打开画板插件
                        Intent i_draw = new Intent("com.galvanor.exercise.activity.DRAWBOARDACTIVITY");
                        i_draw.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.DrawBoardActivity");
                        startActivityForResult(i_draw, REQUEST_CODE_DRAW);
                    } catch (Exception e) {
                        Toast.makeText(YFWebActivity.this, "pad中还没有安装画板插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set; initView and initErrorView
        // call setContentView later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Restores the pending photo target and callback so an answer captured while this activity
        // was recreated still uploads and reaches the right page function.
        if (savedInstanceState != null) {
            // 拍照时界面被重建，恢复照片路径和js参数
            mFilePath = savedInstanceState.getString("mFilePath");
            jsAppType = savedInstanceState.getInt("jsAppType");
            jsQid = savedInstanceState.getInt("jsQid");
            jsCallBack = savedInstanceState.getString("jsCallBack");
        }
        LogUtils.d(TAG, "onCreate");
        // 加载到本地练习时需要PostFix
        getPostFix();
        // 判断是否登陆
        isLogin();
        // 广播网络监听
        setBroad();
        // isLogin may already have called finish; returning skips address selection and network
        // setup. setBroad has already registered the receiver, which onDestroy unregisters in
        // either case.
        if (isFinishing()) {
            return;
        }
        // 获取本地和服务器url
        getUrl();
        // 根据网络加载不同界面
        netWorks();

        //获取读写手机状态的权限
        boolean isPre = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.READ_PHONE_STATE);
        LogUtils.d(TAG, "onCreate" + " - +isPre = " + isPre);
        // Runtime permission is asked only on API 23 and above; below that, or when already
        // granted, device info is read at once.
        if (!isPre && PermissionUtils.getSDKVersionNumber() >= 23) {
            try {
                // The three-argument dialog shows immediately, which is fine here because onCreate
                // runs on the main thread.
                showPerDialog(new String[]{Manifest.permission.READ_PHONE_STATE}, PER_PHONE_STATE_CODE,
                        getString(R.string.per_text_phone));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            initDeviceInfo();
        }

    }

    /**
     * Reads IMEI, MAC and fingerprint through DeviceUtils into the static fields and persists them
     * with SpUtils; runs at startup when READ_PHONE_STATE is held, or after it is granted.
     */
    private void initDeviceInfo() {
        LogUtils.d(TAG, "initDeviceInfo");
        IMEI = DeviceUtils.getPhoneIMEI(this);
        MAC = DeviceUtils.getPhoneMac(this);
        FINGERPRINT = DeviceUtils.getFingerPrint();
        // A null IMEI is replaced with a fixed fallback string, so neither the stored value nor
        // getDeviceInfo ever carries null for it.
        if (IMEI == null) {
            IMEI = "861622010000056";
        }
        // Stored under phoneIMEI, phoneMac and fingerPrint so other code can read them through
        // SpUtils without this activity.
        SpUtils.setString(this, "phoneIMEI", IMEI);//保存
        SpUtils.setString(this, "phoneMac", MAC);//保存
        SpUtils.setString(this, "fingerPrint", FINGERPRINT);//保存
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d(TAG, "onNewIntent");
        // setIntent makes getIntent return the new launch, so getPostFix and getUrl read the new
        // extras and component rather than those of the first launch.
        setIntent(intent);
        // 加载到本地练习时需要PostFix
        getPostFix();
        isLogin();
        // Same early exit as onCreate; the receiver is not registered again because this instance
        // already registered it.
        if (isFinishing()) {
            return;
        }
        getUrl();
        netWorks();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks READ_PHONE_STATE on API 23 and above and either asks for it through the explanation
     * dialog or reads only the IMEI, leaving MAC and fingerprint untouched.
     */
    private void initIMEI() {
        //获取读写手机状态的权限
        boolean isPer = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.READ_PHONE_STATE);
        LogUtils.d(TAG, "initIMEI" + " - isPer - isPer = " + isPer);
        if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPer) {
            showPerDialog(new String[]{Manifest.permission.READ_PHONE_STATE}, PER_PHONE_STATE_CODE,
                    getString(R.string.per_text_phone));
        } else {
            // 获取本机的IMEI
            IMEI = DeviceUtils.getPhoneIMEI(this);
        }
    }

    /**
     * 弹出对话框说明权限并请求，同意后按type继续对应的输入
     *
     * @param perStr      权限集合
     * @param requestCode 请求码
     * @param msg         提示权限的重要性
     * @param message     只记入日志
     * @param type        1 语音 2 拍照 3 画板
     */
    private void showPerDialog(final String[] perStr, final int requestCode, String msg, final Message message, final int type) {
        // The message argument is only logged; the dialog is built on the caller's thread and
        // shown via runOnUiThread below, because bridge methods run off the main thread.
        LogUtils.d(TAG, "- showPerDialog " + " type=" + "-" + type + "-" + " message -" + message);
        // The negative button carries the agree label and the positive one the refuse label;
        // refusing finishes the activity, and setCancelable(false) forces one of the two.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.per_title))
                .setMessage(msg)
                .setNegativeButton(getString(R.string.per_agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mPerType is stored right after the request is sent; the grant result
                        // comes back later through onRequestPermissionsResult on the main thread,
                        // which reads it to continue the right input.
                        PermissionUtils.requestPermission(YFWebActivity.this, perStr, requestCode);
                        // 授权结果在onRequestPermissionsResult中继续对应的输入
                        mPerType = type;
                    }
                }).setCancelable(false).setPositiveButton(getString(R.string.per_refuse), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // js在自己的线程调用，对话框在主线程创建
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * 拒绝后说明权限的重要性
     *
     * @param perStr      权限集合
     * @param requestCode 请求码
     * @param msg         提示权限的重要性
     */
    private void showPerDialog(final String[] perStr, final int requestCode, String msg) {
        // Shows at once, so it must be called on the main thread, as onCreate and initIMEI do.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.per_title))
                .setMessage(msg)
                .setNegativeButton(getString(R.string.per_agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.requestPermission(YFWebActivity.this, perStr, requestCode);
                    }
                }).setCancelable(false).setPositiveButton(getString(R.string.per_refuse), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

    /**
     * 申请权限后返回结果
     *
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 保存了与 permissions 数组中的受控权限相关的允许或拒绝结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example chain for a photo with nothing granted: cameraInput shows the storage dialog
        // with type 2, the grant arrives as PER_WRITE_CAMERA_STORAGE, mPerType 2 finds the camera
        // missing and requests PER_CAMERA_STORAGE, and that grant finally sends PHOTO_INPUT_STATE.
        // Any denial finishes the activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PER_PHONE_STATE_CODE:
                // grantResults can be empty when the request is interrupted; only the first entry
                // is read because every request here asks for a single permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.d(TAG, "onRequestPermissionsResult" + " - PER_PHONE_STATE_CODE - success");
                    initDeviceInfo();
                } else {
                    LogUtils.d(TAG, "onRequestPermissionsResult" + " - PER_PHONE_STATE_CODE - failure");
                    // Device info is required, so refusing the phone-state permission closes the
                    // activity.
                    finish();
                }
                break;
            case PER_RECORD_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.d(TAG, "onRequestPermissionsResult" + " - PER_RECORD_STORAGE - success");
                    Message message = new Message();
                    message.what = HandlerState.VOICE_INPUT_STATE;
                    // Called directly rather than queued, so the voice activity starts
                    // synchronously on this main-thread callback.
                    handler.handleMessage(message);
                } else {
                    LogUtils.d(TAG, "onRequestPermissionsResult" + " - PER_RECORD_STORAGE - failure");
                    finish();
                }
                break;
            case PER_WRITE_CAMERA_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.d(TAG, "onRequestPermissionsResult" + " - PER_WRITE_CAMERA_STORAGE - success");
                    // mPerType was set when the user agreed in the dialog: 1 voice, 2 photo, 3
                    // drawing; any other value ends here with no action.
                    int type = mPerType;
                    Message message = new Message();
                    //判断是否有录音和写入的权限
                    if (type == 1) {
                        boolean isRecord = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.RECORD_AUDIO);
                        LogUtils.d(TAG, "- showPerDialog " + " isRecord=" + "-" + isRecord);
                        if (!isRecord) {
                            // Voice needs recording as well as storage; its grant arrives as
                            // PER_RECORD_STORAGE and starts the voice input there.
                            PermissionUtils.requestPermission(YFWebActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE);
                        } else {
                            message.what = HandlerState.VOICE_INPUT_STATE;
                            handler.handleMessage(message);
                        }
                    } else if (type == 2) {
                        boolean isCamera = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.CAMERA);
                        if (!isCamera) {
                            PermissionUtils.requestPermission(YFWebActivity.this, new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE);
                        } else {
                            message.what = HandlerState.PHOTO_INPUT_STATE;
                            handler.handleMessage(message);
                        }
                    } else if (type == 3) {
                        // Drawing needs only storage, so it starts as soon as that is granted.
                        message.what = HandlerState.DRAW_INPUT_STATE;
                        handler.handleMessage(message);
                    }
                } else {
                    LogUtils.d(TAG, "onRequestPermissionsResult" + " - PER_WRITE_CAMERA_STORAGE - failure");
                    finish();
                }
                break;
            case PER_CAMERA_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Message message = new Message();
                    message.what = HandlerState.PHOTO_INPUT_STATE;
                    handler.handleMessage(message);
                } else {
                    LogUtils.d(TAG, "onRequestPermissionsResult" + " - PER_PHONE_STATE_CODE - failure");
                    finish();
                }
                break;

            default:
                break;

        }
    }

    /**
     * 获取作为h5标识的postFix，以及作为本地原生app研究活动后台数据的classId
     */
    private void getPostFix() {
        // postfix is overwritten only when the extra is present, so a later intent without it
        // keeps the previous value; classId is reset to -1 when absent and stored under classId in
        // SpUtils either way.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("postfix") != null) {
                mPostFix = intent.getStringExtra("postfix");
            }
            if (intent.getIntExtra("classId", -1) != -1) {
                mClassId = intent.getIntExtra("classId", -1);
            } else {
                mClassId = -1;
            }
            // 保存当前的classId
            SpUtils.setInt(this, "classId", mClassId);
        }
        LogUtils.d(TAG, "mPostFix - " + mPostFix + " - " + "mClassId - " + mClassId);
    }

    // 判断是否登陆
    private void isLogin() {
        // Both values are required; with either missing the user is told to start from the
        // launcher and the activity finishes, which callers detect through isFinishing.
        if (mPostFix == null || mClassId == -1) {
            Toast.makeText(this, "请从桌面进入该应用", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // 获取本机和服务器url
    private void getUrl() {
        // 获取当前app的名称，判断是交互还是自学练习or预览等
        mAppName = getIntent().getComponent().getClassName();
        // Each of the five named branches below starts another activity with postfix and classId
        // and then finishes; only an unmatched component keeps this activity open with the base
        // test address.
        LogUtils.e(TAG, "appName---" + mAppName);
        LogUtils.e(TAG, "dynamicUrl---" + dynamicUrl);
        // Comparing the launching component's class name lets several launcher entries share this
        // code while each lands on its own screen.
        if (mAppName.equals("com.galvanor.YFJYStudentWeb.activity.YFWebActivity")) {
            // 交互
            // 网络地址
            dynamicUrl = "http://www.school-portal.example:8080/student/" + "index2.html" + mPostFix;
            // Static, so it also decides in later initView calls whether the back button is
            // visible.
            isInteraction = true;
            // 跳到老师改变英文版
            startActivity(new Intent(YFWebActivity.this, ChangeEnglishActivity.class)
                    .putExtra("postfix", mPostFix)
                    .putExtra("classId", mClassId));
            finish();
        } else if (mAppName.equals("com.galvanor.YFJYStudentWeb.activity.SelfLearningActivity")) {
            // 自学练习activity
            isInteraction = false;
            startActivity(
                    new Intent(YFWebActivity.this, SelfLearningActivity.class).putExtra("postfix", mPostFix).putExtra("classId", mClassId));
            finish();
        } else if (mAppName.equals("com.galvanor.YFJYStudentWeb.activity.PrepareGuidanceActivity")) {
            // 课前指导
            isInteraction = false;
            startActivity(new Intent(YFWebActivity.this, PreviewActivity.class).putExtra("postfix", mPostFix).putExtra("classId", mClassId));
            finish();
        } else if (mAppName.equals("com.galvanor.YFJYStudentWeb.activity.WrongActivity")) {
            // 错题汇总activity
            isInteraction = false;
            startActivity(new Intent(YFWebActivity.this, WrongActivity.class).putExtra("postfix", mPostFix).putExtra("classId", mClassId));
            finish();
        } else if (mAppName.equals("com.galvanor.YFJYStudentWeb.activity.HomeWorkActivity")) {
            // 作业
            isInteraction = false;
            startActivity(new Intent(YFWebActivity.this, HomeworkActivity.class).putExtra("postfix", mPostFix).putExtra("classId", mClassId));
            finish();
        } else {
            // 测试链接
            dynamicUrl = "http://www.school-portal.example:8080/";
        }
    }

    /**
     * 检查网络连接
     */
    private void netWorks() {
        // When connected it rebuilds the web layout and loads dynamicUrl on every call. When not
        // connected it shows the error layout only if the state differs from the last one
        // recorded: the first call with mConnectedState null shows it, while a retry tap that is
        // still disconnected changes nothing.
        LogUtils.d(TAG, "judgeNetState");
        NetworkInfo.State connectedState = ToolUtils.getNWConnectedState(getApplicationContext());
        if (connectedState == NetworkInfo.State.CONNECTED) {
            initView();
            loadWebView(dynamicUrl);
        } else if (mConnectedState != connectedState) {
            initErrorView();
            sendBroadcast(SHOW_HOME);
        }
        // Updated last so the comparisons above and in the receiver always see the previous state.
        mConnectedState = connectedState;
    }

    // 定义一个广播接受者，来监听网络变化
    private BroadcastReceiver netWorkChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 广播网络状态变化
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo.State connectedState = ToolUtils.getNWConnectedState(getApplicationContext());
                if (mConnectedState != connectedState) {
                    netWorks();
                }
            }
        }
    };

    /**
     * 开始广播
     */
    private void setBroad() {
        // Registered once per instance in onCreate and unregistered in onDestroy; onNewIntent does
        // not register again.
        LogUtils.d(TAG, "startBroad");
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netWorkChangeBroadcastReceiver, mFilter);
    }

    /**
     * 加载正常界面
     */
    protected void initView() {
        // Each call sets the layout again, so wv and mPbShow are rebound to fresh views;
        // loadWebView must follow to configure the new WebView.
        LogUtils.d(TAG, "initView");
        setContentView(R.layout.activity_web);
        // 页面点击返回
        mBtnRefresh = findViewById(R.id.btn_refresh);
        // 是否为交互
        if (isInteraction) {
            // 为交互,显示返回按钮
            mBtnRefresh.setVisibility(View.VISIBLE);
            // Only the interaction entry shows the refresh button; others hide it and drop its
            // clicks.
            mBtnRefresh.setClickable(true);
        } else {
            //自学,不显示
            mBtnRefresh.setVisibility(View.GONE);
            mBtnRefresh.setClickable(false);
        }
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wv != null) {
                    // The destroyed WebView is not reused: netWorks inflates a new layout and
                    // rebinds wv when connected.
                    wv.destroy();
                }
                netWorks();
            }
        });
        // WebView
        wv = (WebView) findViewById(R.id.wv_yf);
        mPbShow = (ProgressBar) findViewById(R.id.pb_yf);
        // Shown on every rebuild; YFChromeClient hides it once loading passes 80.
        mPbShow.setVisibility(View.VISIBLE);
    }

    /**
     * 加载web页面
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadWebView(String url) {

        LogUtils.d(TAG, "loadWebView");

        try {
            // Settings and clients are applied on each load because initView creates a new WebView
            // every time.
            wv.clearCache(true);
            // 刷新web
            wv.reload();
            // 设置获得焦点
            wv.requestFocus();
            // 设置滚动条风格
            wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // 载入加载进度条
            wv.setWebChromeClient(new YFChromeClient());
            // 覆写返回按钮
            wv.setOnKeyListener(new YFOnKeyListener());

            WebSettings webSettings = wv.getSettings();
            // 支持js
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("UTF-8");
            // js调用java
            wv.addJavascriptInterface(getHtmlObject(), "AndroidService");

            //js包括window.open的调用
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            //文件读写相关
            wv.getSettings().setAllowFileAccess(true);

            webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
            webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

            // YFViewClient keeps only same-host http and https pages inside this WebView, where
            // the bridge is present.
            wv.setWebViewClient(new YFViewClient());

            // 载入网络
            wv.loadUrl(url);
            LogUtils.d(TAG, "loadUrl---------" + url);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //定义消息常量
    private static class HandlerState {
        /**
         * Message codes read by the handler; code 3 sent by httpRequest has no constant or case.
         */
        public static final int VOICE_INPUT_STATE = 0;
        public static final int PHOTO_INPUT_STATE = 1;
        public static final int DRAW_INPUT_STATE = 2;

    }

    /**
     * js调用java
     */
    @JavascriptInterface
    private Object getHtmlObject() {
        // Builds the anonymous bridge object, whose methods run on the WebView's script thread and
        // close over this activity's fields.
        LogUtils.d(TAG, "getHtmlObject");

        return new Object() {
            // One message obtained per bridge object and used as a template; queued sends go
            // through Message.obtain(msg) so each queued message is a fresh copy.
            Message msg = handler.obtainMessage();

            /**
             * 语音答题
             */
            @JavascriptInterface
            public void voiceInput(int appType, int question_id, final String onVoiceInputCallback) {
                // 是否具备读写文件权限
                boolean isPermission = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //判断是否有录音的权限
                boolean isRecord = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.RECORD_AUDIO);
                //判断是否来自哪个类型的应用 0 为交互 1 为家庭作业
                jsAppType = appType;
                // 题目Id
                jsQid = question_id;
                // js回调
                jsCallBack = onVoiceInputCallback;
                LogUtils.d(TAG, "voiceInput");
                // Storage is checked before recording: with both missing only the storage dialog
                // appears, and the record request is chained from onRequestPermissionsResult with
                // mPerType 1.
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE,
                            getString(R.string.per_text_write), msg, 1);
                } else if (PermissionUtils.getSDKVersionNumber() >= 23 && !isRecord) {
                    // Storage is held but recording is not, so the grant arrives as
                    // PER_RECORD_STORAGE and starts voice input there.
                    showPerDialog(new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE,
                            getString(R.string.per_text_record), msg, 1);
                } else {
                    msg.what = HandlerState.VOICE_INPUT_STATE;
                    // A message can be queued only once, so a copy carrying the same code is sent
                    // rather than msg itself.
                    handler.sendMessage(Message.obtain(msg));
                }

            }

            /**
             * 拍照答题
             *
             * @param question_id
             * @param onCameraInputCallback
             */
            @JavascriptInterface
            public void cameraInput(int appType, int question_id, final String onCameraInputCallback) {
                // 判断结果是交互还是学习 0 为交互 1 为家庭作业
                jsAppType = appType;
                // 题目Id
                jsQid = question_id;
                // js回调
                jsCallBack = onCameraInputCallback;
                // 是否具备读写文件权限
                boolean isPermission = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //判断是否有相机的权限
                boolean isCamera = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.CAMERA);
                LogUtils.d(TAG, "cameraInput" + " isPermission " + "1=" + isPermission + "--" + "isCameraPre =");
                // Same order as voice input: storage first, then camera, both continuing in
                // onRequestPermissionsResult with type 2.
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    LogUtils.d(TAG, "cameraInput" + " isPermission " + "2=" + isPermission + "--" + "isCameraPre =");
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE,
                            getString(R.string.per_text_write), msg, 2);
                } else if (PermissionUtils.getSDKVersionNumber() >= 23 && !isCamera) {
                    // Only the camera is missing here, so its grant arrives as PER_CAMERA_STORAGE
                    // and starts the capture.
                    showPerDialog(new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE,
                            getString(R.string.per_text_camera), msg, 2);
                } else {
                    // The handler builds the camera intent and the MediaStore target on the main
                    // thread.
                    msg.what = HandlerState.PHOTO_INPUT_STATE;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            /**
             * 画板答题
             *
             * @param question_id
             * @param onHandInputCallback
             */
            @JavascriptInterface
            public void handInput(int appType, int question_id, final String onHandInputCallback) {
                // 判断结果是交互还是学习 0 为交互 1 为家庭作业
                jsAppType = appType;
                // 题目Id
                jsQid = question_id;
                // js回调
                jsCallBack = onHandInputCallback;
                LogUtils.d(TAG, "handInput");
                boolean isPermission = PermissionUtils.checkPermission(YFWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Drawing checks only storage; with it granted the drawing activity starts through
                // the handler.
                if (PermissionUtils.getSDKVersionNumber() >= 23 && !isPermission) {
                    showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_WRITE_CAMERA_STORAGE,
                            getString(R.string.per_text_write), msg, 3);
                } else {
                    msg.what = HandlerState.DRAW_INPUT_STATE;
                    handler.sendMessage(Message.obtain(msg));
                }
            }

            /**
             * js请求
             *
             * @param url
             * @param method
             * @param data
             * @param callback
             */
            @JavascriptInterface
            public void httpRequest(String url, String method, String data, String callback) {
                // Stores the request fields and replaces jsCallBack, which changes the function
                // that the next upload result calls.
                jsUrl = url;
                jsMethod = method;
                jsData = data;
                jsCallBack = callback;
                msg.what = 3;
                // Called directly on the script thread with code 3, for which the handler has no
                // case.
                handler.handleMessage(msg);
            }

            /**
             * js获取用户token
             */
            @JavascriptInterface
            public void getUserToken() {
                // WebView calls must run on the main thread, so the reply is posted there; it
                // passes a fixed token string to the page function getToken.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 返回token
                        wv.loadUrl("javascript:getToken(" + "'" + "YOUR_USER_TOKEN" + "'" + ")");
                    }
                });
            }

            /**
             * js调用finish跳转到home界面
             */
            @JavascriptInterface
            public void goHome() {
                LogUtils.d(TAG, "goHome");
                // Finishing runs onDestroy, which broadcasts SHOW_HOME so navigation returns on
                // the home screen.
                finish();
            }


            /**
             * js通知是否在学习
             */
            @JavascriptInterface
            public void isInClass(final int type) {
                // currentType 1 also makes the back key do nothing when the page has no history
                // left.
                currentType = type;
                LogUtils.d(TAG, "isInClass");
                // Only the interaction entry reacts: type 1 hides navigation and status bar, type
                // 2 shows navigation again, any other value only records currentType.
                if (mAppName.equals("com.galvanor.YFJYStudentWeb.activity.YFWebActivity")) {
                    // 是否处于活动中，不可随意退回到home
                    if (type == 1) {
                        LogUtils.d(TAG, "type===" + type);
                        // 获取当前APP是否在前台
                        boolean isFront = PackageInfoUtils.isAppOnForeground(getApplicationContext());
                        if (!isFront) {
                            LogUtils.d(TAG, "在后台的时候");
                        }
                        sendBroadcast(HIDE_HOME);

                    } else if (type == 2) {
                        LogUtils.d(TAG, "type===" + type);
                        sendBroadcast(SHOW_HOME);
                    }
                }
            }

            /**
             * js调用打开Office
             */
            @JavascriptInterface
            public void enterOffice(final String sourceUrl) {
                LogUtils.d(TAG, "我在这里被调用啦~~~" + "EnterOffice" + "--" + "1" + "---" + sourceUrl);
                LogUtils.d(TAG, "我在这里被调用啦~~~" + "EnterOffice" + "--" + "2" + "----" + sourceUrl);
                // A file counts as available only if OfficeDao has a record for this url.
                boolean isHas = new OfficeDao().searchExist(YFWebActivity.this, sourceUrl);
                if (isHas) {
                    // 打开本地的文件.这个是Android调用的
                    openResource(sourceUrl, "");
                } else {
                    // 场景二：不管出现什么case,只要不是在数据库里的，都提示课件未下载或过期(js线程调用，在主线程提示)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(YFWebActivity.this, "该课件未下载或已过期--", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            /**
             * js调用打开文件
             */
            @JavascriptInterface
            public void openTeacherResource(String url, String callback) {
                jsSourceUrl = url;
                jsTeacherCallBack = callback;
                LogUtils.d(TAG, "openTeacherResource" + "===" + "url" + "===" + url + "===" + "callback" + "===" + callback);
                boolean isHas = false;
                // An empty url reports code -4 at once without touching the database.
                if (url.equals("")) {
                    canOpenResource(callback, -4, "Resource url is empty");
                    return;
                } else {
                    isHas = new OfficeDao().searchExist(YFWebActivity.this, url);
                }

                // 场景二：不管出现什么case,只要不是在数据库里的，都提示课件未下载或过期
                if (isHas) {
                    LogUtils.d(TAG, "isHas" + "===" + isHas);

                    // 打开本地的文件.这个是Android调用的
                    openResource(url, callback);
                } else {
                    LogUtils.d(TAG, "isHas" + "===" + isHas);
                    // 直接提示课件未下载或已过期即可
                    canOpenResource(callback, -1, "Resource is not founded");
                }
            }

            /**
             * js调用打开Offiice
             */
            @JavascriptInterface
            public void openLocalResource(String url, String callback) {
                jsSourceUrl = url;
                jsResourceBack = callback;
                LogUtils.d(TAG, "ulr" + "===" + url + ";" + "===" + "call" + "===" + callback);
                boolean isHas = false;
                // Same checks and result codes as openTeacherResource; only the field holding the
                // callback differs.
                if (url.equals("")) {
                    canOpenResource(callback, -4, "Resource url is empty");
                    return;
                } else {
                    isHas = new OfficeDao().searchExist(YFWebActivity.this, url);
                }
                LogUtils.d(TAG, "isHas" + "===" + isHas);

                // 场景二：不管出现什么case,只要不是在数据库里的，都提示课件未下载或过期
                if (isHas) {
                    // 打开本地的文件.这个是Android调用的
                    openResource(url, callback);
                } else {
                    // 直接提示课件未下载或已过期即可
                    canOpenResource(callback, -1, "Resource is not founded");
                }
            }

            /**
             * js调用退出Office
             */
            @JavascriptInterface
            public void outOfOffice() {
                LogUtils.d(TAG, "我在这里被调用啦~~~" + "OutOfOffice");
                // officeType holds the type found by the last openResource; a video type closes
                // PlayVideoActivity, any other value, including the initial empty string, asks for
                // the package named below to be removed.
                if (ControlList.PUBLIC_VIDEO_TYPE.contains(officeType.toLowerCase())) {
                    PlayVideoActivity.closePlayVideoActivity();
                } else {
                    // 这个直接就是针对于关闭yozo的包名
                    String pkgName = "com.yozo.office";
                    // The package name is fixed, so only that viewer is closed, whatever app
                    // actually opened the file.
                    killOfficeProcess(pkgName);
                }

            }

            //=========== 获取设备特征码接口部分 =============
            @JavascriptInterface
            public void getDeviceInfo(final String callback) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Skipped silently when no WebView has been bound yet.
                        if (wv != null) {
                            // Built by concatenation, e.g. values A, B and C give
                            // {"IMEI":"A","MAC":"B","FINGERPRINT":"C"}, then passed single-quoted
                            // as the callback's only argument.
                            String data = "{\"IMEI\":\"" + IMEI + "\",\"MAC\":\"" + MAC + "\",\"FINGERPRINT\":\"" + FINGERPRINT + "\"}";
                            wv.loadUrl("javascript:" + callback + "(" + "\'" + data + "\'" + ")");
                            LogUtils.d(TAG, "javascript:" + callback + "(" + "\'" + data + "\'" + ")");
                        }
                    }
                });
            }
        };

    }

    /**
     * 启动课件
     *
     * @param callback  js回调
     * @param sourceUrl 文件路径
     */
    private void openResource(String sourceUrl, String callback) {
        // 判断文件是否真实存在
        String officePath = new OfficeDao().getLocalPath(YFWebActivity.this, sourceUrl);
        // Result codes sent back: 0 opened, -2 no app could open it, -3 record found but no local
        // path.
        LogUtils.d(TAG, "我在这里被调用啦~~~" + "EnterOffice" + "--" + "3" + "----");
        // A null local path means the record exists but the file location is unknown, which is
        // reported as not downloaded or expired.
        if (officePath != null) {
            // 获取文件的类型
            officeType = new OfficeDao().getOfficeType(getApplicationContext(), sourceUrl);
            LogUtils.d(TAG, "我在这里被调用啦~~~" + "EnterOffice" + "--" + "4" + "----" + officeType);

            // Lowercased so the lookup in ControlList.PUBLIC_VIDEO_TYPE ignores case, e.g. MP4 and
            // mp4 match alike.
            String lowerType = officeType.toLowerCase();
            LogUtils.d(TAG, "lowerType - " + lowerType);
            // 如果是视频
            if (ControlList.PUBLIC_VIDEO_TYPE.contains(lowerType)) {
                LogUtils.d(TAG, "打开mp4文件" + "===" + "officeType" + "===" + officeType);
                LogUtils.d(TAG, "officePath" + "===" + officePath);
                // Videos play inside this app; other types go to an external viewer.
                startActivity(
                        new Intent(YFWebActivity.this, PlayVideoActivity.class).putExtra("path", officePath));
            } else {
                try {
                    // 无论如何，都先发送local的path
                    LogUtils.d(TAG, "- officePath - " + officePath);
                    // Every non-video type is sent with the same MIME type built by
                    // getWordFileIntent.
                    Intent intent = YFWebActivity.getWordFileIntent(officePath);
                    YFWebActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    LogUtils.d(TAG, "打开课件异常");
                    if (!callback.equals("")) {
                        canOpenResource(callback, -2, "Open resource exception");
                    }
                    // Returning here skips the success report below, so the page gets -2 and not
                    // also 0.
                    return;
                }
            }

            // 成功的时候null
            if (!callback.equals("")) {
                // Reached for videos and for documents that started without error.
                canOpenResource(callback, 0, "");
            }
        } else {
            // A toast must run on the main thread, and this method is also reached from bridge
            // calls on the script thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(YFWebActivity.this, "该课件未下载或已过期", Toast.LENGTH_SHORT).show();
                }
            });
            LogUtils.d(TAG, "该课件未下载或已过期");
            // 判断是否为本地
            if (!callback.equals("")) {
                canOpenResource(callback, -3, "SQLiteDataBase 's localPath is null");
            }
        }


    }

    /**
     * 把打开课件的结果回调给js
     *
     * @param back js回调
     * @param code 结果码
     * @param msg  结果描述
     */
    private void canOpenResource(final String back, final int code, final String msg) {
        // Arguments are quoted as script strings, so the code arrives as text: back onOpen, code
        // -1 and msg Resource is not founded give javascript:onOpen('-1','Resource is not
        // founded').
        LogUtils.d(TAG, "javascript:" + back + "(" + "'" + code + "'" + "," + "'" + msg + "'" + ")");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread because bridge methods call this from the script
                // thread.
                wv.loadUrl("javascript:" + back + "(" + "'" + code + "'" + "," + "'" + msg + "'" + ")");
            }
        });

    }

    /**
     * 关闭的是yozo的office包名
     *
     * @param pkgName
     */
    private void killOfficeProcess(String pkgName) {
        LogUtils.d(TAG, "killOfficeProcess===pkgName===" + pkgName);
        // A custom broadcast action; the package list in its extra names the apps whose tasks the
        // receiver should remove.
        Intent clearIntent = new Intent("broadcast.app.RemoveTaskReceiver");
        // 先定义一个List，把需要关闭的APP加入其中
        List<String> pkgList = new ArrayList<String>();
        pkgList.add(pkgName);
        // The list was created as an ArrayList, so the cast required by putStringArrayListExtra
        // succeeds.
        clearIntent.putStringArrayListExtra("package", (ArrayList<String>) pkgList);
        sendBroadcast(clearIntent);
    }

    /**
     * Android调用Office
     *
     * @param path
     * @return
     */
    public static Intent getWordFileIntent(String path) {
        // NEW_TASK lets the intent start from any context; the data is a file Uri typed as
        // application/msword whatever the file's real extension.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(path));
        intent.setDataAndType(uri, "application/msword");
        return intent;
    }

    /**
     * 发送广播到systemui，实现状态栏和虚拟按键的隐藏与显示
     *
     * @param status
     */
    private void sendBroadcast(int status) {
        // Overloads Context.sendBroadcast with an int; the Intent calls inside resolve to the
        // platform method. Statuses other than HIDE_HOME and SHOW_HOME send nothing.
        if (status == HIDE_HOME) {
            // 隐藏所以系统的东西
            LogUtils.d(TAG, "sendBroadcast===showNavigation===false");
            // A custom action carrying two booleans that switch navigation and status bar
            // visibility.
            Intent intentHide = new Intent("broadcast.systemui.control");
            intentHide.putExtra("showNavigation", false);
            intentHide.putExtra("showStatusbar", false);
            sendBroadcast(intentHide);
            // 切换到activity之后刷新虚拟按键隐藏
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 200);

        } else if (status == SHOW_HOME) {
            // 显示所以的系统的东西
            LogUtils.d(TAG, "sendBroadcast===showNavigation===true");
            Intent intentShow = new Intent("broadcast.systemui.control");
            intentShow.putExtra("showNavigation", true);
            // The status bar stays hidden in both branches; only navigation is toggled.
            intentShow.putExtra("showStatusbar", false);
            sendBroadcast(intentShow);
        }

    }

    /**
     * 隐藏虚拟按键
     */
    private void refresh() {
        // The system clears SYSTEM_UI_FLAG_HIDE_NAVIGATION on the next user touch, so this hides
        // the bar only until then.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        // Creates and acquires only while no lock is held, so repeated calls don't stack
        // acquisitions.
        if (null == wakeLock) {
            LogUtils.d(TAG, "acquireWakeLock===获取电源锁");
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps screen and CPU on; ON_AFTER_RELEASE keeps the screen lit a
            // little longer after release.
            wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK,
                    this.getClass().getCanonicalName());
            if (null != wakeLock) {
                LogUtils.i(TAG, "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    /**
     * 释放设备电源锁
     */
    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            LogUtils.d(TAG, "releaseWakeLock===释放设备电源锁");
            LogUtils.i(TAG, "call releaseWakeLock");
            wakeLock.release();
            // Cleared so a later acquireWakeLock can create a new lock.
            wakeLock = null;
        }
    }

    /**
     * 没有网络——错误提示界面
     */
    protected void initErrorView() {
        // Replaces the whole content view, so wv, mPbShow and mBtnRefresh still point at the
        // detached web layout until initView runs again.
        setContentView(R.layout.activity_web_error);
        // 没有网络时——提示文字
        mTvError = (TextView) findViewById(R.id.tv_error_content);
        // 没有网络时——再次尝试
        mTvAgain = (TextView) findViewById(R.id.tv_connect_again);
        mPbProgress = (ProgressBar) findViewById(R.id.pb_progress);
        mTvAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retrying re-runs netWorks, which changes the screen only when connected or when
                // the state changed.
                netWorks();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results return at once without touching the progress bar or the page.
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode != RESULT_OK) {
                return;
            } else {
                LogUtils.d(TAG, "onActivityResult---data1---" + data);
                // When the camera returns extras, the bitmap under the data key is used; otherwise
                // the file written to mFilePath is decoded.
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    LogUtils.d(TAG, "onActivityResult---bundle---" + bundle);
                    if (bundle != null) {
                        Bitmap bm = (Bitmap) bundle.get("data");
                        // ToolUtils.ImageDisplay's return value becomes url_key, the local path
                        // handed to the upload.
                        url_key = ToolUtils.ImageDisplay(bm, "/sdcard/bitName");
                        mPbShow.setVisibility(View.VISIBLE);
                        LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                        // jsAppType 0 goes to the interaction endpoint with media type 0; 1 goes
                        // to the homework image endpoint.
                        if (jsAppType == 0) {// 交互
                            String url = "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action";
                            upInteractionFile(0, url_key, url);
                        } else if (jsAppType == 1) {// 家庭作业
                            String url = "http://www.school-portal.example:8080/api/student/answer/uploadImage";
                            upLoadFile(url_key, url);
                        }
                    }

                } else {
                    // mFilePath comes from the handler or, after recreation, from the saved state
                    // restored in onCreate.
                    Bitmap bitmap = ToolUtils.getimage(mFilePath);
                    url_key = ToolUtils.ImageDisplay(bitmap, "/sdcard/bitName");
                    mPbShow.setVisibility(View.VISIBLE);
                    LogUtils.d(TAG, "onActivityResult---data---" + url_key);
                    // Recycled once ImageDisplay has produced url_key, since the upload reads the
                    // file, not this bitmap.
                    bitmap.recycle();
                    if (jsAppType == 0) {// 交互
                        String url = "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action";
                        upInteractionFile(0, url_key, url);
                    } else if (jsAppType == 1) {// 家庭作业
                        String url = "http://www.school-portal.example:8080/api/student/answer/uploadImage";
                        upLoadFile(url_key, url);
                    }
                    LogUtils.d(TAG, "onActivityResult---jsAppType---" + jsAppType);
                }
            }

        } else if (requestCode == REQUEST_CODE_DRAW) {
            if (resultCode != RESULT_OK) {
                return;
            } else {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // The drawing activity hands back the path of its saved image under
                        // url_key.
                        url_key = bundle.getString("url_key");
                        mPbShow.setVisibility(View.VISIBLE);
                        LogUtils.d(TAG, "onActivityResult---url_key---draw---" + url_key);
                        if (jsAppType == 0) {// 交互
                            String url = "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action";
                            upInteractionFile(0, url_key, url);
                        } else if (jsAppType == 1) {// 家庭作业
                            String url = "http://www.school-portal.example:8080/api/student/answer/uploadImage";
                            upLoadFile(url_key, url);
                        }

                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_VOICE) {
            // 语音回调
            if (resultCode != RESULT_OK) {
                return;
            } else {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        url_key = bundle.getString("url_key");
                        mPbShow.setVisibility(View.VISIBLE);
                        LogUtils.d(TAG, "onActivityResult---url_key---voice---" + url_key);
                        if (jsAppType == 0) {// 交互
                            String url = "http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action";
                            // Voice uses media type 1 on the interaction endpoint and a separate
                            // voice endpoint for homework.
                            upInteractionFile(1, url_key, url);
                        } else if (jsAppType == 1) {// 家庭作业
                            String url = "http://www.school-portal.example:8080/api/student/answer/uploadVoice";
                            upLoadFile(url_key, url);
                        }
                    }
                }
            }
        }
    }

    /**
     * code=200成功
     *
     * @param path 文件路径
     * @param url  上传服务器地址
     */
    private void upLoadFile(String path, String url) {
        // FileTransferImpl builds the upload request and supplies the shared client used to
        // enqueue it.
        Request request = new FileTransferImpl().newUpload(path, url);
        // enqueue runs its callbacks on an OkHttp background thread, so every UI change is posted
        // with runOnUiThread.
        FileTransferImpl.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(YFWebActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + String.valueOf(e));
                        mPbShow.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    // The body is read here on the background thread; only the resulting string
                    // crosses to the main thread.
                    final String result = response.body().string();
                    LogUtils.d(TAG, "upLoadFile" + "-----" + "result" + "-----" + result);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            upFileResult(result);
                        }
                    });
                } else {
                    // Any status other than 200 closes the response and reuses onFailure, e.g. a
                    // 500 logs code 500 and shows the failure toast.
                    response.close();
                    onFailure(call, new IOException("code " + code));
                }
            }
        });
    }

    private void upFileResult(String result) {
        LogUtils.d(TAG, "upFile" + "-----" + "result" + "-----" + result);
        // A null result shows the data-error toast and leaves the progress bar as it is.
        if (result == null) {
            ToolUtils.shortTimeToast(YFWebActivity.this, "数据异常");
        } else {

            UpFileBean bean = JSON.parseObject(result, UpFileBean.class);
            int code = bean.getCode();

            // Server code 0 means success: with jsQid 12 and callback cb the page receives
            // javascript:cb('12','0','<dataJson>'), where dataJson comes from
            // ToolUtils.getDataJson with the id and url.
            if (code == 0) {
                int id = bean.getId();
                String photoUrl = bean.getUrl();
                String dataJson = ToolUtils.getDataJson(id, photoUrl);
                // 调用js回调方法,返回图片ID和url
                wv.loadUrl("javascript:" + jsCallBack + "(" + "\'" + jsQid + "\'" + "," + "\'" + code + "\'" + "," + "\'" + dataJson + "\'" + ")");
                LogUtils.d(TAG, "返回给web的信息======javascript:" + jsCallBack + "(" + "\'" + jsQid + "\'" + "," + "\'" + code + "\'"
                        + "," + "\'" + dataJson + "\'" + ")");
                ToolUtils.shortTimeToast(YFWebActivity.this, "上传成功");
            } else {
                ToolUtils.shortTimeToast(YFWebActivity.this, "网络繁忙");
            }
            // Hidden for both server codes once a reply was parsed.
            mPbShow.setVisibility(View.GONE);

        }

    }

    private void upInteractionFile(int type, String path, String url) {
        // interactionUpload receives the media type, 0 for images and 1 for voice, in addition to
        // path and endpoint.
        Request request = new FileTransferImpl().interactionUpload(type, path, url);
        FileTransferImpl.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToolUtils.shortTimeToast(YFWebActivity.this, "上传失败");
                        LogUtils.d(TAG, "onFailure----ioException----" + String.valueOf(e));
                        mPbShow.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    final String result = response.body().string();
                    LogUtils.d(TAG, "upInteractionFile" + "-----" + "result" + "-----" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upInteractionResult(result);
                        }
                    });
                } else {
                    response.close();
                    // Same handling as upLoadFile: non-200 replies are treated as failures with
                    // the code in the message.
                    onFailure(call, new IOException("code " + code));
                }
            }
        });
    }

    private void upInteractionResult(String result) {
        LogUtils.d(TAG, "upInteractionResult-----result-----" + result);
        if (result == null) {
            ToolUtils.shortTimeToast(YFWebActivity.this, "数据异常");
        } else {
            LogUtils.d(TAG, "upInteractionResult==================");
            InteractionUpFileBean bean = JSON.parseObject(result, InteractionUpFileBean.class);
            int code = bean.getCode();
            if (code == 0) {
                // The interaction reply names its id mediaId; the page receives the same callback
                // shape as from upFileResult.
                int id = bean.getMediaId();
                String photoUrl = bean.getUrl();
                String dataJson = ToolUtils.getDataJson(id, photoUrl);
                // 调用js回调方法,返回图片ID和url
                wv.loadUrl("javascript:" + jsCallBack + "(" + "\'" + jsQid + "\'" + "," + "\'" + code + "\'" + "," + "\'" + dataJson + "\'" + ")");
                LogUtils.d(TAG, "返回给web的信息======javascript:" + jsCallBack + "(" + "\'" + jsQid + "\'" + "," + "\'" + code + "\'"
                        + "," + "\'" + dataJson + "\'" + ")");
                ToolUtils.shortTimeToast(YFWebActivity.this, "上传成功");
            } else {
                ToolUtils.shortTimeToast(YFWebActivity.this, "网络繁忙");
            }
            mPbShow.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four fields are exactly what onCreate restores, so a capture returning to a
        // recreated activity still uploads and calls the right function.
        outState.putString("mFilePath", mFilePath);
        outState.putInt("jsAppType", jsAppType);
        outState.putInt("jsQid", jsQid);
        outState.putString("jsCallBack", jsCallBack);
    }

    @Override
    protected void onDestroy() {
        // Navigation is shown again whenever this activity is destroyed, so a lesson that hid it
        // does not leave it hidden.
        sendBroadcast(SHOW_HOME);
        if (wv != null) {
            // wv is static, so this destroys whichever WebView was bound last.
            wv.destroy();
        }

        if (netWorkChangeBroadcastReceiver != null) {
            // Balances the registration made in onCreate by setBroad.
            unregisterReceiver(netWorkChangeBroadcastReceiver);
        }
        // Drops queued input messages and the delayed hide-navigation runnable so none run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    /**
     * 1.创建覆盖webview的类
     */
    private class YFViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d(TAG, "shouldOverrideUrlLoading");
            boolean isShow = false;
            if (url.startsWith("scheme:") || url.endsWith("scheme:")) {
                // 打开其它app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                isShow = true;
            } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                isShow = true;
            } else if (!Uri.parse(dynamicUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                // 只在本站的页面开放AndroidService，其它网站交给系统打开
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                isShow = true;
            }
            return isShow;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            LogUtils.d(TAG, "加载方法onReceivedHttpError" + "---" + errorResponse + "--" + "code" + "--" + errorResponse.getEncoding());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LogUtils.d(TAG, "加载方法onReceivedError" + "======" + "Above Android5.0" + "======");
            // Only main-frame failures switch to the error layout; failed subresources such as
            // images leave the page showing.
            if (request.isForMainFrame()) {
                initErrorView();
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "加载方法onReceivedError" + "======" + "Under Android5.0" + "======");
            // This overload has no request to check, so any reported error shows the error layout.
            initErrorView();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * 2.覆盖返回按钮
     */
    private class YFOnKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            LogUtils.d(TAG, "onKey");
            // 返回键只在按下时处理一次
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {

                // After stepping back, the page is told through its onBackBtnClicked function.
                wv.goBack();
                // 1先加载网页上的按钮对应的js内容
                LogUtils.d(TAG, "keycode" + "==1==" + keyCode);
                wv.loadUrl("javascript:onBackBtnClicked()");
                return true;

            } else {
                LogUtils.d(TAG, "keycode" + "=2===" + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mAppName.equals("com.galvanor.YFJYStudentWeb.activity.YFWebActivity")) {
                        // 学习活动中不允许返回退出
                        if (currentType == 1) {
                            return true;
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // Volume keys are consumed while the WebView has focus, so they don't change
                    // the volume.
                    LogUtils.d(TAG, "====KEYCODE_VOLUME_DOWN=====" + "keyCode" + "===" + keyCode);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    LogUtils.d(TAG, "====KEYCODE_VOLUME_UP=====" + "keyCode" + "===" + keyCode);
                    return true;
                }

            }

            // Other keys are not consumed and reach the default handling.
            return false;
        }

    }

    /**
     * 3.设置WebChromeClient
     */
    private class YFChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            LogUtils.d(TAG, "onProgressChanged===" + progress + "%");
            // The spinner hides once progress reaches 80 of 100, before the page fully finishes:
            // 79 keeps it, 80 hides it. Only initView and the upload paths show it again.
            if (progress >= 80) {
                mPbShow.setVisibility(View.GONE);
            }
        }

    }
}
