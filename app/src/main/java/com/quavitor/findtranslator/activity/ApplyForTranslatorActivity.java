/*
 * Screen on which a logged-in user applies to become a translator. On start, UserInfoTask fetches
 * the current profile through the "getUser" call into the shared user field, and updateView shows
 * it. Each profile field is edited in a child activity started for a result, and onActivityResult
 * writes the returned value back into user and the views. A chosen photo is cropped, then
 * UploadTokenTask gets a token and key and uploads the bitmap. Submit checks the fields in a fixed
 * order, asks for confirmation and runs ApplyTranslatorTask, which sends user through
 * "applyTranslator" and leads to a fresh login.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.ImageLoaderUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.Setting;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证成为译员
 */
public class ApplyForTranslatorActivity extends PhotoBaseActivity {
	private final String TAG = ApplyForTranslatorActivity.class
			.getSimpleName();
	/**
	 * Set to this in initVariable; used as the Context for intents, dialogs, toasts and network
	 * calls, including inside the anonymous listeners and tasks.
	 */
	private Activity activity;
	private HeaderView header;
	private ListView lvUserInfo; // 姓名，昵称信息等列表
	// 头像，认证证书，学习语种，行业从事背景，译员级别，自我介绍
	private Button btnAvatar, btnCertificate, btnLanguage, btnIndustry,
			btnLevel, btnIntroduction;
	// 学习语种，行业从事背景，译员级别，自我介绍
	private TextView tvLanguage, tvIndustry, tvLevel, tvIntroduction;
	private ImageView ivAvatar, ivCertificate;
	// 笔译报价，电话口译报价，现场口译报价
	private EditText etWrittenPrice, etTelPrice, etSitePrice;
	/**
	 * Loading dialog shared by UploadTokenTask and ApplyTranslatorTask; each task creates and
	 * shows a new one in onPreExecute, replacing whatever the field held before.
	 */
	private Dialog dialog;

	/**
	 * Holds exactly five rows in a fixed order (0 nickname, 1 name, 2 id card, 3 sex, 4 age), set
	 * by initUserInfoItem; onActivityResult, updateView and onItemClick all rely on these indices.
	 */
	private List<ListItem> someUserInfo; // 姓名，昵称信息等列表
	private TextItemAdapter userInfoAddapter; // 姓名，昵称信息等列表内容

