/*
 * Runs the launch screen: a logged-out user whose session is still fresh first sees a consent
 * dialog with tappable agreement and privacy links, and everyone else goes straight to init. init
 * starts app-wide services and then branches on login: a logged-in user gets an article prefetch
 * and a splash ad request, and a logged-out user gets a delayed jump to the guide or registration
 * screen. Ad errors, timeouts, skips and time-overs go through finishSplash into
 * navigateToNextScreen, which picks MainActivity or SettagActivity. hasNavigated allows at most
 * one navigation, and onDestroy clears pending handler work.
 */
package com.caltato.cozyou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.MainThread;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import g.g.a.d_2;
import com.gyf.immersionbar.ImmersionBar;
import app.common.AdConfig;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.common.AppStartup;
import app.common.DeviceInfo;
import app.config2.AdSdkInitializer;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.LoginSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
	private LinearLayout container;
	private RelativeLayout adView;
	private ConstraintLayout entryView;

	private Handler delayHandler;
	private Runnable delayRunnable;
	private Button skipButton;

	private String logTag = "sampleads";
	/**
	 * Decremented once per second by countdownTask: starting at 2 it goes 1, 0, -1, and the timer
	 * is cancelled on that third tick.
	 */
	private int countdown = 2;
	public Timer countdownTimer = new Timer();
	public TTAdNative ttAdNative;
	private String splashCodeId = "YOUR_SPLASH_CODE_ID";
	private boolean isNavigating = false;
	private Handler mainHandler = new Handler();
	/**
	 * Lets navigateToNextScreen run only once, even when several ad callbacks such as skip and
	 * time-over both fire.
	 */
	private boolean hasNavigated = false;
	/**
	 * Milliseconds before the logged-out redirect in scheduleNextScreen runs.
	 */
	private static final int SPLASH_DELAY = 3000;
	private boolean splashActive = true;
	private boolean adRequested;
	/**
	 * Set just before the ad request so onSplashAdLoad can subtract the load time from its 2500 ms
	 * wait.
	 */
	private long loadStartTime = 0;
	private long adShowTime = 0;

	/**
	 * Timer runs this on its own thread, so the counter is changed on the UI thread; a TimerTask
	 * can be scheduled only once, and a second schedule call throws IllegalStateException.
	 */
	public TimerTask countdownTask = new TimerTask() {
		public void run() {
			//切换到主线程执行倒计时
			runOnUiThread(new Runnable() {
				public void run() {
					countdown--;
					if (countdown < 0) {
						countdownTimer.cancel();
					}
				}
			});
		}

	};
	/**
	 * Shared singleton; parseArticles appends prefetched articles into its list.
	 */
	private ArticleFeed articleStore = ArticleFeed.getInstance();

	/**
	 * Created on the main thread, so parseArticles runs on the UI thread with data posted from the
	 * OkHttp callback.
	 */
	private Handler articlesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject obj = (JSONObject) msg.obj;
			parseArticles(obj);
		}
	};

	/**
	 * The dialog appears only for a logged-out session still marked fresh; agreeing clears the
	 * fresh flag, so later launches skip the dialog, and then runs init, while exiting finishes
	 * the activity.
	 */
	private void showPrivacyDialog() {
		LoginSession session = LoginSession.getInstance();
		session.loadFromPrefs();
		if (!session.isLoggedIn() && session.getFresh()) {
			d_2 dialog = new d_2(this);
			dialog.r(R.drawable.pattern_bg_orange).D("温馨提示", 22)
					.A("同意", new g.g.a.g.a() {
						@Override
						public void a(d_2 dialog) {
							session.markNotFresh();
							runInitServices(WelcomeActivity.this);
						}
					}).y("退出", new g.g.a.g.a() {
				@Override
				public void a(d_2 dialog) {
					WelcomeActivity.this.finish();
				}
			}).B(createPrivacySpannable(getString(R.string.fresh_advise))).i(false).show();
		} else {
			init();
		}
	}

	/**
	 * Underlines, colours and makes clickable the first and last occurrence of each four-character
	 * term. If a term occurs once, both spans cover the same range, and the string must contain
	 * both terms, because a missing one gives index -1 and setSpan throws
	 * IndexOutOfBoundsException.
	 */
	private SpannableString createPrivacySpannable(String str) {
		SpannableString spannableString = new SpannableString(str);

		int fristDropStartIndex = str.indexOf("用户协议");
		int fristDropEndIndex = fristDropStartIndex + 4;

		spannableString.setSpan(new UnderlineSpan(), fristDropStartIndex, fristDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ClickableSpan clickableSpan1 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, AgreementsActivity.class);
				intent.putExtra("POLICY_TYPE", "AGREEMENTS");
				startActivity(intent);
			}
		};
		spannableString.setSpan(clickableSpan1, fristDropStartIndex, fristDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableString.setSpan(new ForegroundColorSpan(0xfffab148), fristDropStartIndex, fristDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int fristDropStartIndex2 = str.lastIndexOf("用户协议");
		int fristDropEndIndex2 = fristDropStartIndex2 + 4;

		spannableString.setSpan(new UnderlineSpan(), fristDropStartIndex2, fristDropEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ClickableSpan clickableSpan12 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, AgreementsActivity.class);
				intent.putExtra("POLICY_TYPE", "AGREEMENTS");
				startActivity(intent);
			}
		};
		spannableString.setSpan(clickableSpan12, fristDropStartIndex2, fristDropEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableString.setSpan(new ForegroundColorSpan(0xfffab148), fristDropStartIndex2, fristDropEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int sendCodeDropStartIndex = str.indexOf("隐私政策");
		int sendCodeDropEndIndex = sendCodeDropStartIndex + 4;

		spannableString.setSpan(new UnderlineSpan(), sendCodeDropStartIndex, sendCodeDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, AgreementsActivity.class);
				intent.putExtra("POLICY_TYPE", "PRIVACY");
				startActivity(intent);
			}
		};
		spannableString.setSpan(clickableSpan, sendCodeDropStartIndex, sendCodeDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(0xfffab148), sendCodeDropStartIndex, sendCodeDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int privacyDropStartIndex = str.lastIndexOf("隐私政策");
		int privacyDropEndIndex = privacyDropStartIndex + 4;

		spannableString.setSpan(new UnderlineSpan(), privacyDropStartIndex, privacyDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ClickableSpan clickableSpan2 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, AgreementsActivity.class);
				intent.putExtra("POLICY_TYPE", "PRIVACY");
				startActivity(intent);
			}
		};
		spannableString.setSpan(clickableSpan2, privacyDropStartIndex, privacyDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(0xfffab148), privacyDropStartIndex, privacyDropEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	private void proceedFromSplash() {
		navigateToNextScreen();
	}

	/**
	 * Requests a splash ad sized 1080×1920 with deep links allowed; the trailing 3000 is the load
	 * timeout in milliseconds, after which onTimeout fires.
	 */
	private void loadSplashAd() {
		//step4:创建开屏广告请求参数AdSlot,具体参数含义参考文档
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(splashCodeId)
				.setSupportDeepLink(true)
				.setImageAcceptedSize(1080, 1920)
				.build();
		//step5:请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
		ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
			@Override
			@MainThread
			public void onError(int i, String s) {
				finishSplash(WelcomeActivity.this);
			}

			@Override
			@MainThread
			public void onTimeout() {
				finishSplash(WelcomeActivity.this);
			}

			@Override
			@MainThread
			public void onSplashAdLoad(TTSplashAd ad) {
				// A null ad returns before any navigation or listener setup.
				if (ad == null) {
					return;
				}
				//获取SplashView
				View view = ad.getSplashView();
				// Shows the ad only when it has a view, the container was found and the activity
				// is not finishing; any other case moves straight on.
				if (view != null && container != null && !isFinishing()) {
					adShowTime = System.currentTimeMillis();
					// The post delay keeps the entry view up for about 2500 ms from the request: a
					// load taking 800 ms waits 1700 ms more, and a load over 2500 ms gives a
					// negative delay, so the runnable runs as soon as possible.
					long loadCost = adShowTime - loadStartTime;
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// An isSplash value below 1 skips showing the ad and navigates;
							// otherwise the entry view is swapped for the ad container.
							if (AdConfig.isSplash < 1) {
								finishSplash(WelcomeActivity.this);
							} else {
								splashActive = false;
								adView.setVisibility(View.VISIBLE);
								entryView.setVisibility(View.GONE);
								container.removeAllViews();
								//把SplashView 添加到ViewGroup中,注意开屏广告view：width >=70%屏幕宽；height >=50%屏幕高
								container.addView(view);
							}
						}
					}, 2500 - loadCost);
				} else {
					finishSplash(WelcomeActivity.this);
				}

				//设置SplashView的交互监听器
				ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
					@Override
					public void onAdClicked(View view, int type) {
					}

					@Override
					public void onAdShow(View view, int type) {
					}

					@Override
					public void onAdSkip() {
						finishSplash(WelcomeActivity.this);
					}

					@Override
					public void onAdTimeOver() {
						finishSplash(WelcomeActivity.this);
					}
				});
				// A download listener is attached only for download-type ads, and its callbacks do
				// nothing beyond flagging the first progress event.
				if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
					ad.setDownloadListener(new TTAppDownloadListener() {
						public boolean hasShow = false;

						@Override
						public void onIdle() {
						}

						@Override
						public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
							if (!hasShow) {
								hasShow = true;
							}
						}

						@Override
						public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
						}

						@Override
						public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
						}

						@Override
						public void onDownloadFinished(long totalBytes, String fileName, String appName) {
						}

						@Override
						public void onInstalled(String fileName, String appName) {
						}
					});
				}
			}
		}, 3000);
	}

	/**
	 * Loops the count given in the "length" string rather than the array's own size. For example,
	 * length "3" with two entries appends two articles and then throws on the third, and the catch
	 * keeps what was already added. Null articles are skipped, and lastId follows the most
	 * recently appended one.
	 */
	public void parseArticles(JSONObject j) {
		try {
			int len = Integer.parseInt(j.getString("length"));
			JSONArray arr = j.getJSONArray("array");
			for (int i = 0; i < len; i++) {
				JSONObject obj = arr.getJSONObject(i);
				ArticleFeed.Article article = ArticleFeed.parseArticle(obj, true);
				if (article != null) {
					articleStore.articles.add(article);
					articleStore.setLastId(article.articleId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleMessage(Message message) {
	}

	/**
	 * Fetches the first page of 20 articles starting at id 0; failures and responses with status
	 * 300 or above are dropped without notice.
	 */
	private void loadArticles() {
		try {

			Map<String, String> params = new HashMap<>();
			params.put("size", "20");
			params.put("start_articleid", "0");

			HttpRequests.postWithToken("https://203.0.113.10/v1/articles/list", new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					ApiResponse res = new ApiResponse(response);
					if (res.failed) {
						return;
					}
					if (res.statusCode < 300) {
						Message msg = new Message();
						msg.obj = res.data;
						articlesHandler.sendMessage(msg);
					}
				}
			}, params, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logged-in users go to MainActivity or SettagActivity depending on isDataLoaded; a logged-out
	 * session returns false with no navigation, but hasNavigated stays true.
	 */
	private boolean navigateToNextScreen() {
		if (hasNavigated) {
			return false;
		}
		hasNavigated = true;
		LoginSession session = LoginSession.getInstance();
		session.loadFromPrefs();
		if (session.isLoggedIn() && session.isDataLoaded()) {
			//跳转
			finish();
			startActivity(new Intent(this, MainActivity.class));
			return true;
		} else if (session.isLoggedIn() && !session.isDataLoaded()) {
			//跳转
			finish();
			startActivity(new Intent(this, SettagActivity.class));
			return true;
		}
		return false;
	}

	/**
	 * Returns the inverse of the login state: false when the ad path was started, true when the
	 * caller should schedule the logged-out redirect. The ad container views are looked up here
	 * because only this path uses them.
	 */
	private boolean initAdsIfLoggedIn() {
		LoginSession session = LoginSession.getInstance();
		session.loadFromPrefs();
		if (session.isLoggedIn()) {
			loadStartTime = System.currentTimeMillis();
			loadArticles();
			container = (LinearLayout) this.findViewById(R.id.container);
			adView = (RelativeLayout) this.findViewById(R.id.ad_view);
			ttAdNative = AdSdkInitializer.getAdManager().createAdNative(this);
			loadSplashAd();
			return false;
		} else {
			return true;
		}
	}

	private void logDeviceInfo() {
		Log.e(logTag, "手机厂商：" + DeviceInfo.getManufacturer());
		Log.e(logTag, "手机型号：" + DeviceInfo.getModel());
		Log.e(logTag, "软件型号：1.2.5");
		Log.e(logTag, "手机当前系统语言：" + DeviceInfo.getLanguage());
		Log.e(logTag, "Android系统版本号：" + DeviceInfo.getSystemVersion());
		Log.e(logTag, "手机IMEI：" + DeviceInfo.getImei(getApplicationContext()));
	}

	/**
	 * The SDK setup runs before initAdsIfLoggedIn, which fetches the ad manager from
	 * AdSdkInitializer, and AdConfig.checkAd runs before isSplash is read in the ad callback.
	 */
	private void init() {
		AppStartup.init(getApplicationContext());
		AdSdkInitializer.init(getApplicationContext());
		AdConfig.checkAd();
		if (initAdsIfLoggedIn()) {
			scheduleNextScreen(SPLASH_DELAY);
			startCountdown();
		}
	}

	public static void runInitServices(WelcomeActivity activity) {
		activity.init();
	}

	public static void finishSplash(WelcomeActivity activity) {
		activity.proceedFromSplash();
	}

	private void showToast(String message) {
		ToastUtil.show(this, message);
	}


	/**
	 * Adapter that loads whatever path object the banner passes through Glide into the target
	 * view.
	 */
	public class GlideImageLoader extends com.youth.banner.loader.ImageLoader {
		@Override
		public void displayImage(Context context, Object o, ImageView imageView) {

			//注意：
			//1.图片加载器由自己选择，这里不限制，只是提供几种使用方法
			//2.返回的图片路径为Object类型，由于不能确定你到底使用的那种图片加载器，
			//传输的到的是什么格式，那么这种就使用Object接收和返回，你只需要强转成你传输的类型就行，
			//切记不要胡乱强转！
			Glide.with(context).load(o).into(imageView);
		}
	}

	/**
	 * After the delay, a set guider flag is cleared and GuideActivity opens as a new task with the
	 * old task cleared; otherwise RegisterActivity opens, and this screen finishes either way. The
	 * handler and runnable are kept in fields so onDestroy can cancel them.
	 */
	public void scheduleNextScreen(int delay) {
		delayHandler = new Handler();
		delayRunnable = new Runnable() {
			public void run() {
				/**
				 * - When user open app in first time of version, guider is on.
				 * - Clear it means this is not first time after guider is on.
				 */
				if (LoginSession.getInstance().getGuider()) {
					LoginSession.getInstance().clearGuider();
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
							Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(WelcomeActivity.this, GuideActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
					startActivity(intent);
				}
				finish();
			}
		};
		delayHandler.postDelayed(delayRunnable, delay);

	}

	/**
	 * First tick after one second, then one every second until countdownTask cancels the timer.
	 */
	public void startCountdown() {
		countdownTimer.schedule(countdownTask, 1000, 1000);
	}

	@Override
	public void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		androidx.multidex.MultiDex.install(getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initView();
		showPrivacyDialog();
	}

	public void initView() {
		entryView = (ConstraintLayout) this.findViewById(R.id.entry_view);
		//用第三方生成渐变状态栏
		//第二个参数:0.2F意为statusBar颜色的透明度
		//true意为statusBar字体为黑色
		ImmersionBar immersionBar = ImmersionBar.with(this).statusBarDarkFont(true, 0.2F);
		immersionBar.init();
	}

	@Override
	public void onDestroy() {
		// Clearing all three handlers keeps an article parse, a delayed ad display or a redirect
		// from running after the activity is destroyed.
		articlesHandler.removeCallbacksAndMessages(null);
		mainHandler.removeCallbacksAndMessages(null);
		if (delayHandler != null) {
			delayHandler.removeCallbacks(delayRunnable);
		}
		super.onDestroy();
	}
}
