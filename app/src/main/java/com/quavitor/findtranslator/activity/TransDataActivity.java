/*
 * Loads the signed-in translator's profile from the web service and shows it in labels, three
 * price fields and a six-row list. Each field is edited in a child screen whose result is written
 * back into the shared user object. A cropped photo can be uploaded as the avatar, and the whole
 * profile is sent back after checks. onCreate builds views and listeners first and then starts
 * UserInfoTask. Until that task fills user, every click and submit shows load_failed. Request
 * codes link each launch to its case in onActivityResult, and list positions 0 to 5 match the
 * indexes of someUserInfo.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
 * @ClassName: TransDataActivity
 * @Description: 译者资料界面(统一处理译者资料)
 * 
 */
public class TransDataActivity extends PhotoBaseActivity {
	/**
	 * Log tag for the messages written by the three tasks.
	 */
	private final String TAG = "TransDataActivity";

	/**
	 * Same object as this, kept so anonymous listeners and inner tasks can pass the activity as a
	 * Context.
	 */
	private Activity activity;
	/**
	 * Holds the loading dialog of whichever task last ran onPreExecute; that task's result
	 * handler, or the upload callback, dismisses it.
	 */
	private Dialog dialog;
	/**
	 * Session from App; its token and userid go into every service call, and userid also prefixes
	 * the avatar names.
	 */
	private UserLogin userLogin;
	/**
	 * Stays null until UserInfoTask succeeds, so each listener tests it before reading or editing
	 * fields.
	 */
	private User user;
	/**
	 * Six rows in fixed order: name, ID card, bank, bank code, address, experience.
	 * onActivityResult, updateView and the item click switch all rely on these indexes.
	 */
	private List<ListItem> someUserInfo;
	/**
	 * Adapter over someUserInfo; callers change row content in place and then call
	 * notifyDataSetChanged.
	 */
	private TextItemAdapter userInfoAddapter;

	// 界面相关变量
	private HeaderView header;
	/**
	 * Container of the avatar layout; the avatar button is looked up inside it.
	 */
	private RelativeLayout rlAvatar;
	private ImageButton ibAvatar;
	private TextView tvId;
	private TextView tvCellphone;
	private TextView tvNickname;
	private TextView tvSex;
	private TextView tvAge;
	private TextView tvLevel;
	private Button btnNickname;
	private Button btnSex;
	private Button btnAge;
	private Button btnLanguage;
	private Button btnIndustry;
	private Button btnCertificate;
	private TextView tvLanguage;
	private TextView tvIndustry;
	private ImageView ivCertificate;
	private EditText etWrittenPrice;
	private EditText etTelPrice;
	private EditText etSitePrice;
	private ListView lvUserInfo;
	// 界面相关变量

	/**
	 * @method onCreate
	 * @Description 初始化activity
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initVariable creates the adapter that bindData attaches, and initView
		// must find the views before setListeners uses them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_data);
		initVariable();
		initView();
		setListeners();
		bindData();

		// Starts the profile load only after the views exist, because its onPostExecute calls
		// updateView.
		new UserInfoTask().execute();
	}

	/**
	 * @method initVariable
	 * @Description 初始化变量
	 */
	private void initVariable() {
		activity = this;
		// The session's token and userid are read by every later task, so they are fetched once
		// here.
		userLogin = App.getInstance().getUserLogin(this);
		someUserInfo = new ArrayList<ListItem>();
		// initUserInfoItem fills and returns the same list, so the adapter and someUserInfo share
		// one list object.
		userInfoAddapter = new TextItemAdapter(activity, initUserInfoItem(someUserInfo));
		// Sets the inherited avatarName from the user id, e.g. id 42 gives "42_personal.png".
		avatarName = userLogin.getUserid() + "_personal.png";
	}