	/**
	 * Supplies the token and userid sent with every server call and the prefix of avatarName.
	 */
	private UserLogin userLogin;
	/**
	 * The single draft model for the form: filled by UserInfoTask, changed by onActivityResult,
	 * the upload callback and the price parsing, then read by the submit check and
	 * ApplyTranslatorTask.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_for_translator);
		App.getInstance().addActivity(this);

		// Order matters: initVariable builds the adapter that bindData attaches, and initView
		// finds the views that setListeners and bindData use.
		initVariable();
		initView();
		setListeners();
		bindData();

		// Started last so that updateView, run on the UI thread when the request finishes, finds
		// every view and the adapter already in place.
		new UserInfoTask().execute();
	}

	@Override
	protected void onDestroy() {
		// Balances the addActivity call in onCreate, so the activity list in App no longer holds
		// this screen.
		App.getInstance().subActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every branch, including the gallery and crop cases, runs only when data is non-null. The
		// camera writes to tempFile and returns no data, so its case runs once a photo is taken.
		// The second switch below does not check resultCode.
		if (data != null || (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK)) {
			if (resultCode == RESULT_OK) {
				// Request codes 10 to 30 match those passed in clickListener and onItemClick; each
				// case stores the returned "data" extra in user and refreshes the matching row or
				// text view.
				switch (requestCode) {
				case 10:
					// Row 0 is the nickname row, per the order built in initUserInfoItem.
					user.setNickname(data.getStringExtra("data"));
					someUserInfo.get(0).setContent(user.getNickname());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 11:
					user.setSex(data.getStringExtra("data"));
					someUserInfo.get(3).setContent(user.getSex());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 12:
					// An empty reply leaves the previous age in place; otherwise the text is
					// parsed as an int, e.g. "25" gives age 25.
					if (!TextUtils.isEmpty(data
							.getStringExtra("data")))
						user.setAge(Integer.parseInt(data
								.getStringExtra("data")));
					// A zero age shows an empty row; any other age shows the number with the unit,
					// e.g. 25 becomes "25岁".
					someUserInfo
							.get(4)
							.setContent(
									user.getAge() != 0 ? user.getAge() + "岁"
											: "");
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 16:
					user.setName(data.getStringExtra("data"));
					someUserInfo.get(1).setContent(user.getName());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 17:
					user.setIdcard(data.getStringExtra("data"));
					someUserInfo.get(2).setContent(user.getIdcard());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 19:
					user.setLanguage(data.getStringExtra("data"));
					tvLanguage.setText(Tools.getLanguageStr(user.getLanguage()));
					break;
				case 20:
					user.setIndustry(data.getStringExtra("data"));
					tvIndustry.setText(Tools.getIndustryStr(user.getIndustry()));
					break;
				case 21:
					user.setCertification(data
							.getStringExtra("data"));
					// The reply is a comma-joined list of certificate names, rebuilt here into
					// Document objects that carry only a name; the certificate icon is shown only
					// when the list is non-empty.
					user.setCertList(getCertList(user.getCertification()));

					if (user.getCertList().size() <= 0) {
						ivCertificate.setVisibility(View.GONE);
					} else {
						ivCertificate.setVisibility(View.VISIBLE);
					}

					break;
				case 22:
					user.setExperience(data.getStringExtra("data"));
					tvIntroduction.setText(user.getExperience());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 30:
					// Falls back to -1 when the reply carries no "id" extra.
					user.setTranslatorLevel(data.getIntExtra("id", -1));
					tvLevel.setText(Tools.getTranslatorLevel(user
							.getTranslatorLevel()));
					break;
				default:
					break;
				}
			}

			// These photo steps run whatever the resultCode is. The camera and the gallery both
			// lead to crop, and REQUEST_CROP receives the cropped bitmap.
			switch (requestCode) {
			case REQUEST_CAMERA:
				// The camera photo is read back from tempFile, so cropping needs the SD card;
				// without it only a toast is shown.
				if (Tools.hasSdcard()) {
					crop(Uri.fromFile(tempFile));
				} else {
					T.showShort(activity, R.string.cannot_found_sdcard);
				}
				break;
			case REQUEST_GALLERY:
				if (data != null) {
					crop(data.getData());
				}
				break;
			case REQUEST_CROP:
				if (data != null) {
					// The crop result arrives as a bitmap in the "data" extra; a copy is saved
					// under the project SD path before the upload starts.
					Bitmap bitmapPhoto = data.getParcelableExtra("data");
					Tools.saveBitmap(Setting.PROJECT_SD_PATH,
							"faceImage_temp.jpg", bitmapPhoto);
					// The suffix is appended to the userid to form the upload key requested from
					// the server, e.g. userid 42 gives "42_personal.png".
					new UploadTokenTask(bitmapPhoto)
							.execute("_personal.png");
				}

				// Runs after every crop result, with or without data, so the camera's temporary
				// file is removed once cropping ends.
				try {
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * 初始化变量
	 */
	private void initVariable() {
		activity = this;
		// Must precede the avatarName line, which reads the userid from this object.
		userLogin = App.getInstance().getUserLogin(this);
		user = new User();

		someUserInfo = new ArrayList<ListItem>();
		// initUserInfoItem fills someUserInfo in place and returns the same list, so the adapter
		// and the field share one list and notifyDataSetChanged reflects later setContent calls.
		userInfoAddapter = new TextItemAdapter(activity,
				initUserInfoItem(someUserInfo));

		// Fixed avatar key for this user, e.g. userid 42 gives "42_personal.png";
		// ApplyTranslatorTask sends this value as the avatar.
		avatarName = userLogin.getUserid() + "_personal.png";
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// 显示页面头部的ID，标题等
		header = new HeaderView(this, findViewById(R.id.id_header_title),
				R.string.apply_for_translator, R.string.common_submit);

		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		lvUserInfo = (ListView) findViewById(R.id.lv_user_info); // 昵称等列表

		// 头像，自我介绍等Button
		btnAvatar = (Button) findViewById(R.id.btn_avatar);
		btnLanguage = (Button) findViewById(R.id.btn_language);
		btnIndustry = (Button) findViewById(R.id.btn_industry);
		btnCertificate = (Button) findViewById(R.id.btn_certificate);
		btnLevel = (Button) findViewById(R.id.btn_translator_level);
		btnIntroduction = (Button) findViewById(R.id.btn_self_introduction);

		// 语言，行业从事背景，译员级别，自我介绍
		tvLanguage = (TextView) findViewById(R.id.tv_language);
		tvIndustry = (TextView) findViewById(R.id.tv_industry);
		tvLevel = (TextView) findViewById(R.id.tv_translator_level);
		tvIntroduction = (TextView) findViewById(R.id.tv_self_introduction);

		// 笔译报价，电话口译报价，现场口译报价
		etWrittenPrice = (EditText) findViewById(R.id.et_translation_price);
		etTelPrice = (EditText) findViewById(R.id.et_tel_translation_price);
		etSitePrice = (EditText) findViewById(R.id.et_site_translation_price);

		ivCertificate = (ImageView) findViewById(R.id.iv_certificate_icon);
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		header.setOnHeaderSubmit(onHeaderSubmit);
		lvUserInfo.setOnItemClickListener(onItemClickListener);
		btnAvatar.setOnClickListener(clickListener);
		btnLanguage.setOnClickListener(clickListener);
		btnIndustry.setOnClickListener(clickListener);
		btnCertificate.setOnClickListener(clickListener);
		btnLevel.setOnClickListener(clickListener);
		btnIntroduction.setOnClickListener(clickListener);
	}

