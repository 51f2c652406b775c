/*
 * Shows a translator's profile, loads it from a web service, and lets the user open the
 * certificates, dial the translator or start a chat. onCreate reads the intent extras, looks up
 * the views, wires the buttons and then starts TransDetailTask. That task calls getUser when a
 * userid extra is given, or otherwise getTranslator with the translatorid extra, each with the
 * login token. It copies the JSON reply into the shared translator object. On success
 * onPostExecute fills the views through initData, and on any other outcome it shows a short
 * message; the click handler reads the same translator object.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.Order;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.ImageLoaderUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import io.rong.imkit.RongIM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransDetailActivity extends Activity {

	private final String TAG = "TransDetailActivity";

	private Activity activity;
	private UserLogin userLogin;
	
	/**
	 * Lookup keys from the intent; a non-empty userid takes precedence over translatorid when the
	 * task picks which service method to call.
	 */
	private String translatorid;
	private String userid;
	/**
	 * Passed through unchanged to DialActivity; nothing here reads it.
	 */
	private Order order;

	/**
	 * Written by the background task and read on the UI thread by initData and the click handler
	 * once onPostExecute has run.
	 */
	private User translator;

	private RelativeLayout rlAvatar;
	private ImageButton ibAvatar;
	private TextView tvNickname;
	private TextView tvID, tvStatus, tvName, tvSex, tvLevel;
	private TextView tvTransPrice, tvTelTransPrice,tvSiteTransPrice;
	private TextView tvLanguage;
	private TextView tvIndustry;
	private ImageView ivCertificate;
	private Button btnCertificate, btnDial, btnConversation;
	private TextView tvExperience;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_detail);
		initVariable();
		initView();
		setListeners();
		bindData();
		// Started last, so the views and listeners are in place when onPostExecute fills them.
		new TransDetailTask().execute();
	}

	private void initVariable() {
		activity = this;
		userLogin = App.getInstance().getUserLogin(activity);
		translatorid = getIntent().getStringExtra("translatorid");
		userid = getIntent().getStringExtra("userid");
		order = (Order) getIntent().getSerializableExtra("order");
		// Starts empty so the button handlers have an object before the load ends; dial and chat
		// wait for its userid, which only a successful load sets.
		translator = new User();
	}

	private void initView() {
		new HeaderView(this, findViewById(R.id.id_header_title), R.string.translator_detail);
		rlAvatar = (RelativeLayout) findViewById(R.id.id_trans_detail_avatar);
		ibAvatar = (ImageButton) rlAvatar.findViewById(R.id.ib_layout_avatar);
		tvNickname = (TextView) findViewById(R.id.tv_trans_nickname);
		tvID = (TextView) findViewById(R.id.tv_trans_id);
		tvStatus = (TextView) findViewById(R.id.tv_trans_status);
		tvName = (TextView) findViewById(R.id.tv_trans_name);
		tvSex = (TextView) findViewById(R.id.tv_trans_sex);
		tvLevel = (TextView) findViewById(R.id.tv_trans_level);
		tvTransPrice = (TextView) findViewById(R.id.tv_translation_price);
		tvTelTransPrice = (TextView) findViewById(R.id.tv_tel_translation_price);
		tvSiteTransPrice = (TextView) findViewById(R.id.tv_site_translation_price);
		tvLanguage = (TextView) findViewById(R.id.tv_trans_language);
		tvIndustry = (TextView) findViewById(R.id.tv_trans_industry);
		ivCertificate = (ImageView) findViewById(R.id.iv_certificate_icon);
		btnCertificate = (Button) findViewById(R.id.btn_certificate);
		tvExperience = (TextView) findViewById(R.id.tv_trans_experience);
		btnDial = (Button) findViewById(R.id.btn_dial);
		btnConversation = (Button) findViewById(R.id.btn_conversation);
	}

	private void setListeners() {
		btnDial.setOnClickListener(onClickListener);
		btnConversation.setOnClickListener(onClickListener);
		btnCertificate.setOnClickListener(onClickListener);
	}

	private void bindData() {
		
	}

	/**
	 * One listener serves all three buttons and branches on the clicked view's id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The certificate button is exempt from this check, so it opens even before the load
			// finishes, with whatever list translator holds then.
			if (v.getId() != R.id.btn_certificate && translator.getUserid() == 0) {
				T.showShort(activity, R.string.load_data_failed);
				return;
			}
			switch(v.getId()) {
			case R.id.btn_certificate:
				Intent intent = new Intent(activity, ShowCertActivity.class);
				intent.putExtra("requestCode", 21);
				// The list is passed as a Serializable extra; 21 is used both as the extra and as
				// the request code.
				intent.putExtra("data", (Serializable)translator.getCertList());
				startActivityForResult(intent, 21);
				break;
			case R.id.btn_dial:
				Intent dialIntent = new Intent(activity, DialActivity.class);
				dialIntent.putExtra("user", translator);
				dialIntent.putExtra("order", order);
				startActivity(dialIntent);
				break;
			case R.id.btn_conversation:
				// The chat target id is the numeric user id as a string, with the nickname as its
				// title.
				if (RongIM.getInstance() != null)
					RongIM.getInstance().startPrivateChat(
							activity, String.valueOf(translator.getUserid()),
							translator.getNickname());
				break;
			}
		}
	};
	
	/**
	 * Turns a price into display text, or into an empty string for exactly zero.
	 */
	private String getPriceStr(double price) {
		// For example, 12.5 gives "12.50" and 0.0 gives "", so the label reads just the unit.
		// Locale.CHINA fixes '.' as the decimal separator.
		return 0.0 == price ? "" : String.format(Locale.CHINA, "%.2f", price);
	}

	/**
	 * Runs on the UI thread after a successful load and copies translator's fields into the views.
	 */
	private void initData() {
		tvNickname.setText(translator.getNickname());
		tvID.setText(translator.getTranslatorid());
		// The state is stored as a string and must parse as an int before Tools maps it to text.
		tvStatus.setText(Tools.getStateStr(Integer.parseInt(translator.getState())));
		tvName.setText(translator.getName());
		tvSex.setText(translator.getSex());
		tvLevel.setText(Tools.getTranslatorLevel(translator.getTranslatorLevel()));
		tvTransPrice.setText(String.format("%s金币/千字", getPriceStr(translator.getWrittenPrice())));
		tvTelTransPrice.setText(String.format("%s金币/分钟", getPriceStr(translator.getTelephonePrice())));
		tvSiteTransPrice.setText(String.format("%s金币/天", getPriceStr(translator.getSitePrice())));
		tvLanguage.setText(Tools.getLanguageStr(translator.getLanguage()));
		tvIndustry.setText(Tools.getIndustryStr(translator.getIndustry()));
		// The certificate icon is shown only when at least one certificate was parsed.
		if (translator.getCertList().size() <= 0) {
			ivCertificate.setVisibility(View.GONE);
		} else {
			ivCertificate.setVisibility(View.VISIBLE);
		}
		tvExperience.setText(translator.getExperience());
		if (!TextUtils.isEmpty(translator.getAvatar())) {
			ImageLoaderUtils.getInstance().displayImage(translator.getAvatar(), ibAvatar);
		}
	}

	/**
	 * Loads the profile off the UI thread behind a modal loading dialog and reports one of four
	 * status codes to onPostExecute.
	 */
	private class TransDetailTask extends AsyncTask<String, Integer, Integer> {

		private Dialog dialog;
		/**
		 * Return codes from doInBackground; any value other than SUCCESS, TOKEN_ERROR or
		 * NO_NETWORKS_FOUND is shown as a load failure.
		 */
		private final int SUCCESS = 0, FAILUER = 1, TOKEN_ERROR = 2, NO_NETWORKS_FOUND = 3;

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(activity,
					R.string.common_loading);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Checks connectivity before any request, so offline use returns at once without a
			// service call.
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}

			ArrayList<Object> value = new ArrayList<Object>();
			String result = "";
			String method = "";
			// The order of parameter names must match the order of entries in value: the token
			// first, then the id.
			if (!TextUtils.isEmpty(userid)) {
				method = "getUser";
				value.add(userLogin.getToken());
				value.add(userid);
				result = GsoapUtils.call(activity, method, new String[] { "token", "userid" }, value);
				if (TextUtils.isEmpty(result)) {
					L.d(TAG, method + " failed.");
					return FAILUER;
				}
			} else if (!TextUtils.isEmpty(translatorid)){
				method = "getTranslator";
				value.add(userLogin.getToken());
				value.add(translatorid);
				result = GsoapUtils.call(activity, method, new String[] { "token", "translatorid" }, value);
				if (TextUtils.isEmpty(result)) {
					L.d(TAG, method + " failed.");
					return FAILUER;
				}
			} else {
				return FAILUER;
			}
			L.i(TAG, method + " " + result);

			try {
				JSONObject jsonResult = new JSONObject(result);
				// optInt gives 0 when "result" is missing, so such a reply takes the success
				// branch.
				int res = jsonResult.optInt("result");
				if (res == 0) {
					// With getUser the id comes from the extra, because only the getTranslator
					// reply is read for "userid".
					if (!TextUtils.isEmpty(userid)) {
						translator.setUserid(Integer.parseInt(userid));
					} else {
						translator.setUserid(jsonResult.optInt("userid"));
					}
					translator.setTranslatorid(jsonResult.optString("translatorid"));
					translator.setAvatar(jsonResult.optString("avatar"));
					translator.setNickname(jsonResult.optString("nickname"));
					translator.setState(jsonResult.optString("state"));
					translator.setCellphone(jsonResult.optString("cellphone"));
					// The two service methods name the real-name field differently: "name" for
					// getUser and "realname" for getTranslator.
					if (!TextUtils.isEmpty(userid)) {
						translator.setName(jsonResult.optString("name"));
					} else {
						translator.setName(jsonResult.optString("realname"));
					}
					translator.setLanguage(jsonResult.optString("language"));
					translator.setTranslatorLevel(jsonResult.optInt("translatorlevel"));
					translator.setProvince(jsonResult.optInt("province"));
					translator.setCity(jsonResult.optInt("city"));
					translator.setSex(jsonResult.optString("sex"));
					translator.setAge(jsonResult.optInt("age"));
					// The prices come from fields named for translation, interpretation and
					// offline work, and they map to the written, telephone and site prices.
					translator.setWrittenPrice(jsonResult.optDouble("translationprice"));
					translator.setTelephonePrice(jsonResult.optDouble("interpretationprice"));
					translator.setSitePrice(jsonResult.optDouble("offlineprice"));
					translator.setIndustry(jsonResult.optString("industry"));
					translator.setCertification(jsonResult.optString("certification"));
					translator.setExperience(jsonResult.optString("experience"));
					
					List<Document> certList = new ArrayList<Document>();
					// "certification" is read above as a string and here as an array; optJSONArray
					// gives null when it is missing or not an array.
					JSONArray jsonCert = jsonResult.optJSONArray("certification");
					if (jsonCert != null) {
						for (int i = 0; i < jsonCert.length(); i++) {
							JSONObject item = jsonCert.optJSONObject(i);
							Document doc = new Document();
							doc.setName(item.optString("name"));
							doc.setUrl(item.optString("url"));
							certList.add(doc);
						}
						// The list is replaced only when the reply carries an array. Otherwise
						// translator keeps the list it already had.
						translator.setCertList(certList);
					}
				} else {
					// 104: the server rejected the token
					if (res == 104) {
						return TOKEN_ERROR;
					}
					return FAILUER;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}

			// Reached only when result was 0 and parsing raised no exception.
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed first, so the dialog closes on every outcome, including failures.
			dialog.dismiss();
			// The boxed Integer is unboxed and compared by value with the int codes.
			if (result == SUCCESS) {
				initData();
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else {
				T.showShort(activity, R.string.load_data_failed);
			}
		}
	}
}