	/**
	 * @method initView
	 * @Description 初始化界面
	 */
	private void initView() {
		// Header shows the personal account title and a submit button wired to onHeaderSubmit
		// below.
		header = new HeaderView(this, findViewById(R.id.id_header_title), R.string.personal_account,
				R.string.common_submit);
		rlAvatar = (RelativeLayout) findViewById(R.id.id_customer_data_avatar);
		// Searched within rlAvatar rather than the whole screen.
		ibAvatar = (ImageButton) rlAvatar.findViewById(R.id.ib_layout_avatar);
		tvId = (TextView) findViewById(R.id.tv_user_id);
		tvCellphone = (TextView) findViewById(R.id.tv_cellphone);
		tvNickname = (TextView) findViewById(R.id.tv_trans_nickname);
		tvSex = (TextView) findViewById(R.id.tv_sex);
		tvAge = (TextView) findViewById(R.id.tv_age);
		tvLevel = (TextView) findViewById(R.id.tv_level);
		btnNickname = (Button) findViewById(R.id.btn_nickname);
		btnSex = (Button) findViewById(R.id.btn_sex);
		btnAge = (Button) findViewById(R.id.btn_age);
		btnLanguage = (Button) findViewById(R.id.btn_language);
		btnIndustry = (Button) findViewById(R.id.btn_industry);
		btnCertificate = (Button) findViewById(R.id.btn_certificate);
		tvLanguage = (TextView) findViewById(R.id.tv_language);
		tvIndustry = (TextView) findViewById(R.id.tv_industry);
		ivCertificate = (ImageView) findViewById(R.id.iv_certificate_icon);
		etWrittenPrice = (EditText) findViewById(R.id.et_translation_price);
		etTelPrice = (EditText) findViewById(R.id.et_tel_translation_price);
		etSitePrice = (EditText) findViewById(R.id.et_site_translation_price);
		lvUserInfo = (ListView) findViewById(R.id.lv_user_info);
	}

