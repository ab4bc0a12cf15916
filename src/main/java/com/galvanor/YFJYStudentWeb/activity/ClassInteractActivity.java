/*
 * Hosts the classroom-interaction web page and connects it to the local WebSocket service. On
 * creation it reads the postfix and class id, registers one receiver and checks the network. On
 * Wi-Fi, or after the user accepts the mobile-data prompt, it starts ExcelHtmlPollService and
 * waits for the DOWN_FINISHED broadcast, which binds WebSocketService. When the service reports a
 * connection, the status view switches to content and the WebView loads the portal page with an
 * AndroidService JavaScript object. Calls on that object are routed to a Handler, OkHttp requests
 * or plugin activities, and results return to the page as JavaScript callbacks. Service
 * instructions open or close courseware, toggle the system bars and are echoed to the page through
 * onSyncStatus.
 */
package com.galvanor.YFJYStudentWeb.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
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
import com.galvanor.YFJYStudentWeb.YFWebApplication;
import com.galvanor.YFJYStudentWeb.bean.ControlList;
import com.galvanor.YFJYStudentWeb.bean.InteractionUpFileBean;
import com.galvanor.YFJYStudentWeb.bean.UpFileBean;
import com.galvanor.YFJYStudentWeb.db.OfficeDao;
import com.galvanor.YFJYStudentWeb.flowservice.AppStatusService;
import com.galvanor.YFJYStudentWeb.interf.HttpConnectManager;
import com.galvanor.YFJYStudentWeb.interf.OnWebSocketListener;
import com.galvanor.YFJYStudentWeb.okhttp.dao.daoImpl.FileTransferImpl;
import com.galvanor.YFJYStudentWeb.service.ExcelHtmlPollService;
import com.galvanor.YFJYStudentWeb.service.WebSocketService;
import com.galvanor.YFJYStudentWeb.util.LogUtils;
import com.galvanor.YFJYStudentWeb.util.NetOpinionUtils;
import com.galvanor.YFJYStudentWeb.util.SpUtils;
import com.galvanor.YFJYStudentWeb.util.ToolUtils;
import com.galvanor.YFJYStudentWeb.util.ZipExtractorTask;
import com.galvanor.YFJYStudentWeb.view.MultipleStatusView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课堂互动界面
 */
public class ClassInteractActivity extends Activity {

    private static final String TAG = "ClassInteractActivity";

	/**
	 * Set in onCreate and onResume, and read by the static doZipExtractorWork, which hands it to
	 * ZipExtractorTask as its context.
	 */
	private static ClassInteractActivity instance = null;
    /**
     * Static, so the service listener, the JavaScript bridge and the upload callbacks all reach
     * the same view. It is reassigned from the layout each time findContentView runs.
     */
    private static WebView wv = null;
    public static final String SHOW_PROGRESS = "com.yf.activity.updateMessage";
    public static final String DISMISS_PROGRESS = "com.yf.activity.downloadFinish";
    public static final String DOWN_FINISHED = "com.yf.interaction.finished";
    public static final String FLOW_WINDOW_CLICK = "com.yf,interaction.flow";

	/**
	 * Replaced in onResume by the current default display size, so the 720 by 1080 default only
	 * holds until the first resume.
	 */
	public static Point phonePoint = new Point(720,1080); // 屏幕宽高，默认宽720高1080
    private ProgressBar mPbShow;
	private String localUrl;
	private String localData;
	private String localCallback;
	private String jsTeacherCallBack;
	private String jsSourceUrl;

    private String mPostFix;
    private int mClassId;

	private int jsAppType;
	private int jsQid = 0;
	private String jsCallBack = null;
	private String jsUrl = null;
	private String jsData = null;
	private String jsMethod = null;
	private Object mUrl;
	private ProgressBar mPbProgress;
	private int currentType;
	private String mFilePath;
    private NetworkInfo.State mConnectedState;

    public static final int STATUS_DOWN = 1;
    public static final int STATUS_UDP = 2;
    public static final int STATUS_SOCKET = 3;
    public static final int STATUS_WEBSOCKET = 4;
    /**
     * Records which connection stage last failed, as reported by connectError. The retry button
     * picks its recovery step from this value; 0 means no failure has been recorded, and retry
     * then does nothing.
     */
    private static int CURRENT_STATUS = 0;
    private static String LAST_STATUS = "";

	private TextView mTvError;
	private TextView mTvAgain;
	private View mBtnRefresh;
	private Button mBtnStopPlay;


