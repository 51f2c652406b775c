/*
 * Builds the bottom action bar of an order screen and turns its button presses into order changes.
 * The constructor reads the login status and the order's status, then inflates a one-, two- or
 * three-button layout into fl_action_bar. onClickListener switches on the same two values again,
 * so its cases must stay in step with initView. Status changes run in OrderActionTask: it first
 * calls updateOrderDetail for the 3→10 and 10→15 moves, then calls updateOrderStatus. Deletion
 * runs in DeleteOrderTask, and either task finishes the hosting Activity on success. Other presses
 * open the edit, complaint or reject screens with the order attached as an extra.
 */
package com.quavitor.findtranslator.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.ComplaintActivity;
import com.quavitor.findtranslator.activity.RejectOrderActivity;
import com.quavitor.findtranslator.activity.SiteTransEditActivity;
import com.quavitor.findtranslator.activity.TelTransEditActivity;
import com.quavitor.findtranslator.activity.TopupActivity;
import com.quavitor.findtranslator.activity.WrittenTransEditActivity;
import com.quavitor.findtranslator.model.Order;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not a View itself: it wraps a view passed in from outside, which must contain fl_action_bar, and
 * fills that frame with buttons.
 */
public class OrderActionView {
	private final String TAG = "OrderActionView";
	private Activity context;
	private View view;
	/**
	 * Read on every click and by both tasks. It can be replaced by setOrder, or by the comment
	 * listener in OrderActionTask.onPreExecute.
	 */
	private Order order;
	private User user;
	private LayoutInflater inflater;
	private UserLogin userLogin;
	/**
	 * Called without a null check when an order in status 10 is submitted, so it must be set
	 * before such an order's button can be pressed.
	 */
	private OnOrderCommentUpdate onOrderCommentUpdate;
	
	/**
	 * Set only by the init method that matches the current layout. Fields for layouts that were
	 * not inflated stay null, so initView touches only buttons of the layout it just built.
	 */
	private Button btnThreeLeft, btnThreeRight, btnThreeCenter;
	private Button btnTwoLeft, btnTwoRight;
	private Button btnOne;
	
