/*
 * Hosts the signed-in user's main screen, picking a customer or translator layout from the login
 * status and swapping tab fragments from the bottom radio bar. Each tab's fragment is created on
 * first use, then hidden and shown rather than replaced. Startup connects to RongIM, starts
 * KeepaliveService, refreshes the local resource tables and checks for an update. The update check
 * runs on a worker thread that stores the parsed result in updateInfo and posts a code to the
 * handler, which shows the dialog on the main thread. The exit path stops the service, logs out of
 * RongIM and the server, then finishes after a short delay.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Xml;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.FTContext;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.RongCloudEvent;
import com.quavitor.findtranslator.fragment.FragmentCustPersonal;
import com.quavitor.findtranslator.fragment.FragmentMarket;
import com.quavitor.findtranslator.fragment.FragmentMessage;
import com.quavitor.findtranslator.fragment.FragmentOrder;
import com.quavitor.findtranslator.fragment.FragmentTransInfo;
import com.quavitor.findtranslator.fragment.FragmentTransPersonal;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.service.KeepaliveService;
import com.quavitor.findtranslator.utils.AppUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Description: main activity<br>
 */
public class MainActivity extends FragmentActivity {
	private final String TAG = "MainActivity";
	/**
	 * Milliseconds between running exitMainActivity and finishing the activity or exiting the app.
	 */
	private final int EXIT_DELAY_TIME = 500;

	private Activity activity;
	private UserLogin userLogin;

	private RadioGroup rgBottomBar;
	private FragmentTransInfo fragmentTransInfo;
	private FragmentOrder fragmentOrder;
	private FragmentMessage fragmentMessage;
	private FragmentCustPersonal fragmentCustPersonal;
	private FragmentMarket fragmentMarket;
	private FragmentTransPersonal fragmentTransPersonal;

	/**
	 * Double-back window in ms. With touchTime 0, a back press at 10000 shows the toast and stores
	 * 10000; a second at 11500 is 1500 apart, under 2000, so the activity exits.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;
	/**
	 * Last real tab checked on the customer bar, so a tap on the demand button can be undone by
	 * checking this id again.
	 */
	private int preRadioButton;

	/**
	 * Codes the update-check thread posts to the handler; only UPDATE_CLIENT leads to any action.
	 */
	private static final int UPDATE_NONEED = 0;
	private static final int UPDATE_CLIENT = 1;
	private static final int GET_UNDATEINFO_ERROR = 2;