	/**
	 * Set to -1 and never changed in the code shown here.
	 */
	private int mKid = -1;
	private int mType = -1;
	private String mAppName;
	private int mQid = -1;
	private int mCid = -1;
	private int mUid = -1;
	private String officeType = "";
	private String file = "file:///android_asset/ClassInteractionHtml.html";
	/**
	 * Set true in onServiceConnected; onDestroy and the floating-window handler unbind only while
	 * it is true.
	 */
	private boolean isBound = false;

	/**
	 * Built in getUrl from the fixed portal page plus the postfix. The page loads this URL, and
	 * shouldOverrideUrlLoading compares link hosts against its host.
	 */
	private static String dynamicUrl = null;
    /**
     * Controls whether findContentView shows the refresh button; nothing in the code shown here
     * sets it to true.
     */
    private static boolean isInteraction = false;

    private static final int HIDE_HOME = 1;
    private static final int SHOW_HOME = 2;
    private MultipleStatusView mStatusView;


    /**
     * Static and set on each service connection, so the retry listener can restart UDP or the
     * WebSocket through mWsService.
     */
    static WebSocketService.WebSocketClientBinder mBinder;
    static WebSocketService mWsService;

    /**
	 * 服务连接
	 */
	private ServiceConnection serviceConn = new ServiceConnection() {
		// Only clears isBound. The static binder and service references keep their last values.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBound = false;
			Log.d(TAG, "onServiceDisconnected - " + name);
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected - ");

			mBinder = (WebSocketService.WebSocketClientBinder) service;
            mWsService = mBinder.getService();
            mBinder.sendContent("xyz");
            isBound = true;

            // 监听WebSocket的连接状态和指令
			mWsService.setOnWebSocketListener(new OnWebSocketListener() {
                @Override
				public void isConnect(int state) {
                    LogUtils.d(TAG, "OnWebSocketListener - hadGetIp - " + state);
					isWSConnect(state, dynamicUrl);
				}
				@Override
				public void sendCommandToJs(String str) {
					LogUtils.d(TAG, "onServiceConnected - sendCommandToJs - " + str);
					sendToJs(str);
				}
                @Override
                public void connectError(int type) {
                    if (type == STATUS_UDP)
                        CURRENT_STATUS = STATUS_UDP;
                    else if (type == STATUS_SOCKET)
                        CURRENT_STATUS = STATUS_SOCKET;
                    else if (type == STATUS_WEBSOCKET)
                        CURRENT_STATUS = STATUS_WEBSOCKET;
                }
            });
		}
	};

	/**
	 * The state value 1 means connected. Because the outer runnable already runs on the UI thread,
	 * the nested runOnUiThread calls execute immediately. The order is: show content, look up the
	 * new views, load interUrl, start the floating window, then show the toast.
	 */
	private void isWSConnect(int state, String interUrl) {
		if (state == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initContentView();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findContentView();
                            loadWebView(interUrl);
							// 开启悬浮窗口
							openFlowWindow();
						}
					});
					Toast.makeText(ClassInteractActivity.this, getString(R.string.come_in_interaction), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			initErrorView();
		}
	}

	/**
	 * Parses the service command as JSON and reads its instruction field. "start" hides the system
	 * bars, "exit" shows them, "openCourseware" opens the file saved for url, and "closeOffice"
	 * closes it. Any other instruction is only forwarded. Every parsed command is then passed to
	 * the page's onSyncStatus. A string that is not valid JSON, or that has no instruction field,
	 * throws JSONException and is neither acted on nor forwarded.
	 */
	private void sendToJs(String str) {
		try {
			JSONObject job = new JSONObject(str);
			String instruction = job.getString("instruction");
			if (instruction.equals("start")) {
				sendBroadcastInClass(HIDE_HOME);
			} else if (instruction.equals("exit")) {
				sendBroadcastInClass(SHOW_HOME);
			}else if(instruction.equals("openCourseware")){
				String url = job.getString("url");
					openCourseWare(url);
			}else if (instruction.equals("closeOffice")) {
				closeCourseWare();
			}
			if (wv != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtils.d(TAG, "javascript:onSyncStatus('"+str+"')");
						// JSONObject.quote wraps the raw command in a quoted, escaped JavaScript
						// string literal, so quotes inside the JSON cannot end the argument early.
						wv.loadUrl("javascript:onSyncStatus(" + JSONObject.quote(str) + ")");
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run after the status view has switched to content, because the refresh button, WebView
	 * and progress bar are looked up from the current layout.
	 */
	private void findContentView() {
		mBtnRefresh = findViewById(R.id.bt_refresh);
		if (isInteraction){
			mBtnRefresh.setVisibility(View.VISIBLE);
			mBtnRefresh.setClickable(true);
		}else{
			mBtnRefresh.setVisibility(View.GONE);
			mBtnRefresh.setClickable(false);
		}
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Destroys the current WebView before netWorks. netWorks calls setContentView
				// again, so a new WebView is created when content is shown next.
				if (wv != null) {
					wv.destroy();
				}
				netWorks();
			}
		});
		wv = (WebView) findViewById(R.id.wv_yf);
		mPbShow = (ProgressBar) findViewById(R.id.pb_yf);
		mPbShow.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		instance = this;
		getPostFix();
		setBroad();
		getUrl();

		netWorks();
	}

	@Override
	protected void onResume() {
		instance = this;
		phonePoint = this.getHeightAndWidth(this);
		super.onResume();
	}

	/**
	 * 判断当前是否连网
	 */
    private void netWorks() {
		LogUtils.d(TAG, "judgeNetState");

		initViews();
		NetworkInfo.State connectedState = ToolUtils.getNWConnectedState(getApplicationContext());
		if(connectedState == NetworkInfo.State.CONNECTED){
			// The result is logged and branched on as a Wi-Fi flag.
			Boolean isWifi = NetOpinionUtils.checkNetworkConnection(instance);
            LogUtils.d(TAG, "- netWorks - isWifi =" + isWifi);
            if (isWifi) {
                initDownloadWait();
                Intent intent = new Intent(this, ExcelHtmlPollService.class);
                intent.putExtra("fromInteraction", true);
                startService(intent);
			} else {
				showMessageDialog();// 不是wifi：先提醒流量
			}
		} else {
			// mConnectedState is null on the first call, so the first offline check always shows
			// the no-network screen.
			if(mConnectedState!=connectedState){
				initNoNetView();
                sendBroadcastInClass(SHOW_HOME);
			}
		}
		initViewListener();
		mConnectedState = connectedState;
	}
	/**
	 * 流量提醒对话框
	 */
	private void showMessageDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("下载资源包")
				.setMessage("您现在不是使用的wifi，您可以点击取消切换网络")
				.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        initDownloadWait();
                        Intent intent = new Intent(ClassInteractActivity.this, ExcelHtmlPollService.class);
                        intent.putExtra("fromInteraction", true);
                        startService(intent);
					}
				})
				.setCancelable(false)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
				.create();
		dialog.show();
	}

	// 开启悬浮窗口
    public void openFlowWindow(){
		Intent service = new Intent();
		service.setClass(this, AppStatusService.class);
		startService(service);
    }

	/**
	 * Reads the size from the default display through the deprecated getWidth and getHeight, and
	 * returns it as a Point of width and height.
	 */
	public Point getHeightAndWidth(Activity activity) {
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		return new Point(width, height);
	}

	// 关闭悬浮窗口
    public void closeFlowWindow(){
        Intent stService = new Intent();
		stService.setClass(this, AppStatusService.class);
		stopService(stService);
    }

	/**
	 * 连接本地服务
	 */
	private void connectLocalServer() {
        initLoadingView();
        Intent intent = new Intent(this, WebSocketService.class);
		bindService(intent, serviceConn, BIND_AUTO_CREATE);
	}

	/**
	 * Replaces the whole content view. Any WebView, button or progress bar looked up earlier now
	 * belongs to the discarded layout.
	 */
	private void initViews() {
		setContentView(R.layout.activity_class_interact);
		mStatusView = (MultipleStatusView) findViewById(R.id.status_view);
	}

	/**
	 * Each status helper posts through runOnUiThread so it can be called from service or network
	 * threads. On the UI thread the change happens at once.
	 */
	private void initLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusView.showLoading();
            }
        });
	}
	private void initNoNetView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusView.showNoNetwork();
            }
        });
	}
    private void initDownloadWait() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusView.showDownloadWait();
            }
        });
    }
	private void initErrorView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusView.showError();
            }
        });
	}
    private void initEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusView.showEmpty();
            }
        });
    }
    private void initContentView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusView.showContent();
            }
        });
    }

	/**
	 * The error retry depends on the failed stage. UDP and socket failures both restart local UDP
	 * discovery. A WebSocket failure reconnects with the host, postfix, class and user ids already
	 * stored in the service. The no-network retry clears mConnectedState so that netWorks shows
	 * the offline screen again if the device is still offline.
	 */
	private void initViewListener() {
		mStatusView.setOnRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                LogUtils.d(TAG, "initViewListener - CURRENT_STATUS - " + CURRENT_STATUS);
				switch (view.getId()) {
					case R.id.error_retry_view:
						if (CURRENT_STATUS == STATUS_UDP) {
							initLoadingView();
							mWsService.startLocalUdp();
                        } else if (CURRENT_STATUS == STATUS_SOCKET) {
							initLoadingView();
							mWsService.startLocalUdp();
						} else if (CURRENT_STATUS == STATUS_WEBSOCKET) {
							initLoadingView();
							mWsService.initWebSocket(mWsService.wsHost, mWsService.postFix, mWsService.cid, mWsService.uid);
						}
						break;
					case R.id.no_network_retry_view:
						mConnectedState = null;
						netWorks();
						break;
				}
			}
		});
	}

	/**
	 * 获取postfix和班级id
	 */
	private void getPostFix() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getStringExtra("postfix") != null) {
				mPostFix = intent.getStringExtra("postfix");
                LogUtils.d(TAG, "mPostFix==" + mPostFix);
			}
			if (-1 != intent.getIntExtra("classId", -1)) {
				mClassId = intent.getIntExtra("classId", -1);
			} else {
				mClassId = -1;
			}
			SpUtils.setInt(this, "classId", mClassId);
		}
	}

    /**
     * 判断登录状态
     */
    private void isLogin() {
        if (mPostFix == null || mClassId == -1) {
            Toast.makeText(this, getString(R.string.enter_desktop), Toast.LENGTH_LONG).show();
            finish();
        }
    }

	/**
	 * 设置动态url
	 */
	private void getUrl() {
		dynamicUrl = "http://www.school-portal.example:8080/student/index2.html" + mPostFix;
		// getComponent can return null for an intent without an explicit component; the intent
		// used to start this activity is read here.
		mAppName = getIntent().getComponent().getClassName();
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void loadWebView(String url) {
        LogUtils.d(TAG, "loadWebView");
		try {
			// 清除缓存
			wv.clearCache(true);
			wv.reload();
			wv.requestFocus();

			wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			wv.setWebChromeClient(new YFChromeClient());
			wv.setOnKeyListener(new YFOnKeyListener());

			WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("UTF-8");

			// 注册供JavaScript调用的对象
			wv.addJavascriptInterface(getHtmlObject(), "AndroidService");
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUserAgentString("电脑");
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
        	// A single template Message is reused. Message.obtain(msg) sends a copy each time,
        	// because a Message that has already been queued cannot be sent again.
        	Message msg = handler.obtainMessage();

        	@JavascriptInterface
            public void voiceInput(int appType, int question_id, String onVoiceInputCallback) {
        		jsAppType = appType;
        		jsQid = question_id;
        		jsCallBack = onVoiceInputCallback;
                LogUtils.d(TAG, "voiceInput");
        		msg.what = 0;
        		handler.sendMessage(Message.obtain(msg));
            }
            @JavascriptInterface
            public void cameraInput(int appType, int question_id, String onCameraInputCallback) {
            	jsAppType = appType;
        		jsQid = question_id;
        		jsCallBack = onCameraInputCallback;
                LogUtils.d(TAG, "cameraInput");
        		msg.what = 1;
        		handler.sendMessage(Message.obtain(msg));
            }
            @JavascriptInterface
            public void handInput(int appType, int question_id, String onHandInputCallback) {
            	jsAppType = appType;
        		jsQid = question_id;
        		jsCallBack = onHandInputCallback;
                LogUtils.d(TAG, "handInput");
        		msg.what = 2;
        		handler.sendMessage(Message.obtain(msg));
            }
            @JavascriptInterface
            public void httpRequest(String url, String method, String data, String callback) {
                jsUrl = url;
                jsMethod = method;
                jsData = data;
                jsCallBack = callback;
                msg.what = 3;
                handler.sendMessage(Message.obtain(msg));
            }
            @JavascriptInterface
            public void getUserToken() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replies to the page by calling its getToken function with a fixed
                        // literal.
                        wv.loadUrl("javascript:getToken('YOUR_USER_TOKEN')");
                    }
                });
            }

            @JavascriptInterface
            public void goHome() {
                LogUtils.d(TAG, "goHome");
                finish();
            }

            @JavascriptInterface
            public void post(String url, String data, String callback) {
                postTeacher(url, data, callback);
            }
        };
    }

    /**
     * Posts data as a JSON body through HttpConnectManager. A network failure is reported to the
     * page as a JSON object with code -1. Any HTTP response, including an error status, passes its
     * body text on unchanged.
     */
    private void postTeacher(String url, String data, final String callback) {
         Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data))
                    .build();
            HttpConnectManager.httpCustomRequest(request, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String back = "{ \"code\" : -1, \"msg\" : \"网络调用失败\" }";
                    postCallBack(callback, back);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    postCallBack(callback, response.body().string());
                }
            });
        }

    /**
     * Runs on the UI thread because the OkHttp callbacks arrive on a worker thread. The response
     * is passed through JSONObject.quote, so the page receives one string argument that it must
     * parse itself.
     */
    private void postCallBack(final String callback, final String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl("javascript:" + callback + "(" + JSONObject.quote(response) + ")");
            }
        });
    }

    // 发送广播，控制系统导航栏的显示和隐藏
    private void sendBroadcastInClass(int status) {
        if (status == HIDE_HOME) {
            LogUtils.d(TAG, "sendBroadcast===showNavigation===false");
            Intent intentHide = new Intent("broadcast.systemui.control");
            intentHide.putExtra("showNavigation", false);
            intentHide.putExtra("showStatusbar", false);
            sendBroadcast(intentHide);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 200);
        } else if (status == SHOW_HOME) {
            LogUtils.d(TAG, "sendBroadcast===showNavigation===true");
            Intent intentShow = new Intent("broadcast.systemui.control");
            intentShow.putExtra("showNavigation", true);
            intentShow.putExtra("showStatusbar", false);
            sendBroadcast(intentShow);
        }
    }
    // 隐藏导航栏
    private void refresh() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


	/**
	 * An empty sourceUrl skips the database lookup and falls through to the not-downloaded toast.
	 * For a stored file, the type is saved in officeType so that closeCourseWare can choose how to
	 * close it. The type is matched in lower case, so MP4 and mp4 both go to PlayVideoActivity.
	 * Other types are offered to any viewer of the Word MIME type; if no viewer is installed, the
	 * exception is only logged.
	 */
	private void openCourseWare(String sourceUrl) {
		boolean isHas = false;
        LogUtils.d(TAG, "openCourseWare - sourceUrl - " + sourceUrl);
		if(!sourceUrl.equals("")){
			isHas = new OfficeDao().searchExist(this, sourceUrl);
		}
		LogUtils.d(TAG, "openCourseWare - isHas - " + isHas);
		if (isHas) {
			String officePath = new OfficeDao().getLocalPath(this,sourceUrl);
            LogUtils.d(TAG, "openCourseWare - officePath - " + officePath);
			if (officePath != null) {
				officeType = new OfficeDao().getOfficeType(getApplicationContext(),sourceUrl);
                LogUtils.d(TAG, "openCourseWare - officeType - " + officeType);
                String lowerType = officeType.toLowerCase();
                LogUtils.d(TAG, "lowerType - " + lowerType);
				if (ControlList.PUBLIC_VIDEO_TYPE.contains(lowerType)) {
                    LogUtils.d(TAG, "openCourseWare - open - mp4");
                    startActivity(new Intent(this, PlayVideoActivity.class).putExtra("path", officePath));
				} else {  // 其他文件
                    LogUtils.d(TAG, "openCourseWare - open - office");
                    try {
                    	Intent intent = getWordFileIntent(officePath);
                    	startActivity(intent);
				    } catch (ActivityNotFoundException e) {
						e.printStackTrace();
                        LogUtils.d(TAG, "openCourseWare - open - office - 文件下载不全或已经损坏");
					}
				}
			} else { // 未查询到该文件的存储路径
				ToolUtils.ToastCustom(this, "该课件未下载或已过期");
                LogUtils.d(TAG, "未查询到该文件的存储路径");
			}
		} else {
			ToolUtils.ToastCustom(this, "该课件未下载或已过期");
		}
	}

	/**
	 * Uses the type recorded by the last openCourseWare. Video types close the player activity;
	 * every other type, including the initial empty string, sends the remove-task broadcast for
	 * the fixed office package.
	 */
	private void closeCourseWare() {
        LogUtils.d(TAG, "closeCourseWare - closeCourseWare - " + officeType);
		if (ControlList.PUBLIC_VIDEO_TYPE.contains(officeType.toLowerCase())) {
			PlayVideoActivity.closePlayVideoActivity();
			return;
		}else{
            String pkgName = "com.yozo.office";
            killOfficeProcess(pkgName);
        }
	}

	/**
	 * 通过广播结束office进程
	 */
	private void killOfficeProcess(String pkgName) {
        LogUtils.d(TAG, "killOfficeProcess===pkgName===" + pkgName);
		Intent clearIntent = new Intent("broadcast.app.RemoveTaskReceiver");
        ArrayList<String> pkgList = new ArrayList<>();
        pkgList.add(pkgName);
		clearIntent.putStringArrayListExtra("package", pkgList);
		sendBroadcast(clearIntent);
	}

	/**
	 * 根据文件路径生成以office文档方式打开的Intent
	 */
	public static Intent getWordFileIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(path));
		intent.setDataAndType(uri, "application/msword");
		return intent;
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case 0:// 录音
					try {
						// Targets an explicit component in a separate package. If the plugin is
						// missing, startActivity throws and the toast asks the user to install it.
						Intent i_voice = new Intent(
								"com.galvanor.exercise.activity.RECORDDIALOGACTIVITY");
						i_voice.setClassName("com.galvanor.exercise",
								"com.galvanor.exercise.activity.RecordDialogActivity");
						startActivityForResult(i_voice, 4);
					} catch (Exception e) {
						Toast.makeText(ClassInteractActivity.this, "pad中还没有安装语音插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:// 拍照
					Intent i_photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Sets the camera's output file, which is kept in mFilePath so
					// onActivityResult can read it when the result carries no thumbnail. The file
					// name comes from the current time truncated to int.
					mFilePath = Environment.getExternalStorageDirectory().getPath();
					mFilePath += "/DCIM/Camera/";
					mFilePath = mFilePath + (int) (System.currentTimeMillis()) + ".jpg";
					LogUtils.d("awj==", "mFilePath---" + mFilePath);

					ContentValues contentValues = new ContentValues(1);
					contentValues.put(MediaStore.Images.Media.DATA,mFilePath);
					// Inserts a MediaStore row whose DATA column is that path, and passes the
					// returned content URI as EXTRA_OUTPUT so the camera writes the full image
					// there.
					Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					i_photo.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(i_photo, 8);

					break;
				case 2:// 画板
					try {
						Intent i_draw = new Intent(
								"com.galvanor.exercise.activity.DRAWBOARDACTIVITY");
						i_draw.setClassName("com.galvanor.exercise",
								"com.galvanor.exercise.activity.DrawBoardActivity");
						startActivityForResult(i_draw, 22);
					} catch (Exception e) {
						Toast.makeText(ClassInteractActivity.this, "pad中还没有安装画板插件，赶紧下载安装吧", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	/**
	 * 录音、拍照、画板的结果：上传后把ID和url交给页面的回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Anything other than RESULT_OK is ignored, as is a result without a usable url_key. For
		// example, a photo result (code 8) under jsAppType 0 uploads as interaction media with
		// type 0, while a voice result (code 4) under jsAppType 1 goes to the homework voice
		// endpoint. Other jsAppType values upload nothing.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		String url_key = null;
		if (requestCode == 8) {// 拍照：返回的图片，没有时读相机保存的文件
			Bitmap bitmap = data != null && data.getExtras() != null
					? (Bitmap) data.getExtras().get("data") : ToolUtils.getimage(mFilePath);
			url_key = ToolUtils.ImageDisplay(bitmap, "/sdcard/bitName");
		} else if ((requestCode == 22 || requestCode == 4) && data != null && data.getExtras() != null) {// 画板、录音
			url_key = data.getExtras().getString("url_key");
		}
		if (url_key == null) {
			return;
		}
		mPbShow.setVisibility(View.VISIBLE);
		LogUtils.d(TAG, "onActivityResult---url_key---" + url_key);
		if (jsAppType == 0) {// 交互
			upInteractionFile(requestCode == 4 ? 1 : 0, url_key,
					"http://www.school-portal.example:8080//eims/resource/fileUpload_uploadMedia.action");
		} else if (jsAppType == 1) {// 家庭作业
			upLoadFile(url_key, requestCode == 4 ? "http://www.school-portal.example:8080/api/student/answer/uploadVoice"
					: "http://www.school-portal.example:8080/api/student/answer/uploadImage");
		}
	}

	private void upLoadFile(String path, String url) {
		enqueueUpload(new FileTransferImpl().newUpload(path, url), false);
	}

	/**
	 * 上传，成功后按interaction交给upInteractionResult或upFileResult
	 */
	private void enqueueUpload(Request request, final boolean interaction) {
		FileTransferImpl.client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToolUtils.shortTimeToast(ClassInteractActivity.this, "上传失败");
						LogUtils.d(TAG, "onFailure----ioException----" + e);
						mPbShow.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.code() == 200) {
					final String result = response.body().string();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (interaction) {
								upInteractionResult(result);
							} else {
								upFileResult(result);
							}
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
	 * A code of 0 in the parsed result calls the page function saved in jsCallBack with three
	 * single-quoted arguments: question id, code and data JSON, for example ('12','0',data). Any
	 * other code only shows the busy toast. The progress bar is hidden in both cases.
	 */
	private void upFileResult(String result) {
		LogUtils.d(TAG, "upFileResult-----result-----" + result);
		UpFileBean bean = JSON.parseObject(result, UpFileBean.class);
		if (bean.getCode() == 0) {
			// 调用js回调方法,返回ID和url
			String dataJson = ToolUtils.getDataJson(bean.getId(), bean.getUrl());
			wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid + "','" + bean.getCode() + "','" + dataJson + "')");
			ToolUtils.shortTimeToast(this, "上传成功");
		} else {
			ToolUtils.shortTimeToast(this, "网络繁忙");
		}
		mPbShow.setVisibility(View.GONE);
	}

	private void upInteractionFile(int type, String path, String url) {
		enqueueUpload(new FileTransferImpl().interactionUpload(type, path, url), true);
	}

	/**
	 * Same flow as upFileResult, but the id passed to the page is the media id from the
	 * interaction upload response.
	 */
	private void upInteractionResult(String result) {
		LogUtils.d(TAG, "upInteractionResult-----result-----" + result);
		InteractionUpFileBean bean = JSON.parseObject(result, InteractionUpFileBean.class);
		if (bean.getCode() == 0) {
			// 调用js回调方法,返回ID和url
			String dataJson = ToolUtils.getDataJson(bean.getMediaId(), bean.getUrl());
			wv.loadUrl("javascript:" + jsCallBack + "('" + jsQid + "','" + bean.getCode() + "','" + dataJson + "')");
			ToolUtils.shortTimeToast(this, "上传成功");
		} else {
			ToolUtils.shortTimeToast(this, "网络繁忙");
		}
		mPbShow.setVisibility(View.GONE);
	}

	/**
	 * Calls the page function back with code and msg, each wrapped in single quotes without
	 * escaping, on the UI thread.
	 */
	private void canOpenResource(final String back, final int code, final String msg) {
        LogUtils.d(TAG, "javascript:" + back + "('" + code + "','" + msg + "')");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl("javascript:" + back + "('" + code + "','" + msg + "')");
            }
        });
    }

    private class YFViewClient extends WebViewClient {
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		LogUtils.d(TAG, "shouldOverrideUrlLoading");
    		boolean handled = true;
    		// 以scheme:开头或结尾的链接交给外部应用打开
    		if (url.startsWith("scheme:") || url.endsWith("scheme:")) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			startActivity(intent);
    		} else if (url.startsWith("http:") || url.startsWith("https:")) {
    			// 本站的链接在WebView中打开，其他网站的交给系统打开，不带AndroidService接口
    			if (Uri.parse(dynamicUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
    				handled = false;
    			} else {
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			}
    		}
    		return handled;
    	}

        // 加载网页收到HTTP错误时回调
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            LogUtils.d(TAG, "加载方法onReceivedHttpError---" + errorResponse + "--code--" + errorResponse.getEncoding());
            // Only failures of the page itself replace the content with the error screen; failed
            // images and other sub-resources are ignored.
            if (request.isForMainFrame()) {// 图片等子资源出错不显示错误页
                initErrorView();
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

    	// 加载网页遇到错误时回调
    	@TargetApi(Build.VERSION_CODES.M)
    	@SuppressLint("NewApi")
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    		LogUtils.d(TAG, "加载方法onReceivedError======Above Android5.0======");
            if (request.isForMainFrame()) {// 图片等子资源出错不显示错误页
                initErrorView();
            }
    		super.onReceivedError(view, request, error);
    	}

    	// 加载网页遇到错误时回调(旧版本接口)
    	@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		LogUtils.d(TAG, "加载方法onReceivedError======Under Android5.0======");
    		initErrorView();
    		super.onReceivedError(view, errorCode, description, failingUrl);
		}
    }

	private class YFChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			LogUtils.d(TAG, "onProgressChanged===" + newProgress + "%");
			// Hides the spinner once loading passes 80 percent, before the page has fully
			// finished.
			if (newProgress >= 80) {
				mPbShow.setVisibility(View.GONE);
			}
		}
    }

	private class YFOnKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			LogUtils.d(TAG, "onKey");
			// Back-key release events are consumed here, so only the press is acted on and a
			// single press does not trigger two actions.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;// 返回键只在按下时处理
			}
			// When the WebView has history, it steps back one page and then tells the newly
			// current page through onBackBtnClicked. Without history, back finishes the activity
			// unless currentType is 1. The volume keys are consumed so they do not change the
			// volume while this view has focus.
			if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
				wv.goBack();
                LogUtils.d(TAG, "keycode==1==" + keyCode);
                wv.loadUrl("javascript:onBackBtnClicked()");
                return true;
			} else {
                LogUtils.d(TAG, "keycode=2===" + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (currentType == 1) {
						return true;
					} else {
						// 退出界面
						finish();
					}
                }else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					// 音量减
                    LogUtils.d(TAG, "====KEYCODE_VOLUME_DOWN=====keyCode===" + keyCode);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// 音量加
                    LogUtils.d(TAG, "====KEYCODE_VOLUME_UP=====keyCode===" + keyCode);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 注册网络变化、下载完成和悬浮窗点击的广播
	 */
	private void setBroad() {
        LogUtils.d(TAG, "startBroad");
        IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(DOWN_FINISHED);
		mFilter.addAction(FLOW_WINDOW_CLICK);
        registerReceiver(this.netWorkChangeBroadcastReceiver, mFilter);
	}

	private BroadcastReceiver netWorkChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {	// 网络改变的广播
				NetworkInfo.State connectedState = ToolUtils.getNWConnectedState(getApplicationContext());
				// Reacts only to a real change of state, so repeated connectivity broadcasts for
				// the same state do not rebuild the layout.
				if(mConnectedState!=connectedState){
					netWorks();
				}
			}
			if (action.equals(DOWN_FINISHED)) { // 下载完成的广播
                LogUtils.d(TAG, "DOWN_FINISHED - " + DOWN_FINISHED);
                // The download service signals completion with this broadcast, and only then is
                // the WebSocket service bound.
                connectLocalServer();
			}

			if (action.equals(FLOW_WINDOW_CLICK)) { // 悬浮窗点击的广播
                LogUtils.d(TAG, "FLOW_WINDOW_CLICK - " + FLOW_WINDOW_CLICK);
				// Unbinds the old connection before binding again, so onServiceConnected runs
				// again with a new listener and reloads the page when the service reports a
				// connection.
				if (null != serviceConn && isBound) {
					unbindService(serviceConn);
				}
				initLoadingView();
				Intent intent1 = new Intent(ClassInteractActivity.this, WebSocketService.class);
				bindService(intent1, serviceConn, BIND_AUTO_CREATE);
			}
		}
	};

	/**
	 * 把zip文件解压到指定目录
	 */
	public static void doZipExtractorWork(String mFileName, String folderStr) {
		LogUtils.d("awj===awj===", "doZipExtractorWork- 1--fileName==" + mFileName + "--endName==" + folderStr);
		Boolean isEx = ToolUtils.isExist(mFileName);
		Boolean isExs = ToolUtils.isExist(folderStr);
		if (!isExs) {
			File file = new File(folderStr);
			if (!file.exists())
				file.mkdir();
			isExs = ToolUtils.isExist(folderStr);
		}
		if (isEx && isExs) {
			LogUtils.d("awj===awj===", "doZipExtractorWork- 2--fileName==" + mFileName + "--endName==" + folderStr);
			ZipExtractorTask task = new ZipExtractorTask(mFileName, folderStr, instance,true);
			task.execute();
		} else if (!isEx) {
			Toast.makeText(YFWebApplication.getInstance(), "没有找到该文件,请重新下载",Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
        if (null != serviceConn && isBound) {
            unbindService(serviceConn);
        }
		sendBroadcastInClass(SHOW_HOME);

		if (wv != null) {
			wv.destroy();
		}
        if (netWorkChangeBroadcastReceiver != null) {
            unregisterReceiver(netWorkChangeBroadcastReceiver);
        }

        handler.removeCallbacksAndMessages(null);

        closeFlowWindow();

		super.onDestroy();
	} 
}