	private FrameLayout flActionBar;
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Login status 0 takes the first table, any other value the second, and unlisted
			// button ids do nothing. Example: login 0, order 0, right button with a translator id
			// set calls updateOrderStatus(0, 1). Without a translator id only a message is shown
			// and no request is sent.
			if (userLogin.getStatus() == 0) {
				switch (order.getStatus()) {
				case 0:
					if (v.getId() == R.id.btn_three_left) {
						startEditActivity();
					} else if (v.getId() == R.id.btn_three_right) {
						if (!TextUtils.isEmpty(order.getTranslatorid())) {
							updateOrderStatus(0, 1);
						} else {
							T.showShort(context, R.string.specify_translator_first);
						}
					} else if (v.getId() == R.id.btn_three_center) {
						updateOrderStatus(0, 4);
					}
					break;
				case 1:
					if (v.getId() == R.id.btn_two_left) {
						startComplaint();
					} else if (v.getId() == R.id.btn_two_right) {
						updateOrderStatus(1, 4);
					}
					break;
				case 2:
					if (v.getId() == R.id.btn_two_left) {
						startComplaint();
					} else if (v.getId() == R.id.btn_two_right) {
						updateOrderStatus(2, 3);
					}
					break;
				case 3:
					if (v.getId() == R.id.btn_one_right) {
						startComplaint();
					}
					break;
				case 4:
					if (v.getId() == R.id.btn_three_left) {
						startEditActivity();
					} else if (v.getId() == R.id.btn_three_right) {
						// Moving out of status 4 goes to 0 when the order has no translator id,
						// otherwise to 1.
						if (TextUtils.isEmpty(order.getTranslatorid())) {
							updateOrderStatus(4, 0);
						} else {
							updateOrderStatus(4, 1);
						}
					} else if (v.getId() == R.id.btn_three_center) {
						// Deletion passes the order id straight to its own task rather than going
						// through updateOrderStatus.
						new DeleteOrderTask().execute(order.getId());
					}
					break;
				case 10:
					if (v.getId() == R.id.btn_two_left) {
						startComplaint();
					} else if (v.getId() == R.id.btn_two_right) {
						updateOrderStatus(10, 15);
					}
					break;
				case 15:
					if (v.getId() == R.id.btn_one_right) {
						startComplaint();
					}
					break;
				}
			} else {
				switch (order.getStatus()) {
				case 1:
					if (v.getId() == R.id.btn_two_left) {
						// Rejection is not sent from here; RejectOrderActivity receives the order
						// and handles it.
						Intent rejectIntent = new Intent(context, RejectOrderActivity.class);
			        	rejectIntent.putExtra("order", order);
			        	context.startActivity(rejectIntent);
					} else if (v.getId() == R.id.btn_two_right) {
						updateOrderStatus(1, 2);
					}
					break;
				case 2:
					if (v.getId() == R.id.btn_one_right) {
						updateOrderStatus(2, 4);
					}
					break;
				case 3:
					if (v.getId() == R.id.btn_one_right) {
						// Status 3 to 10 is checked by type. Type 0 needs at least one des doc and
						// type 1 needs a non-zero number. Any other type moves on with no check.
						if (order.getType() == 0) {
							if ((order.getDesDoc() == null || order.getDesDoc().size() <= 0)) {
								T.showShort(context, R.string.out_of_des_doc);
							} else {
								updateOrderStatus(3, 10);
							}
						} else if (1 == (order.getType())) {
							if (0 == (order.getNumber())) {
								T.showShort(context, R.string.out_of_call_time);
							} else {
								updateOrderStatus(3, 10);
							}
						} else {
							updateOrderStatus(3, 10);
						}
					}
					break;
				}
			}
			
		}
	};
      
	public OrderActionView(Activity context, View view, Order order, User user) {
		this.context = context;
		this.view = view;
		this.order = order;
		this.user = user;

		// initVariable must run first, because initView uses both inflater and userLogin.
		initVariable();
		initView();
	}

	private void initVariable() {
		inflater = LayoutInflater.from(context);
		userLogin = App.getInstance().getUserLogin(context);
	}
	
	private void initView() {
		flActionBar = (FrameLayout) view.findViewById(R.id.fl_action_bar);
		
		if (userLogin.getStatus() == 0) {
			switch (order.getStatus()) {
			case 0:
				initThreeButton();
				btnThreeRight.setText(R.string.confirm_translator);
				break;
			case 1:
				initTwoButton();
				break;
			case 2:
				initTwoButton();
				btnTwoRight.setText(R.string.pay_for_order);
				break;
			case 3:
				initOneButton();
				break;
			case 4:
				initThreeButton();
				btnThreeCenter.setText(R.string.common_delete);
				break;
			case 10:
				initTwoButton();
				btnTwoRight.setText(R.string.accepted_translation);
				break;
			case 15:
				initOneButton();
				break;
			}
		} else {
			// For login statuses other than 0, orders in status 0, 4, 10 and 15 hide the bar
			// entirely. A status in neither table leaves the frame as it is, with no listeners
			// wired.
			switch (order.getStatus()) {
			case 0:
			case 4:
			case 10:
			case 15:
				flActionBar.setVisibility(View.GONE);
				break;
			case 1:
				initTwoButton();
				btnTwoLeft.setText(R.string.reject_order);
				btnTwoRight.setText(R.string.confirm_order);
				break;
			case 2:
				initOneButton();
				btnOne.setText(R.string.common_cancel);
				break;
			case 3:
				initOneButton();
				btnOne.setText(R.string.common_delivery);
				break;
			}
		}
	}
	
	private void initThreeButton() {
		// inflate with a non-null root attaches the layout to flActionBar and returns the root, so
		// findViewById fetches the new layout from it. removeAllViews then detaches it along with
		// any earlier layout; without that, addView would throw because the child already has a
		// parent.
		RelativeLayout threeLayout = (RelativeLayout) inflater.inflate(R.layout.layout_three_button, flActionBar).findViewById(R.id.rl_three_button);
		flActionBar.removeAllViews();
		flActionBar.addView(threeLayout);
		
		btnThreeLeft = (Button) threeLayout.findViewById(R.id.btn_three_left);
		btnThreeRight = (Button) threeLayout.findViewById(R.id.btn_three_right);
		btnThreeCenter = (Button) threeLayout.findViewById(R.id.btn_three_center);
		
		btnThreeLeft.setOnClickListener(onClickListener);
		btnThreeRight.setOnClickListener(onClickListener);
		btnThreeCenter.setOnClickListener(onClickListener);
	}
	
	private void initTwoButton() {
		RelativeLayout twoLayout = (RelativeLayout) inflater.inflate(R.layout.layout_two_button, flActionBar).findViewById(R.id.rl_two_button);
		flActionBar.removeAllViews();
		flActionBar.addView(twoLayout);
		
		btnTwoLeft = (Button) twoLayout.findViewById(R.id.btn_two_left);
		btnTwoRight = (Button) twoLayout.findViewById(R.id.btn_two_right);
		
		btnTwoLeft.setOnClickListener(onClickListener);
		btnTwoRight.setOnClickListener(onClickListener);
	}
	
	private void initOneButton() {
		RelativeLayout oneLayout = (RelativeLayout) inflater.inflate(R.layout.layout_one_button, flActionBar).findViewById(R.id.rl_one_button);
		flActionBar.removeAllViews();
		flActionBar.addView(oneLayout);
		
		// The only button of this layout has id btn_one_right, which is the id the click tables
		// check for single-button states.
		btnOne = (Button) oneLayout.findViewById(R.id.btn_one_right);
		
		btnOne.setOnClickListener(onClickListener);
	}
	
	private void startComplaint() {
		Intent intent = new Intent(context, ComplaintActivity.class);
		if (order != null) {
			intent.putExtra("order", order);
		}
		context.startActivity(intent);
	}
	
	/**
	 * curr and next become the task's varargs in that order, and doInBackground reads them as
	 * params[0] and params[1].
	 */
	private void updateOrderStatus(int curr, int next) {
		new OrderActionTask().execute(curr, next);
	}
	
	private void startEditActivity() {
		// The target class comes from the order type. An unknown type logs and returns without
		// starting anything.
		Intent editIntent = new Intent();
		
		switch (order.getType()) {
		case 0:
			editIntent.setClass(context, WrittenTransEditActivity.class);
			break;
		case 1:
			editIntent.setClass(context, TelTransEditActivity.class);
			break;
		case 2:
		case 3:
		case 4:
			editIntent.setClass(context, SiteTransEditActivity.class);
			break;
		default:
			L.e(TAG, "order type error.");
			return;
		}
		
		if (order != null) {
			editIntent.putExtra("order", order);
			editIntent.putExtra("user", user);
		}
		context.startActivity(editIntent);
	}
	
    protected String i2s(int id) {
    	// -1 marks an unset value and is sent as null; for example, 5 becomes "5" and -1 becomes
    	// null.
    	return (id == -1) ? null : String.valueOf(id);
    }
    
    private void showLowBalanceDialog(final double amount) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// An amount of 0.0 shows the plain low-balance message and opens TopupActivity without an
		// amount extra. Any other amount is formatted into low_balance_tip and passed on.
		if (0.0 != amount) {
			builder.setMessage(String.format(context.getString(R.string.low_balance_tip), amount));
		} else {
			builder.setMessage(R.string.low_balance);
		}
		builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(context, TopupActivity.class);
				if (0.0 != amount) {
					intent.putExtra("amount", amount);
				}
				context.startActivity(intent);
			}

		});
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
    public void setOnOrderCommentUpdate(OnOrderCommentUpdate onOrderCommentUpdate) {
    	this.onOrderCommentUpdate = onOrderCommentUpdate;
    }
    
	/**
	 * Takes the current and next status and returns one of its local codes, which onPostExecute
	 * maps to a message or the low-balance dialog. amount carries the server's remark value from
	 * the background thread to onPostExecute for code 6.
	 */
	private class OrderActionTask extends AsyncTask<Integer, Integer, Integer> {
		private Dialog dialog;
		private double amount;
		
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int PARAM_ERROR = 4;
		private final int NO_TRANSLATOR = 5;
		private final int LOWER_BALANCE = 6;
		private final int NO_TRANSLATION_DOC = 7;
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(context, R.string.common_on_submit);
			dialog.show();
			
			// Runs on the UI thread before the request, so the listener's returned order, for
			// example one with evaluation fields filled in, is what doInBackground sends.
			if (10 == order.getStatus()) {
				order = onOrderCommentUpdate.onUpdate(order);
			}
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String result;
			
			NetUtils netUtils = new NetUtils(context);
			// The network check comes before the parameter check, so with no connection
			// NO_NETWORKS_FOUND wins even for bad params.
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			
			ArrayList<Object> value = new ArrayList<Object>();
			
			if (params.length < 2) {
				return PARAM_ERROR;
			}
			
			// Only these two moves first push the full order details. The value list must match
			// the name array one for one: token, role, id, languages, and so on down to
			// evaluation.
			if ((3 == params[0] && 10 == params[1]) || (10 == params[0] && 15 == params[1])) {
				//update order
				String method = "updateOrderDetail";
				value.add(userLogin.getToken());
				// role is sent as 0 here and in the status call below.
				value.add(0);
				value.add(order.getId());
				value.add(i2s(order.getSrcLang()));
				value.add(i2s(order.getDesLang()));
				value.add(order.getTranslatorid());
				value.add(String.valueOf(order.getPrice()));
				value.add(String.valueOf(order.getNumber()));
				value.add(order.getDeadline());
				value.add(i2s(order.getIndustry()));
		        value.add(order.getPurpose());
		        value.add(Tools.getDocStr(order.getSrcDoc()));
		        value.add(Tools.getDocStr(order.getDesDoc()));
		        value.add(order.getRemark());
        		value.add(i2s(order.getStarLevel()));
        		value.add(i2s(order.getTranslationQuality()));
        		value.add(i2s(order.getServiceAttitude()));
        		value.add(i2s(order.getTimely()));
        		value.add(order.getEvaluation());
    			
    			result = GsoapUtils.call(context, 
    					method, 
    					new String[]{
    						"token",
    						"role",
    						"orderid",
    						"srclang",
    						"deslang",
    						"translatorid",
    						"price",
    						"number",
    						"deadline",
    						"industry",
    						"purpose",
    						"srcdoc",
    						"desdoc",
    						"remark",
    						"starlevel",
    						"translationquality",
    						"serviceattitude",
    						"timely",
    						"evaluation"
    						}, 
    					value);
    			if (TextUtils.isEmpty(result)) {
    				L.d(TAG, method + " failed.");
    				return FAILUER;
    			} else {
    				L.i(TAG, method + " " + result);
    				try {
    					JSONObject json = new JSONObject(result);
    					// optInt yields 0 when "result" is absent, so such a response counts as
    					// success and falls through to the status call. A non-zero code stops
    					// here: 104 becomes TOKEN_ERROR and anything else FAILUER, and the status
    					// update is skipped.
    					int ret = json.optInt("result");
    					if (ret != 0) {
    						return (ret == 104) ? TOKEN_ERROR : FAILUER;
    					}
    				} catch (JSONException e) {
    					L.e(TAG, "Json parse failed.");
    					e.printStackTrace();
    					return FAILUER;
    				}
    			}
            }
			
			String method = "updateOrderStatus";
    		// The list is reused. For moves other than the two above it is still empty, so
    		// clearing matters only after a detail update.
    		value.clear();
    		value.add(userLogin.getToken());
    		value.add(0);
    		value.add(order.getId());
    		value.add(params[0]);
    		value.add(params[1]);
    		// The status call's remark parameter is always sent as null from this task.
    		value.add(null);
    		
			result = GsoapUtils.call(context, 
					method, 
					new String[]{
						"token",
						"role",
						"orderid",
						"currentstatus",
						"nextstatus",
						"remark"
						}, 
					value);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
				return FAILUER;
			} else {
				L.i(TAG, method + " " + result);
				try {
					JSONObject json = new JSONObject(result);
					// Server code 106 also stores the "remark" field as the amount shown in the
					// low-balance dialog. Codes not listed, and unparsable replies, fall through
					// to FAILUER below.
					int ret = json.optInt("result");
					// map server result codes to task result codes
					if (ret == 0) {
						return SUCCESS;
					} else if (ret == 104) {
						return TOKEN_ERROR;
					} else if (ret == 100) {
						return FAILUER;
					} else if (ret == 105) {
						return NO_TRANSLATOR;
					} else if (ret == 106) {
						amount = json.optDouble("remark");
						return LOWER_BALANCE;
					} else if (ret == 107) {
						return NO_TRANSLATION_DOC;
					}
				} catch (JSONException e) {
					L.e(TAG, "Json parse failed.");
					e.printStackTrace();
				}
				
				return FAILUER;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			// Success closes the hosting Activity so the stale order screen goes away. PARAM_ERROR
			// shares the generic failure message.
			if (result == SUCCESS) {
				T.showShort(context, R.string.submit_success);
				context.finish();
			} else if (result == FAILUER || result == PARAM_ERROR) {
				T.showShort(context, R.string.operation_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(context, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(context, R.string.no_network);
			} else if (result == NO_TRANSLATOR) {
				T.showShort(context, R.string.no_translator);
			} else if (result == LOWER_BALANCE) {
				showLowBalanceDialog(amount);
			} else if (result == NO_TRANSLATION_DOC) {
				T.showShort(context, R.string.no_translation_document);
			} else {
				T.showShort(context, R.string.operation_failed);
			}
		}
	}
    
	/**
	 * Deletes the order whose id is passed as the single String parameter, reusing the network
	 * check, token handling and result-code style of OrderActionTask.
	 */
	private class DeleteOrderTask extends AsyncTask<String, Integer, Integer> {
		private Dialog dialog;
		
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int ERROR_PARAM = 4;
		
		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(context, R.string.common_on_delete);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(context);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}
			
			// Reached only with a connection and no arguments; it shows unknown_error rather than
			// delete_failed.
			if (params.length < 1) {
				L.w(TAG, "Parameter error! Need more parameter.");
				return ERROR_PARAM;
			}
			
			ArrayList<Object> value = new ArrayList<Object>();
			String method = "deleteOrder";
			value.add(userLogin.getToken());
			value.add(params[0]);
			String result = GsoapUtils.call(context, 
					method, 
					new String[]{"token", "orderid"}, 
					value);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
				return FAILUER;
			} else {
				L.i(TAG, method + " " + result);
				try {
					JSONObject json = new JSONObject(result);
					int ret = json.optInt("result");
					// Only 0 and 104 are told apart. Any other code, or a reply that fails to
					// parse, is reported as FAILUER.
					if (ret == 0) {
						return SUCCESS;
					} else if (ret == 104) {
						return TOKEN_ERROR;
					}
				} catch (JSONException e) {
					L.e(TAG, "Json parse failed.");
					e.printStackTrace();
				}
				
				return FAILUER;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			// As with status changes, a successful delete finishes the hosting Activity.
			if (result == SUCCESS) {
				T.showShort(context, R.string.delete_success);
				context.finish();
			} else if (result == FAILUER) {
				T.showShort(context, R.string.delete_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(context, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(context, R.string.no_network);
			} else if (result == ERROR_PARAM) {
				T.showShort(context, R.string.unknown_error);
			} else {
				T.showShort(context, R.string.delete_failed);
			}
		}
	}

    /**
     * The click handler and both tasks read this field, but the button bar was laid out in the
     * constructor and is not rebuilt here.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

	/**
	 * Sent only as the "user" extra to the edit screens.
	 */
	public void setUser(User user) {
		this.user = user;
	}

    /**
     * Called just before a status-10 order is submitted. The Order it returns replaces the current
     * one and is the one sent to the server.
     */
    public interface OnOrderCommentUpdate {
    	Order onUpdate(Order order);
    }
}