	/**
	 * Written by the CheckVersionTask worker thread and read by showUpdateDialog on the main
	 * thread once UPDATE_CLIENT arrives.
	 */
	private UpdateInfo updateInfo;
	private String localVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		activity = this;
		userLogin = App.getInstance().getUserLogin(activity);
		// Without a stored login no layout is set up and the activity just finishes.
		if (userLogin == null) {
			finish();
		} else {
			// Status 0 selects the customer layout; any other value selects the translator layout.
			if (userLogin.getStatus() == 0) { // 客户
				setContentView(R.layout.activity_cust_main);
				rgBottomBar = (RadioGroup) findViewById(R.id.rg_cmain_bottom_bar);
				rgBottomBar.setOnCheckedChangeListener(checkedChangeListener);
				setDefaultCustFragment();
			} else { // 译者
				setContentView(R.layout.activity_trans_main);
				rgBottomBar = (RadioGroup) findViewById(R.id.rg_tmain_bottom_bar);
				rgBottomBar.setOnCheckedChangeListener(checkedChangeListener);
				setDefaultTransFragment();
			}
			connect(App.getInstance().getUserLogin(activity).getTokenRongcloud());
			startKeepaliveService();
			checkUpgrade();
			updateResource();
		}
	}

	@Override
	protected void onDestroy() {
		App.getInstance().subActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			long currentTime = System.currentTimeMillis();
			// Compares against the last back press; touchTime starts at 0, so the first press
			// always shows the toast.
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this, getString(R.string.exit_by_double_click), Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				exitMainActivity();
				// Finishing is delayed so the exit steps started just above get time to run before
				// the activity closes.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.finish();
					}
				}, EXIT_DELAY_TIME);
			}
			// Returning true consumes the back press, so the default back handling never closes
			// the activity directly.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared by both bottom bars and told apart by the group's id; only one bar exists per
	 * activity, depending on the layout chosen in onCreate.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			if (R.id.rg_cmain_bottom_bar == group.getId()) {
				if (checkedId == R.id.rb_cmain_demand) {
					// The demand button opens a screen instead of a tab. Checking the previous id
					// fires this listener again, and that nested call shows the previous tab in
					// its own transaction.
					group.check(preRadioButton);
					Intent demandIntent = new Intent(MainActivity.this, ReleaseDemandActivity.class);
					startActivity(demandIntent);
				} else {
					preRadioButton = checkedId;
					// Hides every fragment created so far and adds or shows only the chosen one,
					// so earlier tabs keep their state.
					hideCustFragment(transaction);
					switch (checkedId) {
					case R.id.rb_cmain_translator:
						if (fragmentTransInfo == null) {
							fragmentTransInfo = new FragmentTransInfo();
							transaction.add(R.id.fl_cmain_body, fragmentTransInfo);
						}
						transaction.show(fragmentTransInfo);
						break;
					case R.id.rb_cmain_order:
						if (fragmentOrder == null) {
							fragmentOrder = new FragmentOrder();
							transaction.add(R.id.fl_cmain_body, fragmentOrder);
						}
						transaction.show(fragmentOrder);
						break;
					case R.id.rb_cmain_message:
						if (fragmentMessage == null) {
							fragmentMessage = new FragmentMessage();
							transaction.add(R.id.fl_cmain_body, fragmentMessage);
						}
						transaction.show(fragmentMessage);
						break;
					case R.id.rb_cmain_personal:
						if (fragmentCustPersonal == null) {
							fragmentCustPersonal = new FragmentCustPersonal();
							// Exit from the personal tab runs the logout steps, then quits the
							// whole app after EXIT_DELAY_TIME.
							fragmentCustPersonal.setOnExitAppListener(new FragmentCustPersonal.OnExitAppListener() {
								@Override
								public void onExit() {
									exitMainActivity();
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											// 完全退出应用程序
											App.getInstance().exit();
										}
									}, EXIT_DELAY_TIME);
								}
							});
							transaction.add(R.id.fl_cmain_body, fragmentCustPersonal);
						}
						transaction.show(fragmentCustPersonal);
						break;
					}
					transaction.commit();
				}
			} else {
				// Translator bar. fragmentOrder and fragmentMessage are shared field names with
				// the customer branch, but each activity only ever fills the container of its one
				// layout.
				hideTransFragment(transaction);
				switch (checkedId) {
				case R.id.rb_tmain_market:
					if (fragmentMarket == null) {
						fragmentMarket = new FragmentMarket();
						transaction.add(R.id.fl_tmain_body, fragmentMarket);
					}
					transaction.show(fragmentMarket);
					break;
				case R.id.rb_tmain_order:
					if (fragmentOrder == null) {
						fragmentOrder = new FragmentOrder();
						transaction.add(R.id.fl_tmain_body, fragmentOrder);
					}
					transaction.show(fragmentOrder);
					break;
				case R.id.rb_tmain_message:
					if (fragmentMessage == null) {
						fragmentMessage = new FragmentMessage();
						transaction.add(R.id.fl_tmain_body, fragmentMessage);
					}
					transaction.show(fragmentMessage);
					break;
				case R.id.rb_tmain_personal:
					if (fragmentTransPersonal == null) {
						fragmentTransPersonal = new FragmentTransPersonal();
						fragmentTransPersonal.setOnExitAppListener(new FragmentTransPersonal.OnExitAppListener() {
							@Override
							public void onExit() {
								exitMainActivity();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// 完全退出应用程序
										App.getInstance().exit();
									}
								}, EXIT_DELAY_TIME);
							}
						});
						transaction.add(R.id.fl_tmain_body, fragmentTransPersonal);
					}
					transaction.show(fragmentTransPersonal);
					break;
				}
				transaction.commit();
			}
		}
	};

	/**
	 * Sends the service a stop command by broadcast, then also calls stopService. Next it logs out
	 * of RongIM and calls the server's "ctilogout" method with the phone number as "tel". The
	 * network call runs on a new thread because Android forbids network access on the main thread.
	 */
	public void exitMainActivity() {
		// 取消service
		Intent stopServiceIntent = new Intent();
		stopServiceIntent.setAction("findtranslator.keepaliveservice");
		stopServiceIntent.putExtra("cmd", KeepaliveService.CMD_STOP);
		sendBroadcast(stopServiceIntent);
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(this, KeepaliveService.class);
		stopService(serviceIntent);
		// 登出容云
		RongIM.getInstance().logout();
		// 登出服务器
		final UserLogin userLogin = App.getInstance().getUserLogin(activity);
		// With no stored login the server logout is skipped; the service and RongIM steps above
		// still run.
		if (userLogin != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					NetUtils netUtils = new NetUtils(activity);
					if (netUtils.isConnectingToInternet()) {
						String method = "ctilogout";
						String[] paramsName;
						ArrayList<Object> value = new ArrayList<Object>();
						value.clear();
						value.add(userLogin.getCellphone());
						paramsName = new String[] { "tel" };
						// Fire-and-forget: the result of the logout call is not used.
						GsoapUtils.call(activity, method, paramsName, value);
					}
				}
			}).start();
		}
	}

	private void setDefaultCustFragment() {
		// The translator tab is the default, so a demand tap before any other tab is chosen
		// returns to it.
		preRadioButton = R.id.rb_cmain_translator;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		fragmentTransInfo = new FragmentTransInfo();
		transaction.replace(R.id.fl_cmain_body, fragmentTransInfo);
		transaction.commit();
	}

	private void setDefaultTransFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		fragmentMarket = new FragmentMarket();
		transaction.replace(R.id.fl_tmain_body, fragmentMarket);
		transaction.commit();
	}

	private void startKeepaliveService() {
		Intent intent = new Intent(this, KeepaliveService.class);
		startService(intent);
	}

	/**
	 * Null fields are tabs not yet opened and have nothing to hide.
	 */
	private void hideCustFragment(FragmentTransaction transaction) {
		if (fragmentTransInfo != null)
			transaction.hide(fragmentTransInfo);
		if (fragmentOrder != null)
			transaction.hide(fragmentOrder);
		if (fragmentMessage != null)
			transaction.hide(fragmentMessage);
		if (fragmentCustPersonal != null)
			transaction.hide(fragmentCustPersonal);
	}

	private void hideTransFragment(FragmentTransaction transaction) {
		if (fragmentMarket != null)
			transaction.hide(fragmentMarket);
		if (fragmentOrder != null)
			transaction.hide(fragmentOrder);
		if (fragmentMessage != null)
			transaction.hide(fragmentMessage);
		if (fragmentTransPersonal != null)
			transaction.hide(fragmentTransPersonal);
	}

	/**
	 * 连接融云服务器，仅在应用主进程中进行。
	 *
	 * @param token
	 *              从服务端获取的用户身份令牌（Token）。
	 */
	private void connect(String token) {
		// Connects only when the current process name matches the package name, which is the app's
		// main process.
		if (getApplicationInfo().packageName.equals(App.getCurProcessName(getApplicationContext()))) {
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onTokenIncorrect() {
					L.i(TAG, "--onTokenIncorrect");
				}

				@Override
				public void onSuccess(String userid) {
					L.i(TAG, "--onSuccess " + userid);
					// Extra RongCloud listeners are installed only after a successful connect.
					RongCloudEvent.getInstance().setOtherListener();
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					L.i(TAG, "--onError " + errorCode);
				}
			});
		}
	}

	/**
	 * On a worker thread, clears every stored resource first so stale entries go, then inserts the
	 * language, industry, city, bank and purpose lists from App.
	 */
	private void updateResource() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FTContext ftc = FTContext.getInstance();
				ftc.deleteResourceAll();
				ftc.insertOrReplaceResourceInTx(App.getInstance().getLanguageList());
				ftc.insertOrReplaceResourceInTx(App.getInstance().getIndustryList());
				ftc.insertOrReplaceResourceInTx(App.getInstance().getCityList());
				ftc.insertOrReplaceResourceInTx(App.getInstance().getBankList());
				ftc.insertOrReplaceResourceInTx(App.getInstance().getPurposeList());
			}
		}).start();
	}

	private void checkUpgrade() {
		NetUtils netUtils = new NetUtils(this);
		// Offline, the update check is skipped without any message.
		if (netUtils.isConnectingToInternet()) {
			try {
				// 获取当前软件版本
				localVersion = AppUtils.getVersionName(this);
				// 获取服务器端最新软件版本
				CheckVersionTask cv = new CheckVersionTask();
				new Thread(cv).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive; a
	 * cleared reference drops the message.
	 */
	private static class MyHandler extends Handler {
		WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MainActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case UPDATE_CLIENT:
				// 显示提示对话框
				theActivity.showUpdateDialog();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A Handler built with no Looper binds to the creating thread's looper. This one is built
	 * during field setup on the main thread, so handleMessage runs where the dialog can be shown.
	 */
	MyHandler handler = new MyHandler(this);

	/**
	 * Uses updateInfo filled by the last successful CheckVersionTask. The confirm button opens the
	 * update url; cancel only dismisses.
	 */
	protected void showUpdateDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle(getString(R.string.version_upgrade));
		builer.setMessage(updateInfo.getDescription());
		// 当点确定按钮时用浏览器打开更新地址
		builer.setPositiveButton(getString(R.string.common_confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getUrl()));
				// Aims at the stock browser first; if that activity does not resolve, clearing the
				// component lets the system pick any app that can view the url.
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				if (getPackageManager().resolveActivity(intent, 0) == null) {
					intent.setComponent(null);
				}
				startActivity(intent);
			}
		});
		builer.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	/*
	 * 从服务器获取xml解析并进行比对版本号
	 */
	public class CheckVersionTask implements Runnable {
		@Override
		public void run() {
			try {
				// Downloads the version XML from the url in resources, with a 5000 ms connect
				// timeout.
				String path = getResources().getString(R.string.http_version_url);
				// 包含服务器版本信息的文件
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				// The finally block closes the stream and connection even when parsing throws.
				try {
					updateInfo = UpdateInfoParser.getUpdataInfo(is);
				} finally {
					is.close();
					conn.disconnect();
				}
				// Plain string equality, not ordering. Local "1.2.0" with server "1.3.0" posts
				// UPDATE_CLIENT, and so does any other mismatch. A missing version tag leaves
				// null, and the equals call throws into the catch below.
				if (updateInfo.getVersion().equals(localVersion)) {
					Message msg = new Message();
					msg.what = UPDATE_NONEED;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = UPDATE_CLIENT;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any failure, network or parse, posts GET_UNDATEINFO_ERROR, which the handler
				// ignores.
				Message msg = new Message();
				msg.what = GET_UNDATEINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the pull-parser events to the end of the document. Start tags named version, url or
	 * description take their text, and a repeated tag overwrites the earlier value. Other tags are
	 * skipped, and fields with no tag stay null.
	 */
	private static class UpdateInfoParser {
		public static UpdateInfo getUpdataInfo(InputStream is) throws Exception {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");// 设置解析的数据源
			int type = parser.getEventType();
			UpdateInfo info = new UpdateInfo();// 实体
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("version".equals(parser.getName())) {
						info.setVersion(parser.nextText());
					} else if ("url".equals(parser.getName())) {
						info.setUrl(parser.nextText());
					} else if ("description".equals(parser.getName())) {
						info.setDescription(parser.nextText());
					}
					break;
				}
				type = parser.next();
			}
			return info;
		}
	}

	/**
	 * Holder for the three update strings; every field is null until the parser sets it.
	 */
	private static class UpdateInfo {
		private String version, url, description;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
}