	/**
	 * 绑定数据
	 */
	private void bindData() {
		lvUserInfo.setAdapter(userInfoAddapter);
	}

	/**
	 * 根据给定字符串返回证书列表
	 */
	private List<Document> getCertList(String cert) {
		List<Document> list = null;
		Document doc;
		// Splits on commas, e.g. "a,b" gives two Documents named "a" and "b"; String.split drops
		// trailing empty pieces, so "a,b," also gives two.
		String[] arr = cert.split(",");
		// Returns null rather than an empty list when the split yields no pieces, e.g. for a
		// string made only of commas.
		if (arr.length <= 0) {
			return list;
		}

		list = new ArrayList<Document>();
		for (int i = 0; i < arr.length; i++) {
			doc = new Document();
			doc.setName(arr[i]);

			list.add(doc);
		}

		return list;
	}

	/**
	 * 根据证书列表，合成String类型的数据返回
	 */
	private String getCertStr(List<Document> certList) {
		// Inverse of getCertList: a null or empty list gives "", and names "a" and "b" give "a,b",
		// with no comma after the last name.
		if (certList == null || certList.size() <= 0) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < certList.size(); i++) {
			sb.append(certList.get(i).getName());
			if (i != certList.size() - 1) {
				sb.append(",");
			}
		}

