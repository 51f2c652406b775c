/*
 * Lets a signed-in user top up a balance by entering an amount and choosing a payment method. The
 * top-up button is enabled only once the amount parses as positive and a method is picked. A click
 * starts GetPrepayInfoTask, which calls the userTopup service through GsoapUtils on a background
 * thread. The task stores the returned orderId and notify_url, or fills the PayReq fields, and
 * then hands off to ALIPAY_pay or sendPayReq on the main thread. Alipay outcomes return through
 * ALIPAY_handler from worker threads, and onActivityResult reads a JSON result for a separate
 * request code.
 */
package com.quavitor.findtranslator.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.pay.AlipayCreator;
import com.quavitor.findtranslator.pay.PayResult;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.CustomRadioGroup;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupActivity extends Activity {
	private final String TAG = TopupActivity.class.getSimpleName();
	
	private final int PAY_TYPE_ALIPAY = 1;
	private final int PAY_TYPE_WXPAY = 2;
	private final int PAY_TYPE_ALLINPAY = 3;
	
	private final String subject = "翻译达人充值";
	private final String body = "翻译达人充值，1元=1金币";
	/**
	 * Sentinel for "no amount in the Intent"; when amount still equals it, bindData leaves the
	 * field empty.
	 */
	private final double DEFAULT_AMOUNT = -1;
	
	private Activity activity;
	private UserLogin userLogin;
	
	private int payType;
	private EditText etAmount;
	private CustomRadioGroup crgPayChoice;
	private Button btnTopup;
	
	/**
	 * Holds the Intent preset first and is overwritten with the parsed text on each click;
	 * ALIPAY_pay sends it as String.valueOf(amount), so 5 becomes "5.0".
	 */
	private double amount;
	
	/**
	 * Built during field initialisation with the activity as context, before onCreate runs.
	 */
	private final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	private PayReq req;
	
	/**
	 * Written by GetPrepayInfoTask from the server reply and read by ALIPAY_pay; a WeChat top-up
	 * leaves notify_url unchanged.
	 */
	private String orderId,notify_url;
	
	@SuppressLint("HandlerLeak")
	private Handler ALIPAY_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// resultStatus 为“9000”代表支付成功，“8000”代表支付结果确认中
				if (TextUtils.equals(resultStatus, "9000")) {
					T.showShort(activity, "支付成功");
				} else if (TextUtils.equals(resultStatus, "8000")) {
					T.showShort(activity, "支付结果确认中");
				} else {
					T.showShort(activity, "支付失败");
				}
				break;
			}
			case 2: {
				// msg.obj is the Boolean from checkAccountIfExist, so the text ends in "true" or
				// "false".
				T.showShort(activity, "检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
		};
	};
	
	private TextWatcher textWatcher = new TextWatcher() {
		private CharSequence temp;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	temp = s;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	
        }
        
        public void afterTextChanged(Editable s) {
        	// Empty text always disables the button, and a positive amount with a checked method
        	// enables it; zero or a negative value leaves the button as it was.
        	if (TextUtils.isEmpty(temp.toString())) {
				setEnabled(false);
			} else {
				if (Double.parseDouble(temp.toString()) > 0 && 
						crgPayChoice.getCheckedRadioButtonId() != -1) {
					setEnabled(true);
				}
			}
        }
    };
    
    private CustomRadioGroup.OnCheckedChangeListener checkedChangeListener = new CustomRadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CustomRadioGroup group, int checkedId) {
			// Changing the selection can only enable the button, never disable it.
			if (!TextUtils.isEmpty(etAmount.getText().toString()) && 
					Double.parseDouble(etAmount.getText().toString()) > 0) {
				setEnabled(true);
			}
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_topup) {
				int payId = crgPayChoice.getCheckedRadioButtonId();
				// Relies on the button being enabled only after the text parsed as a positive
				// number.
				amount = Double.parseDouble(etAmount.getText().toString());
				// Only the Alipay and WeChat buttons start a task; other ids do nothing, and
				// PAY_TYPE_ALLINPAY is never chosen here.
				switch (payId) {
				case R.id.rb_topup_alipay:
					payType = PAY_TYPE_ALIPAY;
					new GetPrepayInfoTask(payType, amount).execute();
					break;

				case R.id.rb_topup_weixin:
					payType = PAY_TYPE_WXPAY;
					new GetPrepayInfoTask(payType, amount).execute();
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topup);
		activity = this;
		// The order matters: listeners are attached before bindData, so setting a preset amount
		// fires the text watcher after the button has been disabled.
		initVariable();
		initView();
		setListeners();
		bindData();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// allinpay
		if (1356 == requestCode) {
			// A missing "result" extra key or malformed JSON leaves payRes null, and the user is
			// shown the failure dialog.
			if (null != data) {
				String payRes = null;
				String payAmount = null;
				String payTime = null;
				try {
					JSONObject resultJson = new JSONObject(data.getExtras().getString("result"));
					payRes = resultJson.getString("allinpay_pay_res");
					payAmount = resultJson.getString("payAmount");
					payTime = resultJson.getString("payTime");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (payRes != null && payRes.equals("allinpay_pay_success")) {
					showAppayRes("支付成功！");
				} else {
					showAppayRes("支付失败！");
				}

				Log.d("payResult", "payRes: " + payRes + "  payAmount: "
						+ payAmount + "  payTime: " + payTime);
			}
		}
		// Called for every request code, including 1356.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initVariable() {
		userLogin = App.getInstance().getUserLogin(this);
		amount = getIntent().getDoubleExtra("amount", DEFAULT_AMOUNT);
	}
	
	private void initView() {
		new HeaderView(this, findViewById(R.id.id_header_title), R.string.common_topup);
		etAmount = (EditText) findViewById(R.id.et_topup_amount);
		crgPayChoice = (CustomRadioGroup) findViewById(R.id.crg_topup_pay_choice);
		btnTopup = (Button) findViewById(R.id.btn_topup);
	}
	
	private void setListeners() {
		etAmount.addTextChangedListener(textWatcher);
		btnTopup.setOnClickListener(clickListener);
		crgPayChoice.setOnCheckedChangeListener(checkedChangeListener);
	}
	
	private void bindData() {
		setEnabled(false);
		
		if (DEFAULT_AMOUNT != amount) {
			// For example, 12.5 is shown as "12.50".
			etAmount.setText(String.format("%.2f", amount));
		}
	}
	
	private void setEnabled(boolean enabled) {
		if (enabled) {
			btnTopup.setEnabled(true);
			btnTopup.setBackgroundResource(R.drawable.blue_btn_selector);
			// Padding is reset after each background change because a drawable background can
			// bring its own padding.
			btnTopup.setPadding(0, 0, 0, 0);
		} else {
			btnTopup.setEnabled(false);
			btnTopup.setBackgroundResource(R.drawable.btn_gray);
			btnTopup.setPadding(0, 0, 0, 0);
		}
	}
	
	/**
	  * 显示支付信息
	  */
	 public void showAppayRes(String res) {
		 // A null positive listener means the button just dismisses the dialog.
		 new AlertDialog.Builder(this).setMessage(res)
		   .setPositiveButton("确定",null).show();
	 }
	
	/**
	 * 支付宝支付
	 */
	public void ALIPAY_pay() {
		// 生成订单信息并加签
		String orderInfo = AlipayCreator.getOrderInfo(subject, body, String.valueOf(amount), orderId, notify_url);

		// The signature is URL-encoded before being quoted into payInfo; if encoding throws, the
		// raw signature is kept.
		String sign = AlipayCreator.sign(orderInfo);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// payInfo就是需要传给支付宝的信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" +
				AlipayCreator.getSignType();

		// PayTask.pay blocks until the user finishes, so it runs on its own thread and posts the
		// result with what 1.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				ALIPAY_handler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 支付宝检测环境
	 */
	public void ALIPAY_check() {
		// Like ALIPAY_pay, it runs the blocking PayTask call off the UI thread and reports through
		// the handler, here with what 2.
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(activity);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = 2;
				msg.obj = isExist;
				ALIPAY_handler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}
	
	private void sendPayReq() {
			L.i(TAG, req.appId + "#" + req.partnerId + "#" + req.prepayId + "#" + req.packageValue + "#" + req.nonceStr + "#" + req.timeStamp + "#" + req.sign);
			// The app id from the server reply is registered before the request is sent.
			msgApi.registerApp(req.appId);
			msgApi.sendReq(req);
	}
	
	/**
	 * The AsyncTask parameters are unused, because execute() is called with none; the outcome is
	 * one of the four status ints below.
	 */
	private class GetPrepayInfoTask extends AsyncTask<String, Integer, Integer> {
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		
		private Dialog dialog;
		private int type;
		private double amount;
		
		public GetPrepayInfoTask(int type, double amount) {
			this.type = type;
			this.amount = amount;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_loading);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// FAILUER is the default, so an empty reply and any result code other than 0 or 104
			// end as a generic failure.
			Integer status = FAILUER;
			
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				status = NO_NETWORKS_FOUND;
			} else {
				ArrayList<Object> value = new ArrayList<Object>();
				String methodName = "userTopup";
				value.add(userLogin.getToken());
				value.add(type);
				value.add(subject);
				value.add(body);
				// The amount is sent as a whole number of hundredths; rounding absorbs double
				// error, so 0.1*100 = 10.000000000000002 becomes 10.
				value.add((int) Math.round(amount*100));
				String returnCallBack = GsoapUtils.call(activity, methodName, new String[] {"token", "type", "subject", "body", "amount"}, value);
				
				if (TextUtils.isEmpty(returnCallBack)) {
					L.d(TAG, methodName + " failed.");
				} else {
					L.i(TAG, methodName + " " + returnCallBack);
					try {
						JSONObject jsonResult = new JSONObject(returnCallBack);
						int res = jsonResult.optInt("result");
						if (res == 0) {
							// These outer-class fields are written on the background thread and
							// read in onPostExecute only after it returns.
							orderId = jsonResult.optString("orderid");
							if (PAY_TYPE_ALIPAY == type) {
								notify_url = jsonResult.optString("notify_url");
							} else if (PAY_TYPE_WXPAY == type) {
								// A single PayReq is reused across top-ups, and every field is
								// overwritten each time.
								if (req == null) req = new PayReq();
								req.appId = jsonResult.optString("appid");
								req.partnerId = jsonResult.optString("partnerid");
								req.prepayId = jsonResult.optString("prepayid");
								req.packageValue = jsonResult.optString("package");
								req.nonceStr = jsonResult.optString("noncestr");
								req.timeStamp = jsonResult.optString("timestamp");
								req.sign = jsonResult.optString("sign");
							}
							status = SUCCESS;
						} else {
							// Result code 104 maps to a token error; 100 and every other code stay
							// FAILUER.
							if (res == 104) {
								status = TOKEN_ERROR;
							} else if(res == 100) {
								status = FAILUER;
							}
						}
					} catch (JSONException e) {
						L.e(TAG, "Json parse failed.");
						e.printStackTrace();
						status = FAILUER;
					}
				}
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The loading dialog is closed before any payment UI or toast appears.
			dialog.dismiss();
			if (result == SUCCESS) {
				if (PAY_TYPE_ALIPAY == type) {
					// The stored orderId and notify_url, plus the outer amount, feed the Alipay
					// order string.
					ALIPAY_pay();
				} else if (PAY_TYPE_WXPAY == type) {
					sendPayReq();
				}
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.add_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			}
		}
	}
}