	/**
	 * @method setListeners
	 * @Description 设置各种点击和改变监听器
	 */
	private void setListeners() {
		// 设置监听事件
		header.setOnHeaderSubmit(onHeaderSubmit);
		// One listener serves the avatar and all six buttons, branching on the view id.
		ibAvatar.setOnClickListener(clickListener);
		btnNickname.setOnClickListener(clickListener);
		btnSex.setOnClickListener(clickListener);
		btnAge.setOnClickListener(clickListener);
		btnLanguage.setOnClickListener(clickListener);
		btnIndustry.setOnClickListener(clickListener);
		btnCertificate.setOnClickListener(clickListener);
		// Row taps on the private info list are handled by onItemClickListener.
		lvUserInfo.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * @method bindData
	 * @Description 绑定数据到视图
	 */
	private void bindData() {
		// Rows start with empty content until updateView fills them.
		lvUserInfo.setAdapter(userInfoAddapter);
	}

	/**
	 * @method onActivityResult
	 * @Description 回传数据处理
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies are handled. The field cases in the first switch also need the
		// returned Intent.
		if (resultCode == Activity.RESULT_OK) {
			// Without a returned Intent the field cases are skipped, but the photo switch below
			// still runs.
			if (null != data) {
				switch (requestCode) {
				// Code 10 comes from the nickname input screen started in clickListener.
				case 10:
					user.setNickname(data.getStringExtra("data"));
					tvNickname.setText(user.getNickname());
					break;
				case 11:
					user.setSex(data.getStringExtra("data"));
					tvSex.setText(user.getSex());
					break;
				// Empty text keeps the previous age; otherwise the text is parsed as an int. Age 0
				// shows as blank, and 25 shows as "25岁".
				case 12:
					if (!TextUtils.isEmpty(data.getStringExtra("data")))
						user.setAge(Integer.parseInt(data.getStringExtra("data")));
					tvAge.setText(user.getAge() == 0 ? "" : (user.getAge() + "岁"));
					break;
				// Codes 16, 17, 25, 26, 27 and 22 update list rows 0 to 5 in that order, then
				// refresh the adapter.
				case 16:
					user.setName(data.getStringExtra("data"));
					someUserInfo.get(0).setContent(user.getName());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 17:
					user.setIdcard(data.getStringExtra("data"));
					someUserInfo.get(1).setContent(user.getIdcard());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 25:
					// The bank arrives as an int id, -1 when absent; the submit check rejects any
					// id of 0 or below.
					user.setBank(data.getIntExtra("id", -1));
					someUserInfo.get(2).setContent(Tools.getBank(user.getBank()));
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 26:
					user.setBankcode(data.getStringExtra("data"));
					someUserInfo.get(3).setContent(user.getBankcode());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 27:
					// Province and city come as ids; getAddress turns them into names and joins
					// them with the detail text.
					int province = data.getIntExtra("province", -1);
					int city = data.getIntExtra("city", -1);
					String detail = data.getStringExtra("detail");
					user.setProvince(province);
					user.setCity(city);
					user.setAddress(getAddress(province, city, detail));
					someUserInfo.get(4).setContent(user.getAddress());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 22:
					user.setExperience(data.getStringExtra("data"));
					someUserInfo.get(5).setContent(user.getExperience());
					userInfoAddapter.notifyDataSetChanged();
					break;
				case 19:
					// The raw language value is stored for submission; Tools.getLanguageStr only
					// formats it for display.
					user.setLanguage(data.getStringExtra("data"));
					tvLanguage.setText(Tools.getLanguageStr(user.getLanguage()));
					break;
				case 20:
					user.setIndustry(data.getStringExtra("data"));
					tvIndustry.setText(Tools.getIndustryStr(user.getIndustry()));
					break;
				case 21:
					// The returned comma-separated names become a Document list with names only,
					// and the certificate icon shows only when that list has entries.
					user.setCertification(data.getStringExtra("data"));
					user.setCertList(getCertList(user.getCertification()));
					if (user.getCertList().size() <= 0)
						ivCertificate.setVisibility(View.GONE);
					else
						ivCertificate.setVisibility(View.VISIBLE);
					break;
				}
			}
			// The camera case crops its temp file, as the camera answers without an Intent. The
			// gallery case crops the picked image, and REQUEST_CROP receives the cropped bitmap.
			switch (requestCode) {
			// REQUEST_CAMERA, REQUEST_GALLERY, REQUEST_CROP, tempFile and crop are inherited from
			// PhotoBaseActivity.
			case REQUEST_CAMERA:
				// Crops only when Tools.hasSdcard reports external storage; otherwise a toast
				// reports it missing.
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
					// The crop result carries a Bitmap in the "data" extra. It is saved as a temp
					// JPEG and uploaded under the "_personal.png" suffix.
					Bitmap bitmapPhoto = data.getParcelableExtra("data");
					Tools.saveBitmap(Setting.PROJECT_SD_PATH, "faceImage_temp.jpg", bitmapPhoto);
					new UploadTokenTask(bitmapPhoto).execute("_personal.png");
				}

				// The camera temp file is removed after every crop result, even when data is null;
				// failures are only printed.
				try {
					if (tempFile != null && tempFile.exists())
						tempFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * @Description clickListener 事件监听器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Guard shared by all buttons: before the profile loads, nothing opens.
			if (null == user) {
				T.showShort(activity, R.string.load_failed);
				return;
			}
			switch (v.getId()) {
			case R.id.ib_layout_avatar:
				// Opens the inherited photo source dialog; its camera, gallery and crop replies
				// return through onActivityResult.
				showPhotoDialog(0);
				break;
			case R.id.btn_nickname:
				startActivity(InputActivity.class, 10);
				break;
			case R.id.btn_sex:
				startActivity(SelectListActivity.class, 11);
				break;
			case R.id.btn_age:
				startActivity(InputActivity.class, 12);
				break;
			case R.id.btn_language:
				// Passes the current language value as the "data" extra, along with request code
				// 19.
				startActivity(MutilChoiceActivity.class, user.getLanguage(), 19);
				break;
			case R.id.btn_industry:
				startActivity(MutilChoiceActivity.class, user.getIndustry(), 20);
				break;
			case R.id.btn_certificate:
				// The certificate list goes as a Serializable under "data"; the cast compiles for
				// any List, and the ArrayLists built here are Serializable.
				Intent intentCert = new Intent(activity, AddCertActivity.class);
				intentCert.putExtra("requestCode", 21);
				intentCert.putExtra("data", (Serializable) user.getCertList());
				startActivityForResult(intentCert, 21);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Checks run in order and only the first failure is shown. For example, with an avatar set but
	 * an empty nickname and age 0, only out_of_nickname appears. Prices must pass
	 * Tools.isRightDouble, at least two certificates are required, and the bank id must be
	 * positive. UpdateUserTask runs only when every check passes.
	 */
	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {
		@Override
		public void onSumit(View v) {
			// 表单有效性验证
			if (null == user)
				T.showShort(activity, R.string.load_failed);
			else if (TextUtils.isEmpty(user.getAvatar()))
				T.showShort(activity, R.string.out_of_avatar);
			else if (TextUtils.isEmpty(user.getNickname()))
				T.showShort(activity, R.string.out_of_nickname);
			else if (TextUtils.isEmpty(user.getSex()))
				T.showShort(activity, R.string.out_of_sex);
			else if (user.getAge() <= 0)
				T.showShort(activity, R.string.out_of_age);
			else if (!Tools.isRightDouble(etWrittenPrice.getText().toString()))
				T.showShort(activity, R.string.out_of_written_price);
			else if (!Tools.isRightDouble(etTelPrice.getText().toString()))
				T.showShort(activity, R.string.out_of_tel_price);
			else if (!Tools.isRightDouble(etSitePrice.getText().toString()))
				T.showShort(activity, R.string.out_of_site_price);
			else if (TextUtils.isEmpty(user.getLanguage()))
				T.showShort(activity, R.string.out_of_language);
			else if (TextUtils.isEmpty(user.getIndustry()))
				T.showShort(activity, R.string.out_of_industry);
			else if (TextUtils.isEmpty(user.getName()))
				T.showShort(activity, R.string.out_of_name);
			else if (TextUtils.isEmpty(user.getIdcard()))
				T.showShort(activity, R.string.out_of_idcard);
			else if (null == user.getCertList() || user.getCertList().size() < 2)
				T.showShort(activity, R.string.out_of_cert);
			else if (user.getBank() <= 0)
				T.showShort(activity, R.string.out_of_bank);
			else if (TextUtils.isEmpty(user.getBankcode()))
				T.showShort(activity, R.string.out_of_bankcode);
			else
				new UpdateUserTask().execute();
		}
	};

	/**
	 * Maps list positions to request codes: 0 to 16, 1 to 17, 2 to 25, 3 to 26, 4 to 27 and 5 to
	 * 22, matching the row order in initUserInfoItem.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (null == user) {
				T.showShort(activity, R.string.load_failed);
				return;
			}
			// Only the private info list is handled; taps from any other list do nothing.
			if (parent.getId() == R.id.lv_user_info) {
				switch (position) {
				case 0:
					startActivity(InputActivity.class, 16);
					break;
				case 1:
					startActivity(InputActivity.class, 17);
					break;
				case 2:
					startActivity(SelectListActivity.class, 25);
					break;
				case 3:
					startActivity(InputActivity.class, 26);
					break;
				case 4:
					startActivity(SelectAddressActivity.class, 27);
					break;
				case 5:
					startActivity(InputActivity.class, 22);
					break;
				}
			}
		}
	};

	/**
	 * @method getCertList()
	 * @Description 将逗号分隔的证书名转为证书列表
	 */
	private List<Document> getCertList(String certification) {
		// Each comma-separated piece becomes a Document with only its name set, e.g. "A,B" gives
		// two Documents, A and B.
		String[] names = certification.split(",");
		List<Document> list = null;
		if (names.length <= 0) {
			list = null;
		} else {
			list = new ArrayList<Document>();
			for (int i = 0; i < names.length; i++) {
				Document doc = new Document();
				doc.setName(names[i]);
				list.add(doc);
			}
		}

		return list;
	}

	/**
	 * @method getCertStr
	 * @Description 将证书列表的名称用逗号连接
	 */
	private String getCertStr(List<Document> certList) {
		// Inverse of getCertList: names joined by commas with no trailing comma, e.g. [A, B] gives
		// "A,B". A null or empty list gives "".
		if (null != certList && certList.size() > 0) {
			StringBuffer certStr = new StringBuffer();
			for (int i = 0; i < certList.size(); i++) {
				certStr.append(certList.get(i).getName());
				if (i != certList.size() - 1) {
					certStr.append(",");
				}
			}

			return certStr.toString();
		} else {
			return "";
		}
	}

	/**
	 * @method getAddress
	 * @Description 拼接省、市和详细地址
	 */
	private String getAddress(int province, int city, String detail) {
		// Both ids go through Tools.getCity, and the parts are joined by single spaces: province
		// name, city name, then the detail.
		StringBuffer address = new StringBuffer();
		address.append(Tools.getCity(province));
		address.append(" ");
		address.append(Tools.getCity(city));
		address.append(" ");
		address.append(detail);
		return address.toString();
	}

	/**
	 * @method startActivity
	 * @Description 转向其他界面的服务
	 */
	private void startActivity(Class<?> cls, int requestCode) {
		// The request code is sent both as an extra and as the result code; onActivityResult
		// switches on the latter.
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * @method startActivity
	 * @Description 转向其他界面的服务
	 */
	private void startActivity(Class<?> cls, String data, int requestCode) {
		// Same as the overload above, but also sends the current value under "data".
		Intent intent = new Intent(activity, cls);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("data", data);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * @method initUserInfoItem
	 * @Description 初始化项目元素
	 */
	private List<ListItem> initUserInfoItem(List<ListItem> someUserInfo) {
		// Adds six rows with labels and empty content; the order fixes the indexes used across the
		// activity.
		ListItem item1 = new ListItem();
		item1.setLabel(getString(R.string.common_name));
		item1.setContent("");
		someUserInfo.add(item1);

		ListItem item2 = new ListItem();
		item2.setLabel(getString(R.string.common_idcard));
		item2.setContent("");
		someUserInfo.add(item2);

		ListItem item3 = new ListItem();
		item3.setLabel(getString(R.string.common_bank));
		item3.setContent("");
		someUserInfo.add(item3);

		ListItem item4 = new ListItem();
		item4.setLabel(getString(R.string.common_bankcode));
		item4.setContent("");
		someUserInfo.add(item4);

		ListItem item5 = new ListItem();
		item5.setLabel(getString(R.string.common_address));
		item5.setContent("");
		someUserInfo.add(item5);

		ListItem item6 = new ListItem();
		item6.setLabel(getString(R.string.work_experience));
		item6.setContent("");
		someUserInfo.add(item6);

		return someUserInfo;
	}

	/**
	 * @method getPriceStr
	 * @Description 价格为0时返回空串，否则保留两位小数
	 */
	private String getPriceStr(double price) {
		// Compares exactly with zero, so only 0 shows as blank. 12.5 gives "12.50"; Locale.CHINA
		// keeps '.' as the decimal point, so the text parses back with Double.parseDouble.
		return 0.00 == price ? "" : String.format(Locale.CHINA, "%.2f", price);
	}

	/**
	 * @ClassName: UpdateUserTask
	 * @Description 修改用户信息的服务
	 * 
	 */
	private class UpdateUserTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Status codes private to this task, returned by doInBackground and read by onPostExecute.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;

		/**
		 * @method onPreExecute
		 * @Description 默认执行函数
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the EditTexts are read here rather than in doInBackground.
			// Text that fails to parse leaves the earlier price on user.
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_submit);
			dialog.show();
			// 格式转换
			String priceStr = etWrittenPrice.getText().toString();
			if (!TextUtils.isEmpty(priceStr)) {
				try {
					user.setWrittenPrice(Double.parseDouble(priceStr));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			priceStr = etTelPrice.getText().toString();
			if (!TextUtils.isEmpty(priceStr)) {
				try {
					user.setTelephonePrice(Double.parseDouble(priceStr));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			priceStr = etSitePrice.getText().toString();
			if (!TextUtils.isEmpty(priceStr)) {
				try {
					user.setSitePrice(Double.parseDouble(priceStr));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			super.onPreExecute();
		}

		/**
		 * @method doInBackground
		 * @Description 执行耗时操作
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// Work off the UI thread: checks connectivity, then sends every profile field in one
			// updateUser call.
			NetUtils netUtils = new NetUtils(activity);

			int status;
			if (!netUtils.isConnectingToInternet()) {
				status = NO_NETWORKS_FOUND;
			} else {
				String result;
				String methodName = "updateUser";
				// Values must line up with the names array by position; both "selfintroduction"
				// and "experience" carry getExperience.
				ArrayList<Object> value = new ArrayList<Object>();
				value.add(userLogin.getToken());
				value.add(user.getUserid());
				value.add(user.getNickname());
				value.add(user.getSex());
				value.add(user.getAge());
				value.add(user.getExperience());
				// Prices go as text via String.valueOf, e.g. 12.5 gives "12.5".
				value.add(String.valueOf(user.getWrittenPrice()));
				value.add(String.valueOf(user.getTelephonePrice()));
				value.add(String.valueOf(user.getSitePrice()));
				value.add(user.getLanguage());
				value.add(user.getIndustry());
				// The certificate list travels as one comma-joined name string.
				value.add(getCertStr(user.getCertList()));
				value.add(user.getName());
				value.add(user.getIdcard());
				value.add(user.getBank());
				value.add(user.getBankcode());
				value.add(user.getProvince());
				value.add(user.getCity());
				value.add(user.getAddress());
				value.add(user.getExperience());
				result = GsoapUtils
						.call(activity, methodName, new String[] { "token", "userid", "nickname",
								"sex", "age", "selfintroduction", "translationprice",
								"interpretationprice", "offlineprice", "language", "industry",
								"certification", "name", "idnumber", "bank", "bankcode", "province",
								"city", "address", "experience" }, value);

				// An empty or null reply counts as a failed call.
				if (TextUtils.isEmpty(result)) {
					L.d(TAG, methodName + " failed.");
					status = FAILUER;
				} else {
					L.i(TAG, methodName + " " + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Result 0 means success, 104 an expired or invalid token, and 100 or any
						// other code a failure.
						int resultCode = jsonObject.optInt("result");
						if (resultCode == 0) {
							return SUCCESS;
						} else if (resultCode == 104) {
							return TOKEN_ERROR;
						} else if (resultCode == 100) {
							return FAILUER;
						}
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();
						return FAILUER;
					}
					status = FAILUER;
				}
			}
			return status;
		}

		/**
		 * @method onPostExecute
		 * @Description 执行UI操作
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// On success the screen closes; each other status shows its toast and keeps the form
			// open.
			dialog.dismiss();
			if (result == SUCCESS) {
				T.showShort(activity, R.string.modified_success);
				finish();
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.modified_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}

	/**
	 * @method UploadTokenTask
	 * @Description 获取七牛云的上传凭证的服务
	 */
	private class UploadTokenTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Adds PARAM_ERROR to the usual statuses for a call made without a key suffix.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int PARAM_ERROR = 4;

		/**
		 * Filled from a successful reply and read in onPostExecute for the upload.
		 */
		private String token;
		private String keyAvatar;
		private Bitmap bitmap;

		/**
		 * Keeps the cropped bitmap, which is uploaded and then shown on the avatar button.
		 */
		public UploadTokenTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			// 显示上传中的提示信息
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_uploading);
			// This dialog stays open through the upload itself and is dismissed in the upload
			// callback.
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {

			NetUtils netUtils = new NetUtils(activity);
			int status = SUCCESS;

			if (!netUtils.isConnectingToInternet()) {
				status = NO_NETWORKS_FOUND;
			} else {
				// The key sent is userid plus the suffix, e.g. 42 and "_personal.png" give
				// "42_personal.png".
				if (params.length < 1) {
					L.e(TAG, "missing parameter");
					status = PARAM_ERROR;
				} else {
					String result;
					String methodName = "getUploadToken";
					ArrayList<Object> value = new ArrayList<Object>();
					value.add(userLogin.getToken());
					value.add(userLogin.getUserid() + params[0]);
					result = GsoapUtils.call(activity, methodName, new String[] { "token", "key" },
							value);

					if (TextUtils.isEmpty(result)) {
						L.d(TAG, methodName + " failed.");
						status = FAILUER;
					} else {
						// 响应中包含上传凭证，不写入日志
						L.i(TAG, methodName + " returned.");
						try {
							JSONObject jsonResult = new JSONObject(result);
							int resultCode = jsonResult.optInt("result");
							if (resultCode == 0) {
								// The upload token and the storage key both come from the reply
								// and are kept for onPostExecute.
								token = jsonResult.optString("token_qiniu");
								keyAvatar = jsonResult.optString("key");
							} else if (resultCode == 104) {
								return TOKEN_ERROR;
							} else {
								return FAILUER;
							}
						} catch (JSONException e) {
							L.e(TAG, "Json parse failed.");
							e.printStackTrace();
							return FAILUER;
						}
						status = SUCCESS;
					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On success the dialog stays open until the upload finishes; PARAM_ERROR dismisses it
			// without a toast.
			if (result != SUCCESS)
				dialog.dismiss();
			if (result == SUCCESS) {
				// 上传图片
				App.getInstance().getUploadManager().put(Tools.bitmap2bytes(bitmap), keyAvatar, token,
						new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info, JSONObject res) {
								// A failed upload only reports add_failed. On success the session
								// gets the key from the callback and user gets the key from the
								// reply, and the local bitmap is shown without a reload.
								if (!info.isOK()) {
									dialog.dismiss();
									T.showShort(activity, R.string.add_failed);
									return;
								}
								L.i(TAG, key + " upload success");
								dialog.dismiss();
								userLogin.setAvatar(key);
								user.setAvatar(keyAvatar);
								ibAvatar.setImageBitmap(bitmap);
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
	 * @updateView
	 * @Description 更新界面显示
	 */
	private void updateView(User user) {
		// Copies every loaded field into the views. The avatar loads only when a URL is present,
		// and the certificate icon follows the raw certification text rather than the list.
		if (!TextUtils.isEmpty(user.getAvatar()))
			ImageLoaderUtils.getInstance().displayImage(user.getAvatar(), ibAvatar);
		tvId.setText(user.getTranslatorid());
		tvCellphone.setText(user.getCellphone());
		tvNickname.setText(user.getNickname());
		tvSex.setText(user.getSex());
		// Zero age shows blank; other ages get the "岁" suffix, e.g. 30 gives "30岁".
		tvAge.setText(user.getAge() == 0 ? "" : (user.getAge() + "岁"));
		tvLevel.setText(Tools.getTranslatorLevel(user.getTranslatorLevel()));
		tvLanguage.setText(Tools.getLanguageStr(user.getLanguage()));
		tvIndustry.setText(Tools.getIndustryStr(user.getIndustry()));
		if (TextUtils.isEmpty(user.getCertification()))
			ivCertificate.setVisibility(View.GONE);
		else
			ivCertificate.setVisibility(View.VISIBLE);
		// Prices of zero show as empty fields through getPriceStr.
		etWrittenPrice.setText(getPriceStr(user.getWrittenPrice()));
		etTelPrice.setText(getPriceStr(user.getTelephonePrice()));
		etSitePrice.setText(getPriceStr(user.getSitePrice()));
		// Rows 0 to 5 follow the order set in initUserInfoItem; the bank id is turned into text by
		// Tools.getBank.
		someUserInfo.get(0).setContent(user.getName());
		someUserInfo.get(1).setContent(user.getIdcard());
		someUserInfo.get(2).setContent(Tools.getBank(user.getBank()));
		someUserInfo.get(3).setContent(user.getBankcode());
		someUserInfo.get(4).setContent(user.getAddress());
		someUserInfo.get(5).setContent(user.getExperience());
		userInfoAddapter.notifyDataSetChanged();
	}

	/**
	 * @ClassName: UserInfoTask
	 * @Description 获取用户信息的服务
	 * 
	 */
	private class UserInfoTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Loads the profile once at start; on success it fills user and calls updateView.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the call, so the loading dialog shows first.
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_loading);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {

			NetUtils netUtils = new NetUtils(activity);

			int status;
			if (!netUtils.isConnectingToInternet()) {
				status = NO_NETWORKS_FOUND;
			} else {
				String result;
				String methodName = "getUser";
				// getUser takes only the session token and user id.
				ArrayList<Object> value = new ArrayList<Object>();
				value.add(userLogin.getToken());
				value.add(userLogin.getUserid());
				result = GsoapUtils.call(activity, methodName, new String[] { "token", "userid" },
						value);

				if (TextUtils.isEmpty(result)) {
					L.d(TAG, methodName + " failed.");
					status = FAILUER;
				} else {
					// 响应中包含身份证号和银行卡号，不写入日志
					L.i(TAG, methodName + " returned.");
					try {
						JSONObject jsonResult = new JSONObject(result);
						int resultCode = jsonResult.optInt("result");
						if (resultCode == 0) {
							// Created on first success and then reused, so later loads overwrite
							// the same object that the listeners edit.
							if (user == null)
								user = new User();
							// ==========基本信息==========
							user.setUserid(jsonResult.optInt("userid"));
							user.setCustomerid(jsonResult.optString("customerid"));
							user.setTranslatorid(jsonResult.optString("translatorid"));
							user.setCellphone(jsonResult.optString("cellphone"));
							user.setNickname(jsonResult.optString("nickname"));
							user.setSex(jsonResult.optString("sex"));
							user.setAge(jsonResult.optInt("age"));
							user.setAvatar(jsonResult.optString("avatar"));
							user.setTranslatorLevel(jsonResult.optInt("translatorlevel"));
							// ==========专业能力===========
							user.setWrittenPrice(jsonResult.optDouble("translationprice"));
							user.setTelephonePrice(jsonResult.optDouble("interpretationprice"));
							user.setSitePrice(jsonResult.optDouble("offlineprice"));
							user.setLanguage(jsonResult.optString("language"));
							user.setIndustry(jsonResult.optString("industry"));
							user.setCertification(jsonResult.optString("certification"));
							// ==========私密资料===========
							user.setName(jsonResult.optString("name"));
							user.setIdcard(jsonResult.optString("idnumber"));
							user.setBank(jsonResult.optInt("bank"));
							user.setBankcode(jsonResult.optString("bankcode"));
							user.setProvince(jsonResult.optInt("province"));
							user.setCity(jsonResult.optInt("city"));
							user.setAddress(jsonResult.optString("address"));
							user.setExperience(jsonResult.optString("experience"));
							// "certification" is read as a string above and as an array here. When
							// it is not a JSON array, optJSONArray returns null and the task
							// returns SUCCESS without setting the certificate list.
							List<Document> certList = new ArrayList<Document>();
							JSONArray jsonCert = jsonResult.optJSONArray("certification");
							if (jsonCert == null) {
								return SUCCESS;
							}
							// Each array entry gives a Document with its name and url.
							for (int i = 0; i < jsonCert.length(); i++) {
								JSONObject item = jsonCert.optJSONObject(i);
								Document doc = new Document();
								doc.setName(item.optString("name"));
								doc.setUrl(item.optString("url"));
								certList.add(doc);
							}
							user.setCertList(certList);
							return SUCCESS;
						} else if (resultCode == 104) {
							return TOKEN_ERROR;
						} else if (resultCode == 100) {
							return FAILUER;
						}
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();
						return FAILUER;
					}
					status = FAILUER;
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The loading dialog closes whatever the status; only SUCCESS fills the views.
			dialog.dismiss();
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
}
