/*
 * Hosts a web page in a WebView and lets that page's JavaScript ask the device for voice, photo or
 * hand-drawn input, then uploads the captured file and reports the result back to a page function.
 * Bridge methods on the "AndroidService" object store the callback name, question id and jsAppType
 * in fields, check permissions, and post a message to handler, which opens the camera or another
 * app's activity. onActivityResult takes the resulting file path and uploads it to one of two
 * endpoints chosen by jsAppType. The upload result handlers then call the stored JavaScript
 * callback through a javascript: URL. When a permission is missing, showPerDialog, the system
 * request and onRequestPermissionsResult (keyed by mPerType) carry the flow on, and
 * onSaveInstanceState keeps the photo path and js fields across recreation.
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
import okhttp3.Request;
import okhttp3.Response;

public class SelfLearningActivity extends Activity {
	private WebView wv;
	private static final String TAG = "SelfLearningActivity---";
	/**
	 * Static, so it is shared by every instance. It is set by getUrl and also read by YFViewClient
	 * to decide which hosts stay inside the WebView.
	 */
	private static String dynamicUrl = null;           
	/**
	 * Path of the file produced by the camera, drawing board or recorder; it is what gets
	 * uploaded.
	 */
	private String url_key;  
	
	/**
	 * Appended verbatim to the base page address; it stays empty when the intent carries no
	 * "postfix" extra.
	 */
	private String mPostFix = ""; 
	/**
	 * Holds -1 when the intent has no "classId" extra.
	 */
	private int mClassId;
	/**
	 * Where the camera is told to write the photo. It is saved in onSaveInstanceState because the
	 * activity may be recreated while the camera app is in front.
	 */
	private String mFilePath;
	/**
	 * Class name of the component in the launching intent; it is only logged.
	 */
	private String mAppName;
	
	private RelativeLayout mHtmlLayout;
	private RecorderDialog recorderDialog;
	private TextView mTvError;
	private TextView mTvAgain;
	private ProgressBar mPbProgress;
	private View mBtnRefresh;
	/**
	 * Last network state seen by netWorks, so the error layout is inflated only when the state
	 * changes; the retry button resets it to null.
	 */
	private NetworkInfo.State mConnectedState;
	private FrameLayout mContainerTv;
	private ProgressBar mPbShow;

	//js的参数
	private int jsQid = 0;
	/**
	 * Name of the page function that receives upload results. Every bridge call overwrites it, so
	 * only the most recent request's callback is invoked.
	 */
	private String jsCallBack = null;
	private String jsUrl = null;
	private String jsData = null;
	private String jsMethod = null;
	/**
	 * 0 routes uploads to the interaction endpoint and 1 to the self-study endpoint; any other
	 * value uploads nothing.
	 */
	private int jsAppType = 0;
	private String jsTeacherCallBack;
	
	private static final int HIDE_HOME = 0X01;
	private static final int SHOW_HOME = 0X02;
	private static final int HTTP_REQUEST_STATE = 3;
	/**
	 * Request codes passed to the system permission request; onRequestPermissionsResult ignores
	 * them and decides by mPerType instead.
	 */
	private static final int PER_RECORD_STORAGE = 0X04;
	private static final int PER_WRITE_CAMERA_STORAGE = 0X05;
	private static final int PER_CAMERA_STORAGE = 0X06;
	//同意权限说明后要继续的输入 1 语音 2 拍照 3 画板
	private int mPerType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the activity was recreated, for example while the camera was
		// open. Restoring these fields lets onActivityResult read the photo from the right path
		// and call the right page function.
		if (savedInstanceState != null) {
			//拍照时界面被重建，恢复照片路径和js参数
			mFilePath = savedInstanceState.getString("mFilePath");
			jsAppType = savedInstanceState.getInt("jsAppType");
			jsQid = savedInstanceState.getInt("jsQid");
			jsCallBack = savedInstanceState.getString("jsCallBack");
		}
		setContentView(R.layout.activity_self_learning);
		// Must run before getUrl, because getUrl appends mPostFix to the page address.
		getPostFix();
		getUrl();
		// Binds the views and loads dynamicUrl only when the device reports a connected network.
		netWorks();
	}

	/**
	 * Looks views up in the current content view, so it must follow setContentView of the main
	 * layout, which the retry button does first.
	 */
	private void netWorks() {
		LogUtils.d(TAG, "judgeNetState");
		wv = (WebView) findViewById(R.id.web_view);
		mHtmlLayout  = (RelativeLayout) findViewById(R.id.html_layout);
		mContainerTv = (FrameLayout) findViewById(R.id.container_tv);
		mPbShow = (ProgressBar) findViewById(R.id.pb_yf_self);
		mPbShow.setVisibility(View.VISIBLE);
		
		NetworkInfo.State connectedState = ToolUtils.getNWConnectedState(getApplicationContext());
		if(connectedState == NetworkInfo.State.CONNECTED){
			loadWebView(dynamicUrl);
		}else{
			// On the first call mConnectedState is null, so an offline start always shows the
			// error layout; repeated calls with the same offline state do not inflate it again.
			if(mConnectedState != connectedState){
				initErrorView();
			}
		}
		
		mConnectedState = connectedState;
	}
	protected void initErrorView() {
		setContentView(R.layout.activity_web_error);
		mTvError = (TextView) findViewById(R.id.tv_error_content);
		mTvAgain = (TextView) findViewById(R.id.tv_connect_again);
		mPbProgress = (ProgressBar) findViewById(R.id.pb_progress);
		mTvAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the stored state makes netWorks treat the next result as a change, so a
				// retry that is still offline shows the error layout again.
				mConnectedState = null;
				setContentView(R.layout.activity_self_learning);
				netWorks();
			}
		});
	}
	/**
	 * Hides the loading spinner and shows page-requested full-screen views, such as HTML5 video,
	 * in mContainerTv.
	 */
	private class YFChromeClient extends WebChromeClient{

        @Override
        public void onProgressChanged(WebView view, int progress) {
            LogUtils.d(TAG, "onProgressChanged===" + progress + "%");
            // The spinner is hidden once progress reaches 90 or more, before the page reports 100.
            if(progress >= 90){
            	mPbShow.setVisibility(View.GONE);
            }
        }
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			//android 定制view的逻辑
			fullScreen();
			// The custom view replaces the WebView on screen. fullScreen flips the orientation on
			// entry and again on exit, so leaving restores the starting orientation.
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
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void loadWebView(String url) {
    	LogUtils.d(TAG, "loadWebView - url = " + url);
    	try {
			if(wv != null){
				wv.clearCache(true);
			}
			wv.reload();
			wv.requestFocus();
			wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			wv.setWebChromeClient(new YFChromeClient());
			
			WebSettings webSettings = wv.getSettings(); //获取webview的设置
			webSettings.setJavaScriptEnabled(true); // 允许JavaScript执行。
			webSettings.setDefaultTextEncodingName("UTF-8"); // 设置当前的网页格式编码
			
			//添加JavascriptInterface到wv上,暴露给js
			wv.addJavascriptInterface(getHtmlObject(), "AndroidService");
			
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
			webSettings.setAllowFileAccess(true); // 允许访问文件
			webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
			webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小	
			// Decides which links stay inside the WebView and shows the error layout when the main
			// frame fails.
			wv.setWebViewClient(new YFViewClient());
			wv.loadUrl(url); 
			LogUtils.d(TAG, "loadUrl---------" + url); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	@JavascriptInterface
	private Object getHtmlObject() {
		LogUtils.d(TAG, "getHtmlObject");
		return new Object() {
			// One message taken from handler's pool when the object is built and shared by every
			// bridge method. Sending Message.obtain(msg) posts a copy, so the shared instance is
			// never itself enqueued.
			Message msg = handler.obtainMessage();

			@JavascriptInterface
			public void voiceInput(int appType , int question_id ,String onVoiceInputCallback) {
				boolean isPermission =PermissionUtils.checkPermission(SelfLearningActivity.this ,Manifest.permission.WRITE_EXTERNAL_STORAGE);	
				boolean isRecord=PermissionUtils.checkPermission(SelfLearningActivity.this, Manifest.permission.RECORD_AUDIO);
				
				// Stored before the permission checks so the values are still there when the flow
				// resumes after a grant.
				jsAppType = appType;
				jsQid = question_id;
				jsCallBack = onVoiceInputCallback;
				
				LogUtils.d(TAG, "voiceInput");
				
				// Runtime permissions exist from API 23, so older devices go straight to the
				// input.
				if((PermissionUtils.getSDKVersionNumber()>=23)&&(!isPermission)){
					showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PER_WRITE_CAMERA_STORAGE,getString(R.string.per_text_write),msg,1);//1 等于语音权限请求
				}else if((PermissionUtils.getSDKVersionNumber()>=23)&&(!isRecord)){
					showPerDialog(new String[]{Manifest.permission.RECORD_AUDIO},PER_RECORD_STORAGE,getString(R.string.per_text_record),msg,1);
				}else{
					msg.what = 0;
					handler.sendMessage(Message.obtain(msg));
				}
			
			}
			@JavascriptInterface
			public void cameraInput(int appType , int question_id ,String onCameraInputCallback) {
				jsAppType = appType;
				jsQid = question_id;
				jsCallBack = onCameraInputCallback;
				boolean isPermission =PermissionUtils.checkPermission(SelfLearningActivity.this ,Manifest.permission.WRITE_EXTERNAL_STORAGE);	
				boolean isCamera=PermissionUtils.checkPermission(SelfLearningActivity.this , Manifest.permission.CAMERA);
				LogUtils.d(TAG, "cameraInput isPermission 1="+isPermission+"--isCameraPre =");
				if((PermissionUtils.getSDKVersionNumber()>=23)&&(!isPermission)){
				  LogUtils.d(TAG, "cameraInput isPermission 2="+isPermission+"--isCameraPre =");
					showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PER_WRITE_CAMERA_STORAGE,getString(R.string.per_text_write),msg,2);//2 等于写入和照相权限请求
				}else if((PermissionUtils.getSDKVersionNumber()>=23)&&(!isCamera)){
					showPerDialog(new String[]{Manifest.permission.CAMERA},PER_CAMERA_STORAGE,getString(R.string.per_text_camera),msg,2);//2=拍照权限
				}else{
					msg.what = 1;
					handler.sendMessage(Message.obtain(msg));
				}
			}
			
			@JavascriptInterface
			public void handInput(int appType , int question_id ,String onHandInputCallback) {
				jsAppType = appType;
				jsQid = question_id;
				jsCallBack = onHandInputCallback;
				LogUtils.d(TAG, "handInput");
				boolean isPermission =PermissionUtils.checkPermission(SelfLearningActivity.this ,Manifest.permission.WRITE_EXTERNAL_STORAGE);	
				//动态申请写入权限
				if((PermissionUtils.getSDKVersionNumber()>=23)&&(!isPermission)){
					showPerDialog(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PER_WRITE_CAMERA_STORAGE,getString(R.string.per_text_write),msg,3);
				}else{
					msg.what = 2;
					handler.sendMessage(Message.obtain(msg));
				}
			
			}
			@JavascriptInterface
			public void voiceSdk(int appType, String srcName, final String onVoiceCallBack){
				AndPermission.with(SelfLearningActivity.this)
						.permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.onGranted(new Action() {
							@Override
							public void onAction(List<String> permissions) {
								recorderDialog = new RecorderDialog(SelfLearningActivity.this, srcName, new RecorderDialog.OnRecordListener() {
									@Override
									public void onStopRecord(String result, String path) {
										// The result goes inside a single-quoted JavaScript
										// string, so quotes are escaped; for example it's becomes
										// it\'s.
										String replaceStr = result.replace("'", "\\'");
										if (wv != null) {
											wv.loadUrl("javascript:" + onVoiceCallBack + "('"+ replaceStr +"')");
										}
										// Dismisses the dialog only if it is still showing.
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
						Toast.makeText(SelfLearningActivity.this, "权限被拒绝,请前往设置界面手动开启", Toast.LENGTH_SHORT).show();
					}
				}).start();
			}

			/**
			 * 保存js发起http请求的参数
			 * @param url web请求的url
			 * @param method web请求方式
			 * @param data web数据
			 * @param callback web返回方法
			 */
			@JavascriptInterface
			public void httpRequest(String url,String method, String data, String callback){
				jsUrl = url;
				jsMethod = method;
				jsData = data;
				jsCallBack = callback;
				msg.what = HTTP_REQUEST_STATE;
				handler.handleMessage(msg);
			}
			/**
			 * 把sdk登录的token传给js
			 */
			@JavascriptInterface
			public void getUserToken(){
				// WebView methods must be called on the main thread, so the call back into the
				// page's global getToken function is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wv.loadUrl("javascript:getToken('YOUR_SDK_TOKEN')");
					}
				});
			}
			@JavascriptInterface
			public void goHome(){
				LogUtils.d(TAG, "goHome");
				// Closing the activity leads to onDestroy, which detaches and destroys the
				// WebView.
				finish();
			}
		};
	}
	//权限申请说明对话框，拒绝则退出界面
	private void showPerDialog(String[] perStr,final int requestCode ,String msg,final Message message,final int type) {
		LogUtils.d(TAG, "- showPerDialog  type=-"+type+"- message -"+message);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.per_title))
            .setMessage(msg)
            .setNegativeButton(getString(R.string.per_agree), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// The grant arrives later through onRequestPermissionsResult on the main
                	// thread, so setting mPerType after the request still happens before the
                	// result is read.
                	PermissionUtils.requestPermission(SelfLearningActivity.this, perStr, requestCode);
                	//授权结果在onRequestPermissionsResult中继续对应的输入
                	mPerType = type;
                }
            })
            .setCancelable(false)
            .setPositiveButton(getString(R.string.per_refuse), new DialogInterface.OnClickListener() {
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
			if(type==1){
				//再次判断录制权限
				boolean isRecord=PermissionUtils.checkPermission(SelfLearningActivity.this, Manifest.permission.RECORD_AUDIO);
				LogUtils.d(TAG, "- showPerDialog  isRecord=-"+isRecord);
				if(!isRecord){
					PermissionUtils.requestPermission(SelfLearningActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PER_RECORD_STORAGE);
				}else{
					message.what = 0;
					// This callback already runs on the main thread, so handleMessage executes
					// right away.
					handler.handleMessage(message);
				}
			}else if(type==2){
				//再次判断拍照权限
				boolean isCamera=PermissionUtils.checkPermission(SelfLearningActivity.this, Manifest.permission.CAMERA);
				if(!isCamera){
					PermissionUtils.requestPermission(SelfLearningActivity.this, new String[]{Manifest.permission.CAMERA}, PER_CAMERA_STORAGE);
				}else{
					message.what = 1;
					handler.handleMessage(message);
				}
			}else if(type==3){
				message.what = 2;
				handler.handleMessage(message);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				//语音输入
				try {
					// Targets another app's activity by explicit class name; if it is not
					// installed, startActivityForResult throws and the toast is shown.
					Intent i_voice = new Intent("com.galvanor.exercise.activity.RECORDDIALOGACTIVITY");
					i_voice.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.RecordDialogActivity");
					startActivityForResult(i_voice, 4);
				} catch (Exception e) {
					Toast.makeText(SelfLearningActivity.this,"pad中还没有安装语音插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1: {
				//拍照输入，照片保存到相册目录
				Intent i_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				mFilePath = Environment.getExternalStorageDirectory().getPath();
				String cameraDir = mFilePath + "/DCIM/Camera/";
				// The millisecond clock is cast to int, keeping its low 32 bits, so the name can
				// be negative; 1,700,000,000,000 gives -807049216.jpg.
				mFilePath = cameraDir + (int) System.currentTimeMillis() + ".jpg";
				LogUtils.d("camera==", "mFilePath---" + mFilePath);
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DATA, mFilePath);
				// Inserts a MediaStore row pointing at mFilePath and passes its content Uri as
				// EXTRA_OUTPUT so the camera writes the full image there.
				Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				i_photo.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(i_photo, 8);
				break;
			}
			case 2:
				//手写输入
				try {
					Intent i_draw = new Intent("com.galvanor.exercise.activity.DRAWBOARDACTIVITY");
					i_draw.setClassName("com.galvanor.exercise", "com.galvanor.exercise.activity.DrawBoardActivity");
					startActivityForResult(i_draw, 22);
				} catch (Exception e) {
					Toast.makeText(SelfLearningActivity.this,"pad中还没有安装画板插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Removes the WebView from its parent before destroying it.
		mHtmlLayout.removeView(wv);
		wv.destroy();
		super.onDestroy();
	}
	 
	 /**
	  * Toggles orientation: portrait becomes landscape, and any other orientation becomes
	  * portrait.
	  */
	 private void fullScreen(){
	        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){//竖屏
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }else{
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	    }
	 
	/**
	 * 拼接该界面首先显示的网页url并加载
	 */
	private void getUrl() {
		// The postfix is appended with no separator, so it must carry its own ? or & characters.
		dynamicUrl = "http://www.learning.example:8080/student/practice.html" + mPostFix;
		mAppName = getIntent().getComponent().getClassName();
		LogUtils.d(TAG, "- getUrl - dynamicUrl =  " + dynamicUrl);
		LogUtils.d(TAG, "- getUrl - mAppName =  " + mAppName);
		if (dynamicUrl != null) {
			loadWebView(dynamicUrl);
		}
	}
	/**
	 * 从intent获取url后缀postfix和班级号码classId，并保存classId
	 */
	private void getPostFix() {
		Intent intent = getIntent();
		if(intent != null){
			if(intent.getStringExtra("postfix") != null){
				mPostFix = intent.getStringExtra("postfix");
				LogUtils.d(TAG, "mPostFix = =" + mPostFix);
			}	
			// getIntExtra defaults to -1, so both branches store -1 when the extra is missing. The
			// value is persisted under "classId", overwriting any earlier value, even with -1.
			if(-1 != intent.getIntExtra("classId", -1)){
				mClassId = intent.getIntExtra("classId", -1);
			}else{
				mClassId = -1;
			}
			LogUtils.d(TAG, "mPostFix = mClassId=" + mClassId);
			SpUtils.setInt(this, "classId", mClassId);
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		
		//jsAppType  0=电子白板  1=自习室
		if(requestCode == 8 && resultCode == Activity.RESULT_OK){
			LogUtils.d(TAG, "onActivityResult---data1---" + data);
			/**
			 * 调取相机
			 */
			if(data != null && data.getExtras() != null){
				Bundle bundle = data.getExtras();
				LogUtils.d(TAG, "onActivityResult---bundle---" + bundle);
				if(bundle != null){		    
					Bitmap photo=(Bitmap)bundle.get("data");
					url_key = ToolUtils.ImageDisplay(photo, "/sdcard/bitName");
						mPbShow.setVisibility(View.VISIBLE);
					LogUtils.d(TAG, "onActivityResult---data---" + url_key);
					if(jsAppType == 0){
						//调用会话拍照
					    upInteractionFile(0, url_key, "http://www.learning.example:8080//eims/resource/fileUpload_uploadMedia.action");
					}else if(jsAppType == 1){
						//调用自习拍照
						upLoadFile(url_key, "http://www.learning.example:8080/api/student/answer/uploadImage");
					}
				}				
			}else{
				// 未返回data时读取拍照保存的文件
				Bitmap bitmap = ToolUtils.getimage(mFilePath);				
				url_key = ToolUtils.ImageDisplay(bitmap, "/sdcard/bitName");
					mPbShow.setVisibility(View.VISIBLE);
				LogUtils.d(TAG, "onActivityResult---data---" + url_key);
				// Recycled once the file path has been produced, because the upload reads from the
				// file.
				bitmap.recycle();
				if(jsAppType == 0){
					//调用会话拍照
				    upInteractionFile(0, url_key, "http://www.learning.example:8080//eims/resource/fileUpload_uploadMedia.action");
				}else if(jsAppType == 1){
					//调用自习拍照
					upLoadFile(url_key, "http://www.learning.example:8080/api/student/answer/uploadImage");
				}
				LogUtils.d(TAG, "onActivityResult---jsAppType---" + jsAppType);
			}						
		}else if(requestCode == 22 && resultCode == Activity.RESULT_OK){
			//表示画板的返回
			if(data != null){
				Bundle bundle = data.getExtras();
				if(bundle != null){
					// The drawing board returns the saved file's path in the "url_key" extra.
					url_key = bundle.getString("url_key");
						mPbShow.setVisibility(View.VISIBLE);
					LogUtils.d(TAG, "onActivityResult---url_key---draw---" + url_key);
					if(jsAppType == 0){
					  //调用会话画板
					    upInteractionFile(0, url_key, "http://www.learning.example:8080//eims/resource/fileUpload_uploadMedia.action");
					}else if(jsAppType == 1){
						//调用自习画板
						upLoadFile(url_key, "http://www.learning.example:8080/api/student/answer/uploadImage");
					}
				}
			}
		}else if(requestCode == 4 && resultCode == Activity.RESULT_OK){
			//录音
			if(data != null){
				Bundle bundle = data.getExtras();
				if(bundle != null){
					// The recorder returns its file path in the same "url_key" extra.
					url_key = bundle.getString("url_key");
						mPbShow.setVisibility(View.VISIBLE);
					LogUtils.d(TAG, "onActivityResult---url_key---voice---" + url_key);
					if(jsAppType == 0){
						//调用会话语音
					    upInteractionFile(1, url_key, "http://www.learning.example:8080//eims/resource/fileUpload_uploadMedia.action");
					}else if(jsAppType == 1){
						//调用自习语音
						upLoadFile(url_key, "http://www.learning.example:8080/api/student/answer/uploadVoice");
					}
				}
			}
		}
	}
	//文件上传
	private void upLoadFile(String path,String url){
		// Enqueued on OkHttp's own threads, so every UI change is posted with runOnUiThread. A
		// status other than 200 closes the response and goes through onFailure, which hides the
		// spinner and shows the failure toast.
		Request request = new FileTransferImpl().newUpload(path, url);
		FileTransferImpl.client.newCall(request).enqueue(new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, final IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
							ToolUtils.shortTimeToast(SelfLearningActivity.this, "上传失败");
						LogUtils.d(TAG, "onFailure----ioException----"+String.valueOf(e));
						mPbShow.setVisibility(View.GONE);
					}
				});
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if(response.code()==200){
					// string() reads and closes the body on the network thread before handing the
					// text to the main thread.
					final String result = response.body().string();
					LogUtils.d(TAG, "upLoadFile-----result-----" + result);
					runOnUiThread(new Runnable() {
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
	
	//按返回键直接关闭界面
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes the screen instead of going back in WebView history; key
        // repeats go to the default handling.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
	@Override
	protected void onResume() {	
		super.onResume();	
		// Keeps the WebView's own pause state in step with the activity lifecycle.
		wv.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		wv.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves only what a pending photo or input upload needs after recreation; the httpRequest
		// fields are not saved.
		super.onSaveInstanceState(outState);
		outState.putString("mFilePath", mFilePath);
		outState.putInt("jsAppType", jsAppType);
		outState.putInt("jsQid", jsQid);
		outState.putString("jsCallBack", jsCallBack);
	}
	//自习室文件上传结果
	private void upFileResult(String result){
		LogUtils.d(TAG, "upFile-----result-----"+result);
		if(result == null){
			ToolUtils.shortTimeToast(SelfLearningActivity.this, "数据异常");
		}else{
			UpFileBean bean = JSON.parseObject(result, UpFileBean.class);
			int code = bean.getCode();
			if(code == 0){
				int id = bean.getId();
				String photoUrl = bean.getUrl();
				String dataJson = ToolUtils.getDataJson(id, photoUrl);
				wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid+"','"+ code +  "','" +dataJson+ "')");
				LogUtils.d(TAG, "返回给web的信息======javascript:" + jsCallBack + "('" + jsQid+"','"+ code +  "','" +dataJson+ "')");
				ToolUtils.shortTimeToast(SelfLearningActivity.this, "上传成功");
			}else{
				ToolUtils.shortTimeToast(SelfLearningActivity.this, "网络繁忙");
			}
			
			mPbShow.setVisibility(View.GONE);
		}

	}
	//电子白板文件上传
	private void upInteractionFile(int type,String path,String url){
		// Works like upLoadFile but builds the request with the media kind, and routes the body to
		// upInteractionResult.
		Request request = new FileTransferImpl().interactionUpload(type,path, url);
		FileTransferImpl.client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
							ToolUtils.shortTimeToast(SelfLearningActivity.this, "上传失败");
						LogUtils.d(TAG, "onFailure----ioException----"+String.valueOf(e));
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
	//电子白板文件上传结果
	private void upInteractionResult(String result){
		LogUtils.d(TAG, "upInteractionResult-----result-----"+result);
		if(result == null){
			ToolUtils.shortTimeToast(SelfLearningActivity.this, "数据异常");
		}else{
			LogUtils.d(TAG, "upInteractionResult==================");
			InteractionUpFileBean bean = JSON.parseObject(result, InteractionUpFileBean.class);
			int code = bean.getCode();
			if(code == 0){
				int id = bean.getMediaId();
				String photoUrl = bean.getUrl();
				String dataJson = ToolUtils.getDataJson(id, photoUrl);
				wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid+"','"+ code +  "','" +dataJson+ "')");
				LogUtils.d(TAG, "返回给web的信息======javascript:" + jsCallBack + "('" + jsQid+"','"+ code +  "','" +dataJson+ "')");
				ToolUtils.shortTimeToast(SelfLearningActivity.this, "上传成功");
			}else{
				ToolUtils.shortTimeToast(SelfLearningActivity.this, "网络繁忙");
			}
			
			mPbShow.setVisibility(View.GONE);
		}
	}
	private class YFViewClient extends WebViewClient{
	
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtils.d(TAG, "shouldOverrideUrlLoading");
			boolean result = false;
			if (url.startsWith("scheme:") || url.endsWith("scheme:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				SelfLearningActivity.this.startActivity(intent);
				result = true;
			} else if (url.startsWith("http:") || url.startsWith("https:")) {
				//需要加载http, https开头的url；只在本站的页面开放AndroidService，其它网站交给系统打开
				if (!Uri.parse(dynamicUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
					SelfLearningActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					result = true;
				}
			} else {
				result = true;
			}

			return result;
		}
		/**
		 * http请求加载错误
		 */
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			// HTTP error statuses are only logged; the page stays as it is.
			LogUtils.d(TAG, "加载方法onReceivedHttpError---" + errorResponse + "--code--" + errorResponse.getEncoding());
			super.onReceivedHttpError(view, request, errorResponse);
		}
		/**
		 * 网络加载错误处理(新版API)
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			LogUtils.d(TAG, "加载方法onReceivedError======Above Android5.0======");
			// Only a failure of the main document swaps in the error layout; a failed image or
			// script is ignored.
			if (request.isForMainFrame()) {
				initErrorView();
			}
			super.onReceivedError(view, request, error);
		}
		
		/**
		 * 网络加载错误处理(旧版API)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtils.d(TAG, "加载方法onReceivedError======Under Android5.0======");
			// The older callback carries no frame information, so any reported error shows the
			// error layout.
			initErrorView();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