		return sb.toString();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each branch starts a child screen with a request code that onActivityResult handles;
			// the avatar button instead opens the photo choice, whose results come back as camera,
			// gallery and crop codes.
			switch (v.getId()) {
			case R.id.btn_avatar: // 选择头像
				showPhotoDialog(0);
				break;
			case R.id.btn_language: // 学习语种
				// The current value goes out as the "data" extra; the reply for code 19 replaces
				// user's language.
				startActivity(MutilChoiceActivity.class,
						user.getLanguage(), 19);
				break;
			case R.id.btn_industry: // 行业从事背景
				startActivity(MutilChoiceActivity.class,
						user.getIndustry(), 20);
				break;
			case R.id.btn_certificate: // 认证证书，多选
				Intent intent = new Intent(activity, AddCertActivity.class);
				intent.putExtra("requestCode", 21);
				// The current certificate list is passed as a Serializable extra, and code 21
				// brings back the edited list as a comma-joined string.
				intent.putExtra("data", (Serializable) user
						.getCertList());
				startActivityForResult(intent, 21);
				break;
			case R.id.btn_translator_level: // 译员级别
				startActivity(SelectListActivity.class, 30);
				break;
			case R.id.btn_self_introduction: // 自我介绍
				startActivity(InputActivity.class, 22);
				break;
			}
		}
	};

	/**
	 * 点击提交信息返回按钮时的方法回调
	 */
	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {

		// Checks run in a fixed order and only the first failing one shows its toast; the
		// certificate check needs at least two entries, and the confirmation dialog appears only
		// when every check passes.
		@Override
		public void onSumit(View view) {
			if (TextUtils.isEmpty(user.getAvatar())) { // 头像是否为空，排除网络请求问题
				T.showShort(activity, R.string.out_of_avatar);
			} else if (TextUtils.isEmpty(user.getNickname())) { // 昵称是否为空，排除网络请求问题
				T.showShort(activity, R.string.out_of_nickname);
			} else if (TextUtils.isEmpty(user.getSex())) { // 性别
				T.showShort(activity, R.string.out_of_sex);
			} else if (user.getAge() <= 0) { // 年龄
				T.showShort(activity, R.string.out_of_age);
			} else if (!Tools.isRightDouble(etWrittenPrice.getText().toString())) { // 笔译报价
				T.showShort(activity, R.string.out_of_written_price);
			} else if (!Tools.isRightDouble(etTelPrice.getText().toString())) { // 电话口译报价
				T.showShort(activity, R.string.out_of_tel_price);
			} else if (!Tools.isRightDouble(etSitePrice.getText().toString())) { // 现场口译报价
				T.showShort(activity, R.string.out_of_site_price);
			} else if (TextUtils.isEmpty(user.getLanguage())) { // 语种
				T.showShort(activity, R.string.out_of_language);
			} else if (TextUtils.isEmpty(user.getIndustry())) { // 行业
				T.showShort(activity, R.string.out_of_industry);
			} else if (TextUtils.isEmpty(user.getName())) { // 姓名
				T.showShort(activity, R.string.out_of_name);
			} else if (TextUtils.isEmpty(user.getIdcard())) { // 身份证
				T.showShort(activity, R.string.out_of_idcard);
			} else if (user.getCertList() == null
					|| user.getCertList().size() < 2) { // 证书
				T.showShort(activity, R.string.out_of_cert);
			} else {
				// 弹出对话框，提交译员资质
				showApply();
			}
		}
	};

	/**
	 * 昵称等列表的监听回调
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only clicks on the profile list are handled; positions follow the row order built in
			// initUserInfoItem.
			switch (parent.getId()) {
			case R.id.lv_user_info:
				// Position to request code: 0 nickname 10, 1 name 16, 2 id card 17, 3 sex 11, 4
				// age 12, each matched by a case in onActivityResult.
				switch (position) {
				case 0: // 昵称
					startActivity(InputActivity.class, 10);
					break;
				case 1: // 姓名
					startActivity(InputActivity.class, 16);
					break;
				case 2: // 身份证
					startActivity(InputActivity.class, 17);
					break;
				case 3: // 性别
					startActivity(SelectListActivity.class, 11);
					break;
				case 4: // 年龄
					startActivity(InputActivity.class, 12);
					break;
				}
				break;
			}
		}
	};

	/* --------我是分隔线，上面为init相关代码，下面为private相关代码------------------------------------- */

	/**
	 * 进入指定的activity页面，并等待返回结果
	 */
	private void startActivity(Class<?> cls, int requestCode) {
		Intent intent = new Intent(activity, cls);
		// The request code is sent both as an extra and as the result code, so the child screen
		// can read which field it is editing.
		intent.putExtra("requestCode", requestCode);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 进入指定的activity页面，并等待返回结果
	 */
	private void startActivity(Class<?> cls, String data, int requestCode) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		// Carries the current value of the field to the child screen under the "data" key, the
		// same key onActivityResult reads back.
		intent.putExtra("data", data);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 初始化个人信息项
	 */
	private List<ListItem> initUserInfoItem(List<ListItem> itemList) {
		// The order in which rows are added fixes the indices 0 to 4 used elsewhere; every row
		// starts with empty content until updateView or a result fills it.
		ListItem item0 = new ListItem();
		item0.setLabel(getString(R.string.common_nickname));
		item0.setContent("");
		itemList.add(item0);

		ListItem item1 = new ListItem();
		item1.setLabel(getString(R.string.common_name));
		item1.setContent("");
		itemList.add(item1);

		ListItem item2 = new ListItem();
		item2.setLabel(getString(R.string.common_idcard));
		item2.setContent("");
		itemList.add(item2);

		ListItem item3 = new ListItem();
		item3.setLabel(getString(R.string.common_sex));
		item3.setContent("");
		itemList.add(item3);

		ListItem item4 = new ListItem();
		item4.setLabel(getString(R.string.common_age));
		item4.setContent("");
		itemList.add(item4);

		return itemList;
	}

	/**
	 * double类型的报价信息，转为String类型，并保留两位小数返回
	 */
	private String getPriceStr(double price) {
		// A zero price shows an empty field; any other price is printed with two decimals, e.g.
		// 12.5 becomes "12.50". Locale.CHINA keeps the decimal separator a dot.
		return (0d == price) ? "" : String.format(Locale.CHINA, "%.2f", price);
	}

	/**
	 * 获取过用户信息后，更新界面
	 */
	private void updateView(User user) {
		// Row indices follow initUserInfoItem; the age row uses the same zero-means-empty rule as
		// case 12 of onActivityResult.
		someUserInfo.get(0).setContent(user.getNickname());
		someUserInfo.get(1).setContent(user.getName());
		someUserInfo.get(2).setContent(user.getIdcard());
		someUserInfo.get(3).setContent(user.getSex());
		someUserInfo.get(4).setContent(
				user.getAge() != 0 ? user.getAge() + "岁" : "");
		userInfoAddapter.notifyDataSetChanged();

		// The avatar image is loaded only when the server sent a non-empty value, so a blank
		// avatar leaves the current image view as it is.
		if (!TextUtils.isEmpty(user.getAvatar())) {
			ImageLoaderUtils.getInstance().displayImage(user.getAvatar(),
					ivAvatar);
		}

		// 学习语种，行业从事背景
		tvLanguage.setText(Tools.getLanguageStr(user.getLanguage()));
		tvIndustry.setText(Tools.getIndustryStr(user.getIndustry()));
		// The certificate icon is shown only when the loaded list has at least one entry, the same
		// rule as case 21.
		if (user.getCertList().size() <= 0) {
			ivCertificate.setVisibility(View.GONE);
		} else {
			ivCertificate.setVisibility(View.VISIBLE);
		}
		tvLevel.setText(Tools.getTranslatorLevel(user.getTranslatorLevel()));

		// 笔译报价，电话口译报价，现场口译报价
		etWrittenPrice.setText(getPriceStr(user.getWrittenPrice()));
		etTelPrice.setText(getPriceStr(user.getTelephonePrice()));
		etSitePrice.setText(getPriceStr(user.getSitePrice()));

		tvIntroduction.setText(user.getExperience());
	}

	/**
	 * 成功申请成为译员后，提示成功并重新登陆
	 */
	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.apply_translator_success);
		builder.setPositiveButton(R.string.common_relogin,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// LoginActivity is started before finishActvities closes the activities
						// App tracks, including this one.
						Intent intent = new Intent(activity,
								LoginActivity.class);
						startActivity(intent);
						App.getInstance().finishActvities();
					}
				});
		builder.create().show();
	}

	/**
	 * 确认是否立即申请成为译员
	 */
	private void showApply() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.whether_to_apply_now);
		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses the confirmation first, then submits; the task shows its own
						// loading dialog.
						dialog.dismiss();

						// 提交译员资质
						new ApplyTranslatorTask().execute();
					}
				});
		builder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/* --------我是分隔线，上面为private相关代码，下面为其他所有的异步Task类------------------------------------- */

	/**
	 * 获取用户信息的异步请求任务
	 */
	private class UserInfoTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Result codes passed from doInBackground to onPostExecute; each maps to one toast or to
		 * updateView.
		 */
		private final int SUCCESS = 0, FAILUER = 1, TOKEN_ERROR = 2,
				NO_NETWORKS_FOUND = 3;

		@Override
		protected Integer doInBackground(String... params) {
			String method, result;
			NetUtils netUtils = new NetUtils(activity);
			// No request is made without a connection; onPostExecute then shows the no-network
			// toast.
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			} else {
				ArrayList<Object> value = new ArrayList<Object>();
				method = "getUser";
				value.add(userLogin.getToken());
				value.add(userLogin.getUserid());
				// Sends the token and userid under the names "token" and "userid"; an empty reply
				// counts as a failure.
				result = GsoapUtils.call(activity, method,
						new String[] { "token", "userid" }, value);
				if (TextUtils.isEmpty(result)) {
					L.d(TAG, method + " failed.");
					return FAILUER;
				} else {
					L.i(TAG, method + " " + result);

					try {
						JSONObject jsonResult = new JSONObject(result);
						// A server result of 0 means success, 104 a token error, and 100 or any
						// other value a failure.
						int res = jsonResult.optInt("result");
						if (res == 0) {
							// Fields are copied into the shared user object on the background
							// thread; the views are updated only later, in onPostExecute.
							if (user == null) {
								user = new User();
							}
							user.setUserid(jsonResult
									.optInt("userid"));
							user.setCustomerid(jsonResult
									.optString("customerid"));
							user.setTranslatorid(jsonResult
									.optString("translatorid"));
							user.setCellphone(jsonResult
									.optString("cellphone"));
							user.setNickname(jsonResult
									.optString("nickname"));
							user.setSex(jsonResult
									.optString("sex"));
							user.setAge(jsonResult
									.optInt("age"));
							user.setAvatar(jsonResult
									.optString("avatar"));

							user.setTranslatorLevel(jsonResult
									.optInt("translatorlevel"));
							user.setWrittenPrice(jsonResult
									.optDouble("translationprice"));
							user.setTelephonePrice(jsonResult
									.optDouble("interpretationprice"));
							user.setSitePrice(jsonResult
									.optDouble("offlineprice"));
							user.setLanguage(jsonResult
									.optString("language"));
							user.setIndustry(jsonResult
									.optString("industry"));
							user.setName(jsonResult
									.optString("name"));
							user.setIdcard(jsonResult
									.optString("idnumber"));
							user.setBank(jsonResult
									.optInt("bank"));
							user.setBankcode(jsonResult
									.optString("bankcode"));
							user.setProvince(jsonResult
									.optInt("province"));
							user.setCity(jsonResult
									.optInt("city"));
							user.setAddress(jsonResult
									.optString("address"));
							user.setExperience(jsonResult
									.optString("experience"));

							List<Document> certList = new ArrayList<Document>();
							// optJSONArray gives null when "certification" is missing or is not
							// an array; the user fields above are kept.
							JSONArray jsonCert = jsonResult
									.optJSONArray("certification");
							if (jsonCert == null) {
								return SUCCESS;
							}
							JSONObject item;
							Document doc;
							// Each certificate item gives a Document with a name and a URL, kept
							// in array order.
							for (int i = 0; i < jsonCert.length(); i++) {
								item = jsonCert.optJSONObject(i);
								doc = new Document();
								doc.setName(item
										.optString("name"));
								doc.setUrl(item
										.optString("url"));

								certList.add(doc);
							}

							user.setCertList(certList);

							return SUCCESS;
						} else if (res == 104) {
							return TOKEN_ERROR;
						} else if (res == 100) {
							return FAILUER;
						}
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();

						return FAILUER;
					}

					return FAILUER;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a successful reply updates the views; the other codes show a toast and leave
			// the form as it was.
			if (result == SUCCESS) {
				updateView(user);
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.load_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}

	/**
	 * 从Server获取上传token，成功获取后再把头像上传到qiniuServer
	 */
	private class UploadTokenTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * PARAM_ERROR is returned when no suffix is passed; onPostExecute has no toast for it and
		 * only dismisses the dialog.
		 */
		private final int SUCCESS = 0, FAILUER = 1, TOKEN_ERROR = 2,
				NO_NETWORKS_FOUND = 3, PARAM_ERROR = 4;
		private String token;
		private String keyAvatar;
		private Bitmap bitmap;

		public UploadTokenTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			// Shown here and, on success, kept open until the upload callback dismisses it.
			dialog = DialogUtils.createLoadingDialog(activity,
					R.string.common_uploading);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String method, result;
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			} else if (params.length < 1) {
				L.e(TAG, "missing parameter");
				return PARAM_ERROR;
			} else {
				ArrayList<Object> value = new ArrayList<Object>();
				method = "getUploadToken";
				value.add(userLogin.getToken());
				// The requested key is the userid followed by the suffix, e.g. 42 and
				// "_personal.png" give "42_personal.png".
				value.add(userLogin.getUserid() + params[0]);
				result = GsoapUtils.call(activity, method,
						new String[] { "token", "key" }, value);
				if (TextUtils.isEmpty(result)) {
					L.d(TAG, method + " failed.");
					return FAILUER;
				} else {
					// 返回内容含上传凭证，不写入日志
					L.i(TAG, method + " result received.");

					try {
						JSONObject jsonResult = new JSONObject(result);
						int res = jsonResult.optInt("result");
						// On success the upload token and the key to upload under are both taken
						// from the reply.
						if (res == 0) {
							token = jsonResult
									.optString("token_qiniu");
							keyAvatar = jsonResult
									.optString("key");
							return SUCCESS;
						} else if (res == 104) {
							return TOKEN_ERROR;
						} else if (res == 100) {
							return FAILUER;
						}
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();

						return FAILUER;
					}
					return FAILUER;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On any result except success the dialog closes at once; on success it stays open
			// through the upload.
			if (result != SUCCESS) {
				dialog.dismiss();
			}
			if (result == SUCCESS) {
				// Uploads the cropped bitmap as bytes under the key the server returned, not under
				// the key requested.
				App.getInstance().getUploadManager().put(Tools.bitmap2bytes(bitmap), keyAvatar, token,
						new UpCompletionHandler() {

							@Override
							public void complete(String key, ResponseInfo info,
									JSONObject res) {
								dialog.dismiss();
								// A failed upload only shows a toast; user's avatar stays
								// unchanged, so the submit check still reports a missing avatar.
								if (!info.isOK()) {
									T.showShort(activity, R.string.add_failed);
									return;
								}
								L.i(TAG, key + " upload success");

								// The avatar key is recorded only after the upload succeeds. The
								// submit check tests this field, so the check stays blocked until
								// then.
								user.setAvatar(keyAvatar);
								// The view shows the local bitmap directly rather than reloading
								// it from the server.
								ivAvatar.setImageBitmap(bitmap); // 显示头像
							}
						}, null);
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.add_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}

	/**
	 * 申请成为译员
	 */
	private class ApplyTranslatorTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Result codes for the submission, mapped to toasts or the success dialog in
		 * onPostExecute.
		 */
		private final int SUCCESS = 0, FAILUER = 1, TOKEN_ERROR = 2,
				NO_NETWORKS_FOUND = 3;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the price text fields are read here
			// rather than in doInBackground.
			dialog = DialogUtils.createLoadingDialog(activity,
					R.string.common_on_submit);
			dialog.show();

			String price;
			// 笔译报价
			price = etWrittenPrice.getText().toString();
			// An empty field leaves the price already in user, which is the loaded value or zero.
			if (!TextUtils.isEmpty(price)) {
				try {
					// A value that does not parse is skipped and the earlier price is kept; the
					// submit check has already run isRightDouble on each field.
					user.setWrittenPrice(Double.parseDouble(price));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// 电话口译报价
			price = etTelPrice.getText().toString();
			if (!TextUtils.isEmpty(price)) {
				try {
					user.setTelephonePrice(Double.parseDouble(price));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// 现场口译报价
			price = etSitePrice.getText().toString();
			if (!TextUtils.isEmpty(price)) {
				try {
					user.setSitePrice(Double.parseDouble(price));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// Called after the prices are stored, so doInBackground always sees the parsed values.
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String method, result;
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			} else {
				ArrayList<Object> value = new ArrayList<Object>();
				method = "applyTranslator";
				// Every request starts with the login token.
				value.add(userLogin.getToken());
				// The avatar sent is avatarName, built as userid + "_personal.png". It is not
				// user.getAvatar(), so it must stay in step with the suffix passed to
				// UploadTokenTask in case REQUEST_CROP.
				value.add(avatarName);
				value.add(user.getNickname());
				value.add(user.getSex());
				value.add(user.getAge());
				// Prices are sent as text built by string concatenation, e.g. 12.5 becomes "12.5",
				// unlike the two-decimal form shown by getPriceStr.
				value.add(user.getWrittenPrice() + "");
				value.add(user.getTelephonePrice() + "");
				value.add(user.getSitePrice() + "");
				value.add(user.getLanguage());
				value.add(user.getIndustry());
				value.add(getCertStr(user.getCertList()));
				value.add(user.getName());
				value.add(user.getIdcard());
				value.add(user.getTranslatorLevel());
				value.add(user.getExperience());
				// The fifteen parameter names must keep the same order as the fifteen values added
				// above, since names and values are paired by position.
				result = GsoapUtils.call(activity, method,
						new String[] { "token", "avatar", "nickname", "sex",
								"age", "translationprice",
								"interpretationprice", "offlineprice",
								"language", "industry", "certification",
								"name", "idnumber", "translatorlevel",
								"experience" }, value);
				if (TextUtils.isEmpty(result)) {
					L.d(TAG, method + " failed.");
					return FAILUER;
				} else {
					L.i(TAG, method + " " + result);

					try {
						JSONObject jsonResult = new JSONObject(result);
						int res = jsonResult.optInt("result");
						// Same result mapping as the other tasks: 0 success, 104 token error, all
						// else failure.
						if (res == 0) {
							return SUCCESS;
						} else if (res == 104) {
							return TOKEN_ERROR;
						} else if (res == 100) {
							return FAILUER;
						}
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();

						return FAILUER;
					}
					return FAILUER;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The loading dialog closes for every result before the outcome is shown.
			dialog.dismiss();
			// Success opens the relogin dialog; every other result only shows a toast and leaves
			// the form open for another try.
			if (result == SUCCESS) {
				showSuccessDialog();
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.apply_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}
}
