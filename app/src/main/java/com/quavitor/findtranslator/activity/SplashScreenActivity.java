/*
 * Decides where the app starts from saved login settings. If auto-login is on and both a cellphone
 * and a password are stored, LoginTask checks the login on a background thread; otherwise
 * LoginActivity opens after a fixed delay. A successful check with an accepted user status saves
 * the chat token and opens MainActivity, and every other outcome opens LoginActivity with the
 * result code.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.FTContext;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.utils.LibLogin;

public class SplashScreenActivity extends Activity {
	private Activity activity;
	/**
	 * Milliseconds of the plain splash delay; LoginTask also uses it as the threshold for its
	 * extra pause.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;

	private String settingCellphone;
	private String settingPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		activity = this;

		// check whether login now;
		if (isAutoLogin() && !TextUtils.isEmpty(settingCellphone) 
				&& !TextUtils.isEmpty(settingPassword)) {
			new LoginTask().execute();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}, SPLASH_DISPLAY_LENGHT);
		}
	}

	/**
	 * Reads the fields only when AUTO_LOGIN is true, so a false result leaves both of them null.
	 */
	private boolean isAutoLogin() {
		SharedPreferences settings = getSharedPreferences(
				"application-configs", MODE_PRIVATE);
		boolean autoLogin = settings.getBoolean("AUTO_LOGIN", false);

		if (autoLogin) {
			settingCellphone = settings.getString(
					"CELLPHONE", "");
			settingPassword = settings.getString("PASSWORD",
					"");
		}

		return autoLogin;

	}

	private class LoginTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(String... params) {
			long startTime = System.currentTimeMillis();

			int result = LibLogin.isUserLogin(activity, settingCellphone, settingPassword);

			// keep the splash screen up a little longer when the login was fast
			if (System.currentTimeMillis() - startTime < SPLASH_DISPLAY_LENGHT) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any nonzero result from LibLogin.isUserLogin goes to LoginActivity with that code in
			// login_result.
			if (result == 0) {
				int status = App.getInstance().getUserLogin(activity).getStatus();
				// Only statuses 0 and 2 reach MainActivity; status 1, for example, opens
				// LoginActivity with login_result 0.
				if (status != 0 && 2 != status) {
					startActivity(result);
				} else {
					saveRongCloud();
					
					// jump to MainActivity
					Intent mainIntent = new Intent(activity, MainActivity.class);
					startActivity(mainIntent);
					finish();
				}
			} else {
				startActivity(result);
			}
		}
	}

	/**
	 * Overloads Activity.startActivity by parameter type; the call inside passes an Intent, so it
	 * reaches the framework method, not this one.
	 */
	private void startActivity(int result) {
		Intent intent = new Intent();
		intent.putExtra("login_result", result);
		intent.setClass(activity, LoginActivity.class);

		startActivity(intent);
		finish();
	}
	
	private void saveRongCloud() {
		SharedPreferences sharedPreferences = FTContext.getInstance().getSharedPreferences();
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// Written to FTContext's preferences, a different store from application-configs; apply
		// returns before the write to disk finishes.
		edit.putString("RONGCLOUD_TOKEN", App.getInstance().getUserLogin(activity).getTokenRongcloud());
		edit.apply();
	}
}
