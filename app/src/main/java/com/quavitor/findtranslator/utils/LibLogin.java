/*
 * Signs a user in with a cellphone and password through a fixed chain of GsoapUtils calls, each
 * returning a JSON string whose integer "result" field is 0 on success. The UserLogin reply
 * becomes a UserLogin object stored in App. For statuses other than 1 and 3, the method goes on to
 * load language, industry, bank, purpose and city lists into App as Resource lists, fetch a caller
 * value, and log in with ctilogin using the stored cellphone and token. The calls run strictly in
 * that order, and an empty reply or malformed JSON at any step ends the method with FAILUER.
 */
package com.quavitor.findtranslator.utils;

import android.content.Context;
import android.text.TextUtils;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.model.UserLogin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibLogin {
	private static final String TAG = "LibLogin";

	/**
	 * Codes returned by isUserLogin; the shown code returns only SUCCESS, FAILUER, UNREGISTER or
	 * PASSWORD_ERROR.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILUER = 1;
	public static final int UNREGISTER = 2;
	public static final int PASSWORD_ERROR = 3;
	public static final int NO_NETWORKS_FOUND = 4;

	/**
	 * Throwing here means even a reflective call cannot create an instance, so the class is used
	 * only through its static method.
	 */
	private LibLogin() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}
	
	/**
	 * Makes up to ten sequential service calls: UserLogin, five list calls, getCaller, ctilogin,
	 * and on refusal ctilogout plus a second ctilogin. Each call only starts after the previous
	 * one succeeded.
	 */
	public static int isUserLogin(Context context, String cellphone, String password) {
		String methodName = null;

		// After the UserLogin step this stays FAILUER, so every later early return reports a plain
		// failure.
		int returnCode = FAILUER;

		ArrayList<Object> values = new ArrayList<Object>();

		methodName = "UserLogin";
		values.add(cellphone);
		values.add(password);
		// The three values pair by position with the names "tel", "pwd" and "role", so the role
		// sent is always 0.
		values.add(0);
		String resultUserLogin = GsoapUtils.call(context, methodName,
				new String[] { "tel", "pwd", "role" }, values);

		// An empty or null reply is treated as a failed call; the code never distinguishes network
		// errors from server errors.
		if (TextUtils.isEmpty(resultUserLogin)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultUserLogin);
			try {
				JSONObject jsonResultUserLogin = new JSONObject(
						resultUserLogin);
				// A missing "result" reads as 0 through optInt. Example: {"result":103} gives
				// PASSWORD_ERROR, {"result":102} gives UNREGISTER, and {"result":5} falls through
				// with FAILUER.
				int result = jsonResultUserLogin.optInt("result");
				if (result != 0) {
					if (result == 102) {
						returnCode = UNREGISTER;
					} else if (result == 103) {
						returnCode = PASSWORD_ERROR;
					}
					return returnCode;
				}
				// Unlike the optional reads below, getInt throws when "status" is absent; the
				// catch then returns FAILUER before any UserLogin is stored.
				int status = jsonResultUserLogin.getInt("status");
				UserLogin userLogin = new UserLogin();
				userLogin.setToken(jsonResultUserLogin.optString("token"));
				userLogin.setUserid(jsonResultUserLogin.optInt("userid"));
				userLogin.setCusomterid(jsonResultUserLogin
						.optString("customerid"));
				userLogin.setTranslatorid(jsonResultUserLogin
						.optString("translatorid"));
				userLogin.setNickname(jsonResultUserLogin.optString("nickname"));
				userLogin.setTranslatorLevel(jsonResultUserLogin
						.optString("translatorlevel"));
				userLogin.setPriceFix(jsonResultUserLogin
						.optInt("price_fix"));
				userLogin.setBalance(jsonResultUserLogin.optInt("balance"));
				userLogin.setAvatar(jsonResultUserLogin.optString("avatar"));
				userLogin.setAge(jsonResultUserLogin.optInt("age"));
				userLogin.setSex(jsonResultUserLogin.optInt("sex"));
				userLogin.setStatus(jsonResultUserLogin.optInt("status"));
				userLogin
						.setCityVersion(jsonResultUserLogin.optInt("cityversion"));
				userLogin.setLangVersion(jsonResultUserLogin
						.optInt("langversion"));
				userLogin.setIndustryVersion(jsonResultUserLogin
						.optInt("industryversion"));
				userLogin.setTokenRongcloud(jsonResultUserLogin.optString("token_rongcloud"));
				// The cellphone comes from the argument rather than the reply, and ctilogin later
				// sends it back.
				userLogin.setCellphone(cellphone);
				// Stored before the resource calls, so the user stays set in App even if a later
				// step fails and the method returns FAILUER.
				App.getInstance().setUserLogin(context, userLogin);

				// statuses 1 and 3 finish here; the others go on loading resources
				if (status == 1 || status == 3) {
					return SUCCESS;
				}
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}

		// Each list step sends no parameters; values is cleared so the previous call's arguments
		// are not resent.
		methodName = "getLanguageList";
		values.clear();
		String resultLanguageList = GsoapUtils.call(context, methodName,
				new String[]{}, values);
		if (TextUtils.isEmpty(resultLanguageList)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultLanguageList);
			try {
				JSONObject jsonResultLanguageList = new JSONObject(
						resultLanguageList);
				int result = jsonResultLanguageList.optInt("result");
				// A non-zero result skips this list without failing: App keeps whatever list it
				// had, and the chain continues to the next call.
				if (result == 0) {
					List<Resource> languageList = new ArrayList<Resource>();
					JSONArray jsonArrayLanguageList = jsonResultLanguageList
							.optJSONArray("list");
					for (int i = 0; i < jsonArrayLanguageList.length(); ++i) {
						Resource language = new Resource();
						JSONObject jsonObjectLanguage = jsonArrayLanguageList
								.optJSONObject(i);
						// The type tag tells the lists apart once they share the Resource class: 1
						// language, 2 industry, 5 bank, 4 purpose, 3 city.
						language.setType(1);
						language.setResid(jsonObjectLanguage.optInt("id"));
						language
								.setLabel(jsonObjectLanguage.optString("language"));
						languageList.add(language);
					}
					App.getInstance().setLanguageList(languageList);
				}
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}

		// Same pattern as the language step, reading the label from "industry" and tagging each
		// entry with type 2.
		methodName = "getIndustryList";
		values.clear();
		String resultIndustryList = GsoapUtils.call(context, methodName,
				new String[]{}, values);
		if (TextUtils.isEmpty(resultIndustryList)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultIndustryList);
			try {
				JSONObject jsonResultIndustryList = new JSONObject(
						resultIndustryList);
				int result = jsonResultIndustryList.optInt("result");
				if (result == 0) {
					List<Resource> industryList = new ArrayList<Resource>();
					JSONArray jsonArrayIndustryList = jsonResultIndustryList
							.optJSONArray("list");
					for (int i = 0; i < jsonArrayIndustryList.length(); ++i) {
						Resource industry = new Resource();
						JSONObject jsonObjectIndustry = jsonArrayIndustryList
								.optJSONObject(i);
						industry.setType(2);
						industry.setResid(jsonObjectIndustry.optInt("id"));
						industry
								.setLabel(jsonObjectIndustry.optString("industry"));
						industryList.add(industry);
					}
					App.getInstance().setIndustryList(industryList);
				}
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}

		// Same pattern, with labels from "bankname" and type 5.
		methodName = "getBankList";
		values.clear();
		String resultBankList = GsoapUtils.call(context, methodName,
				new String[]{}, values);
		if (TextUtils.isEmpty(resultBankList)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultBankList);
			try {
				JSONObject jsonResultBankList = new JSONObject(resultBankList);
				int result = jsonResultBankList.optInt("result");
				if (result == 0) {
					List<Resource> bankList = new ArrayList<Resource>();
					JSONArray jsonArrayBankList = jsonResultBankList
							.optJSONArray("list");
					for (int i = 0; i < jsonArrayBankList.length(); ++i) {
						Resource bank = new Resource();
						JSONObject jsonObjectBank = jsonArrayBankList
								.optJSONObject(i);
						bank.setType(5);
						bank.setResid(jsonObjectBank.optInt("id"));
						bank.setLabel(jsonObjectBank.optString("bankname"));
						bankList.add(bank);
					}
					App.getInstance().setBankList(bankList);
				}
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}

		// Same pattern, with labels from "purpose" and type 4.
		methodName = "getPurposeList";
		values.clear();
		String resultPurposeList = GsoapUtils.call(context, methodName,
				new String[]{}, values);
		if (TextUtils.isEmpty(resultPurposeList)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultPurposeList);
			try {
				JSONObject jsonResultPurposeList = new JSONObject(
						resultPurposeList);
				int result = jsonResultPurposeList.optInt("result");
				if (result == 0) {
					List<Resource> purposeList = new ArrayList<Resource>();
					JSONArray jsonArrayPurposeList = jsonResultPurposeList
							.optJSONArray("list");
					for (int i = 0; i < jsonArrayPurposeList.length(); ++i) {
						Resource purpose = new Resource();
						JSONObject jsonObjectPurpose = jsonArrayPurposeList
								.optJSONObject(i);
						purpose.setType(4);
						purpose.setResid(jsonObjectPurpose.optInt("id"));
						purpose.setLabel(jsonObjectPurpose.optString("purpose"));
						purposeList.add(purpose);
					}
					App.getInstance().setPurposeList(purposeList);
				}
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}

		methodName = "getCityList";
		values.clear();
		String resultCityList = GsoapUtils.call(context, methodName,
				new String[]{}, values);
		if (TextUtils.isEmpty(resultCityList)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultCityList);
			try {
				JSONObject jsonResultCityList = new JSONObject(resultCityList);
				int result = jsonResultCityList.optInt("result");
				if (result == 0) {
					List<Resource> cityList = new ArrayList<Resource>();
					JSONArray jsonArrayCityList = jsonResultCityList
							.optJSONArray("list");
					for (int i = 0; i < jsonArrayCityList.length(); ++i) {
						Resource city = new Resource();
						JSONObject jsonObjectCity = jsonArrayCityList
								.optJSONObject(i);
						city.setType(3);
						city.setResid(jsonObjectCity.optInt("id"));
						city.setLabel(jsonObjectCity.optString("city"));
						// Only cities carry a parentid, which links each city to another entry by
						// id.
						city.setParentid(jsonObjectCity.optInt("parentid"));
						cityList.add(city);
					}
					App.getInstance().setCityList(cityList);
				}
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}

		// The user is read back from App, so the caller value and the ctilogin arguments apply to
		// whatever App returns for this context.
		UserLogin userLogin = App.getInstance().getUserLogin(context);
		methodName = "getCaller";
		values.clear();
		String resultCaller = GsoapUtils.call(context, methodName,
				new String[]{}, values);
		if (TextUtils.isEmpty(resultCaller)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultCaller);
			try {
				JSONObject jsonResultCaller = new JSONObject(resultCaller);
				// Unlike the list steps, a non-zero result here aborts the whole login.
				if (jsonResultCaller.optInt("result") != 0) {
					return returnCode;
				}
				userLogin.setCaller(jsonResultCaller.optString("caller"));
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}

		methodName = "ctilogin";
		values.clear();
		// Cellphone and token pair by position with "tel" and "token".
		values.add(userLogin.getCellphone());
		values.add(userLogin.getToken());
		String resultCtilogin = GsoapUtils.call(context, methodName,
				new String[]{"tel", "token"}, values);
		if (TextUtils.isEmpty(resultCtilogin)) {
			L.d(TAG, methodName + " failed.");
			return returnCode;
		} else {
			L.i(TAG, methodName + " " + resultCtilogin);
			try {
				JSONObject jsonCtilogout = new JSONObject(resultCtilogin);
				// A result of 0 on the first attempt finishes the whole login with SUCCESS.
				if (jsonCtilogout.optInt("result") == 0) {
					return SUCCESS;
				}

				// login refused: log out, then try once more
				methodName = "ctilogout";
				values.clear();
				values.add(userLogin.getCellphone());
				String resultCtilogout = GsoapUtils.call(context, methodName,
						new String[] { "tel" }, values);
				if (TextUtils.isEmpty(resultCtilogout)) {
					L.d(TAG, methodName + " failed.");
					return returnCode;
				} else {
					L.i(TAG, methodName + " " + resultCtilogout);
					jsonCtilogout = new JSONObject(resultCtilogout);
					// If the logout is refused, the second ctilogin is never tried.
					if (jsonCtilogout.optInt("result") != 0) {
						return returnCode;
					}
					methodName = "ctilogin";
					values.clear();
					values.add(userLogin.getCellphone());
					values.add(userLogin.getToken());
					String resultCtilogin02 = GsoapUtils.call(context,
							methodName, new String[] { "tel", "token" },
							values);
					if (TextUtils.isEmpty(resultCtilogin02)) {
						L.d(TAG, methodName + " failed.");
						return returnCode;
					} else {
						L.i(TAG, methodName + " " + resultCtilogin02);
						JSONObject jsonCtilogin02 = new JSONObject(
								resultCtilogin02);
						// There is no third attempt: a refusal after the logout returns FAILUER.
						if (jsonCtilogin02.optInt("result") != 0) {
							return returnCode;
						} else {
							return SUCCESS;
						}
					}
				}
			} catch (JSONException e1) {
				L.e(TAG, "Json parse failed.");
				e1.printStackTrace();
				return returnCode;
			}
		}
	}
}
