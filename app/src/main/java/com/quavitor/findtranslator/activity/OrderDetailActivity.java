/*
 * Shows one order, fetched by the id in the launching intent, together with the other party's
 * nickname and avatar, a row of status dots and a rating panel that is either editable or
 * read-only. Each onStart runs OrderDetailTask, which calls getOrderDetail and then getTranslator
 * or getCustomer depending on the login status, filling the shared order and user fields off the
 * main thread. On the first success onPostExecute calls loadView to build the content, action and
 * comment views once, and every success then calls showOrder to refresh them. Rating choices come
 * back from SelectListActivity through onActivityResult and reach OrderActionView through the
 * onOrderCommentUpdate callback registered on it.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.ListItem;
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
import com.quavitor.findtranslator.view.OrderActionView;
import com.quavitor.findtranslator.view.OrderContentView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled either at creation by initVariable and initView or later by loadView,
 * initCommentEdit and initCommentView, so the comment widgets stay null until the matching panel
 * is built.
 */
public class OrderDetailActivity extends Activity {
	/** Log tag. **/
	private final String TAG = "OrderDetailActivity";
	/** Detail order. **/
	private Order order;
	/** Detail user. **/
	private User user;
	/** Order id. **/
	private String mOrderId;
	/** Inner views in parent. **/
	private TextView tvOrderId, tvOrderType;
	/** At the top of this view. **/
	private LinearLayout llOrderStatus;
	/** Scroll view. **/
	private ScrollView svOrderBody;
	/** User avatar, nickname and detail button. **/
	private ImageView ivAvatar;
	private TextView tvNickname;
	/**
	 * btnUser opens the other party's detail screen, and tvNickname is refreshed from user on each
	 * showOrder.
	 */
	private Button btnUser;
	/**
	 * Hosts one comment panel at a time, the editable or the read-only one, swapped in by
	 * initCommentEdit or initCommentView.
	 */
	private FrameLayout flComments;
	/**
	 * Detailed rating section inside the editable panel, shown only while cbSwitchComments is
	 * checked.
	 */
	private LinearLayout llComments;
	/** Order content and action view. **/
	private OrderContentView orderContent;
	private OrderActionView orderAction;
	
	/** Order comments **/
	private RatingBar rbStarLevelEdit, rbStarLevel;
	/**
	 * Last ratings picked in SelectListActivity for requests 8, 9 and 7; they start at 2 and
	 * become -1 if a result carries no id extra. onOrderCommentUpdate sends these rather than the
	 * order's own values.
	 */
	private int serviceAttitude;
	private int timely;
	private int translationQuality;
	/**
	 * Three-row list in the editable panel; rows 0, 1 and 2 map to translation quality, service
	 * attitude and timeliness and to request codes 7, 8 and 9.
	 */
	private ListView lvOrderComments;
	private TextItemAdapter itemAdapter;
	private List<ListItem> itemList;
	/**
	 * Also serves as the marker that the editable panel exists, since showOrder builds that panel
	 * when this is null.
	 */
	private CheckBox cbSwitchComments;
	private EditText etOther;
	private TextView tvTranslationQuality, tvServiceAttitude, tvTimely, tvOther;
	
	/**
	 * Its status picks the branch throughout: 0 fetches and shows the translator, any other value
	 * the customer.
	 */
	private UserLogin userLogin;
	LayoutInflater inflater;
	private Activity activity;
	
	/**
	 * Fills the order that OrderActionView passes in with the rating to send. With the detail
	 * switch checked it copies the free text and the three ratings from the activity fields;
	 * unchecked, the three ratings go out as 2 and the evaluation is left as the passed order had
	 * it. The star level is always read from the editable rating bar, so this depends on
	 * initCommentEdit having run.
	 */
	private OrderActionView.OnOrderCommentUpdate onOrderCommentUpdate = new OrderActionView.OnOrderCommentUpdate() {
		@Override
		public Order onUpdate(Order updateOrder) {
			if (cbSwitchComments.isChecked()) {
				updateOrder.setEvaluation(etOther.getText().toString());
				updateOrder.setTranslationQuality(translationQuality);
				updateOrder.setServiceAttitude(serviceAttitude);
				updateOrder.setTimely(timely);
			} else {
				updateOrder.setTranslationQuality(2);
				updateOrder.setServiceAttitude(2);
				updateOrder.setTimely(2);
			}
			updateOrder.setStarLevel((int)rbStarLevelEdit.getRating());
			return updateOrder;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		initVariable();
		initView();
		setListeners();
		bindData();
	}
	
	@Override
	protected void onStart() {
		// Runs on every start, not only the first, so returning from another screen refreshes the
		// order; the task decides from orderContent whether this is the first load.
		new OrderDetailTask().execute();
		super.onStart();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null || resultCode != RESULT_OK) {
			return;
		}
		// Codes 7 to 9 come from onItemClickListener; the chosen rating is stored in the field and
		// in the order and shown in the list row of the same index. Example: a reply to request 8
		// updates serviceAttitude, the order's service attitude and itemList row 1.
		switch (requestCode) {
		case 3:
			// Request 3 returns a replacement desDoc list under the document extra.
			order.setDesDoc((List<Document>) data.getSerializableExtra("document"));
			orderContent.updateDesDoc(order.getDesDoc());
			break;
		case 7:
			translationQuality = data.getIntExtra("id", -1);
			order.setTranslationQuality(translationQuality);
			itemList.get(0).setContent(Tools.getEvaluation(order.getTranslationQuality()));
			itemAdapter.notifyDataSetChanged();
			break;
		case 8:
			serviceAttitude = data.getIntExtra("id", -1);
			order.setServiceAttitude(serviceAttitude);
			itemList.get(1).setContent(Tools.getEvaluation(order.getServiceAttitude()));
			itemAdapter.notifyDataSetChanged();
			break;
		case 9:
			timely = data.getIntExtra("id", -1);
			order.setTimely(timely);
			itemList.get(2).setContent(Tools.getEvaluation(order.getTimely()));
			itemAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	private void initVariable() {
		activity = this;
		inflater = LayoutInflater.from(this);
		userLogin = App.getInstance().getUserLogin(this);
		/** Get order id from prev intent. **/
		mOrderId = getIntent().getStringExtra("orderId");
		user = new User();
		// Ratings start at 2, the same value shown by the default list rows and sent when the
		// detail switch is off.
		timely = 2;
		serviceAttitude = 2;
		translationQuality = 2;
	}
	
	/**
	 * Binds only the views in the activity layout; the content, action and comment views come
	 * later from loadView because they need the loaded order.
	 */
	private void initView() {
		// The HeaderView is not kept in a field; only its construction is used.
		new HeaderView(activity, findViewById(R.id.id_header_title), R.string.order_detail);
		tvOrderId = (TextView) findViewById(R.id.tv_order_id);
		tvOrderType = (TextView) findViewById(R.id.tv_order_type);
		svOrderBody = (ScrollView) findViewById(R.id.sv_order_body);
		ivAvatar = (ImageView) findViewById(R.id.iv_user_avatar);
		tvNickname = (TextView) findViewById(R.id.tv_user_detail);
		btnUser = (Button) findViewById(R.id.btn_user_detail);
		llOrderStatus = (LinearLayout) findViewById(R.id.ll_order_status);
	}
	
	private void setListeners() {
		btnUser.setOnClickListener(onClickListener);
	}
	
	/**
	 * Opens the profile of the other party. A null order means no load has succeeded yet. With
	 * login status 0 the translator screen opens only when the order has a translator id,
	 * otherwise nothing happens; any other status opens the customer screen. Both pass the whole
	 * order along with the id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_user_detail:
				if (order == null) {
					T.showShort(activity, R.string.try_again_later);
					break;
				}
				if (userLogin.getStatus() == 0) {
					if (!TextUtils.isEmpty(order.getTranslatorid())) {
						Intent detailIntent = new Intent(activity, TransDetailActivity.class);
						detailIntent.putExtra("translatorid", order.getTranslatorid());
						detailIntent.putExtra("order", order);
						startActivity(detailIntent);
					}
				} else {
					Intent detailIntent = new Intent(activity, CustomerDetailActivity.class);
					detailIntent.putExtra("customerid", order.getCustomerid());
					detailIntent.putExtra("order", order);
					startActivity(detailIntent);
				}
				break;

			default:
				break;
			}
		}
	};
	
	private void bindData() {
		// Shown at once from the intent, before the task finishes.
		tvOrderId.setText(mOrderId);
	}
	
	/**
	 * Returns one of the four codes below; doInBackground writes order and user, and onPostExecute
	 * reads them on the main thread after it finishes.
	 */
	private class OrderDetailTask extends AsyncTask<String, Integer, Integer> {
		private Dialog dialog;
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private boolean isFirst;
		
		@Override
		protected void onPreExecute() {
			// The first load is every one until the views are built, also after a load that created
			// the Order but then failed. Only that run shows the loading dialog, creates the Order
			// and calls loadView; it and the loads of a completed order read the rating and desdoc
			// fields.
			isFirst = orderContent == null;
			if (isFirst) {
				dialog = DialogUtils.createLoadingDialog(activity, R.string.common_loading);
				dialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			// Fails fast with NO_NETWORKS_FOUND before any call.
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			} 
			ArrayList<Object> value = new ArrayList<Object>();
			String method = "getOrderDetail";
			value.add(userLogin.getToken());
			// role is sent as 0 whatever the login status.
			value.add(0);
			value.add(mOrderId);
			String result = GsoapUtils.call(activity, method, 
					new String[]{"token", "role", "orderid"}, value);
			// An empty reply falls through to the FAILUER at the end.
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, method + " failed.");
			} else {
				L.i(TAG, method + " " + result);
				try {
					JSONObject jsonResult = new JSONObject(result);
					// 0 is success, 104 maps to TOKEN_ERROR and 100 to FAILUER; any other value
					// also ends in FAILUER.
					int res = jsonResult.optInt("result");
					if (res == 0) {
						if (isFirst) {
							// Later runs update the same Order object in place, keeping values
							// this screen set on it.
							order = new Order();
						}
						order.setId(jsonResult.optString("orderid"));
						order.setType(jsonResult.optInt("type"));
						order.setStatus(jsonResult.optInt("status"));
						order.setCreateTime(jsonResult.optString("createtime"));
						order.setSrcLang(jsonResult.optInt("srclang"));
						order.setDesLang(jsonResult.optInt("deslang"));
						order.setTranslatorid(jsonResult.optString("translatorid"));
						order.setCustomerid(jsonResult.optString("customerid"));
						order.setPrice(jsonResult.optDouble("price"));
						order.setNumber(jsonResult.optDouble("number"));
						order.setTotalPrice(jsonResult.optDouble("totalprice"));
						order.setTranslatorLevel(jsonResult.optInt("tlevel"));
						order.setDeadline(jsonResult.optString("deadline"));
						order.setIndustry(jsonResult.optInt("industry"));
						order.setPurpose(jsonResult.optInt("purpose"));
						order.setRemark(jsonResult.optString("remark"));
						order.setIsComplaint(jsonResult.optInt("iscomplaint"));
						// Source documents are rebuilt on every load from name and url pairs.
						JSONArray list = jsonResult.optJSONArray("srcdoc");
						List<Document> srcDoc = new ArrayList<Document>();
						for (int i = 0; i < list.length(); i++) {
							Document doc = new Document();
							JSONObject item = list.optJSONObject(i);
							doc.setName(item.optString("name"));
							doc.setUrl(item.optString("url"));
							srcDoc.add(doc);
						}
						order.setSrcDoc(srcDoc);
						// Ratings, evaluation and desdoc are read on the first load and once the
						// order is completed. Other refreshes keep the values the user changed here,
						// such as desDoc from request 3 and the ratings from requests 7 to 9.
						if (isFirst || order.getStatus() == 15) {
							order.setStarLevel(jsonResult.optInt("starlevel"));
							order.setTranslationQuality(jsonResult.optInt("translationquality"));
							order.setServiceAttitude(jsonResult.optInt("serviceattitude"));
							order.setTimely(jsonResult.optInt("timely"));
							order.setEvaluation(jsonResult.optString("evaluation"));						
							list = jsonResult.optJSONArray("desdoc");
							List<Document> desDoc = new ArrayList<Document>();
							for (int i = 0; i < list.length(); i++) {
								Document doc = new Document();
								JSONObject item = list.optJSONObject(i);
								doc.setName(item.optString("name"));
								doc.setUrl(item.optString("url"));
								desDoc.add(doc);
							}
							order.setDesDoc(desDoc);
						}
						
						// The second call fetches the other party's nickname and avatar into user.
						// An order without a translator id counts as success, with user left as it
						// was.
						if (userLogin.getStatus() == 0) {
							method = "getTranslator";
							if (TextUtils.isEmpty(order.getTranslatorid())) {
								return SUCCESS;
							}
							value.clear();
							value.add(userLogin.getToken());
							value.add(order.getTranslatorid());
							result = GsoapUtils.call(activity, method, 
									new String[]{"token", "translatorid"}, value);
							if (TextUtils.isEmpty(result)) {
								L.d(TAG, method + " failed.");
								return FAILUER;
							} else {
								L.i(TAG, method + " " + result);
								JSONObject detailResult = new JSONObject(result);
								res = detailResult.optInt("result");
								// A result code other than 0, 104 or 100 falls out of this chain
								// to the SUCCESS below, so the order still shows with the previous
								// user data.
								if (res == 0) {
									user.setUserid(detailResult.optInt("userid"));
									user.setTranslatorid(detailResult.optString("translatorid"));
									user.setAvatar(detailResult.optString("avatar"));
									user.setNickname(detailResult.optString("nickname"));
									return SUCCESS;
								} else if (res == 104) {
									return TOKEN_ERROR;
								} else if (res == 100) {
									return FAILUER;
								}
							}
						} else {
							method = "getCustomer";
							value.clear();
							value.add(userLogin.getToken());
							value.add(order.getCustomerid());
							result = GsoapUtils.call(activity, method, 
									new String[]{"token", "customerid"}, value);
							if (TextUtils.isEmpty(result)) {
								L.d(TAG, method + " failed.");
								return FAILUER;
							} else {
								L.i(TAG, method + " " + result);
								JSONObject detailResult = new JSONObject(result);
								res = detailResult.optInt("result");
								if (res == 0) {
									user.setUserid(detailResult.optInt("userid"));
									user.setCustomerid(detailResult.optString("customerid"));
									user.setNickname(detailResult.optString("nickname"));
									user.setAvatar(detailResult.optString("avatar"));
									return SUCCESS;
								} else if (res == 104) {
									return TOKEN_ERROR;
								} else if (res == 100) {
									return FAILUER;
								}
							}
						}
						// Reached only when the second reply has an unlisted result code.
						return SUCCESS;
					} else if (res == 104) {
						return TOKEN_ERROR;
					} else if (res == 100) {
						return FAILUER;
					}
				} catch (JSONException e) {
					L.e(TAG, "Json parse failed.");
					e.printStackTrace();
				}
			}
			return FAILUER;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (isFirst) {
				dialog.dismiss();
			}
			if (result == SUCCESS) {
				if (isFirst) {
					loadView();
				}
				showOrder(order);
			} else if (result == FAILUER) {
				T.showShort(activity, R.string.load_data_failed);
			} else if (result == TOKEN_ERROR) {
				T.showShort(activity, R.string.token_error);
			} else if (result == NO_NETWORKS_FOUND) {
				T.showShort(activity, R.string.no_network);
			} else {
				T.showShort(activity, R.string.load_data_failed);
			}
		}
		
	}
	
	/**
	 * Builds the editable rating panel. inflate with flComments as root attaches the new layout
	 * and returns flComments, so the inner layout is looked up, every child is removed and that
	 * layout is added back; this leaves exactly one panel and drops any earlier one.
	 */
	private void initCommentEdit() {
		LinearLayout commentsLayout = (LinearLayout) inflater.inflate(R.layout.layout_add_comments, flComments).findViewById(R.id.ll_add_comments);
		flComments.removeAllViews();
		flComments.addView(commentsLayout);

		rbStarLevelEdit = (RatingBar) commentsLayout.findViewById(R.id.rb_star_level);
		lvOrderComments = (ListView) commentsLayout.findViewById(R.id.lv_order_comments);
		cbSwitchComments = (CheckBox) commentsLayout.findViewById(R.id.cb_switch_comments);
		etOther = (EditText) commentsLayout.findViewById(R.id.et_other);
		llComments = (LinearLayout) commentsLayout.findViewById(R.id.ll_switch);
		// A fresh list each time, so the rows show the default rating 2 again while the rating
		// fields keep their last values.
		itemList = new ArrayList<ListItem>();
		itemAdapter = new TextItemAdapter(this, initListItem(itemList));
		lvOrderComments.setOnItemClickListener(onItemClickListener);
		lvOrderComments.setAdapter(itemAdapter);
		cbSwitchComments.setOnCheckedChangeListener(onCheckedChangeListener);
		// Detailed ratings start hidden until the switch is checked.
		llComments.setVisibility(View.GONE);
	}
	
	/**
	 * Each row opens SelectListActivity with its request code as both the result code and an
	 * extra; onActivityResult handles the reply. Positions beyond 2 do nothing.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (parent.getId() == R.id.lv_order_comments) {
				Intent selectIntent = new Intent(OrderDetailActivity.this, SelectListActivity.class);
				switch (position) {
				case 0:
					selectIntent.putExtra("requestCode", 7);
					startActivityForResult(selectIntent, 7);
					break;
				case 1:
					selectIntent.putExtra("requestCode", 8);
					startActivityForResult(selectIntent, 8);
					break;
				case 2:
					selectIntent.putExtra("requestCode", 9);
					startActivityForResult(selectIntent, 9);
					break;
				}
			}
		}
		
	};
	
	/**
	 * Appends the rows in the order that request codes 7, 8 and 9 and onActivityResult's indexes 0
	 * to 2 rely on; reordering them would write ratings to the wrong rows.
	 */
	private List<ListItem> initListItem(List<ListItem> itemList) {
		ListItem item = new ListItem();
		item.setLabel(getString(R.string.translation_quality));
		item.setContent(Tools.getEvaluation(2));
		itemList.add(item);
		item = new ListItem();
		item.setLabel(getString(R.string.service_attitude));
		item.setContent(Tools.getEvaluation(2));
		itemList.add(item);
		item = new ListItem();
		item.setLabel(getString(R.string.deadline));
		item.setContent(Tools.getEvaluation(2));
		itemList.add(item);
		return itemList;
	}
	
	/**
	 * Shows the detailed ratings and free text only while checked; onOrderCommentUpdate reads the
	 * same checkbox to decide whether to send them.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.cb_switch_comments:
				if (isChecked) {
					llComments.setVisibility(View.VISIBLE);
				} else {
					llComments.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
		
	};
	
	/**
	 * Builds the read-only panel with the same inflate, clear and re-add steps as initCommentEdit.
	 * Setting rbStarLevel here is what keeps showOrder from building it twice.
	 */
	private void initCommentView() {
		LinearLayout commentsLayout = (LinearLayout) inflater.inflate(R.layout.layout_order_comments, flComments).findViewById(R.id.ll_order_comments);
		flComments.removeAllViews();
		flComments.addView(commentsLayout);
		
		rbStarLevel = (RatingBar) commentsLayout.findViewById(R.id.rb_star_level);
		tvTranslationQuality = (TextView) commentsLayout.findViewById(R.id.tv_translation_quality);
		tvServiceAttitude = (TextView) commentsLayout.findViewById(R.id.tv_service_attitude);
		tvTimely = (TextView) commentsLayout.findViewById(R.id.tv_deadline);
		tvOther = (TextView) commentsLayout.findViewById(R.id.tv_other);
	}
	
	/**
	 * Status dot for the progress row, highlighted for the order's current status.
	 */
	private ImageView createImageView(Context context, boolean checked) {
		ImageView iv = new ImageView(context);
		iv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		if (checked) {
			iv.setImageResource(R.drawable.ic_order_status_checked);
		} else {
			iv.setImageResource(R.drawable.ic_order_status);
		}
		return iv;
	}
	
	private TextView createTextView(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		tv.setTextColor(getResources().getColor(R.color.main_blue));
		tv.setTextSize(14);
		tv.setText(text);
		return tv;
	}
	
	/**
	 * Wrap-content params with a 4 dp right gap, converted to pixels by Tools.dip2px; one instance
	 * is shared by every dot and label in a row.
	 */
	private LinearLayout.LayoutParams getLayoutParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, Tools.dip2px(activity, 4), 0);
		lp.gravity = Gravity.CENTER_VERTICAL;
		return lp;
	}
	
	/**
	 * Runs once per screen, after the first successful load. With login status 0, order status 10
	 * gets the editable panel and 15 the read-only one; otherwise 15 gets the read-only panel.
	 * Only for other login statuses with order status 0, 4, 10 or 15 are the scroll view's margins
	 * zeroed; every other case keeps the layout's margins.
	 */
	private void loadView() {
		/** Init content view.*/
		orderContent = new OrderContentView(this, findViewById(android.R.id.content), order);
		/** Init action view. **/
		orderAction = new OrderActionView(this, findViewById(android.R.id.content), order, user);
		// Lets the action view obtain the current ratings through onOrderCommentUpdate.
		orderAction.setOnOrderCommentUpdate(onOrderCommentUpdate);
		/** Init comment view or enable edit. **/
		flComments = (FrameLayout) findViewById(R.id.fl_order_comments);
		if (userLogin.getStatus() == 0) {
			/** When customer login. **/
			switch (order.getStatus()) {
			case 10:
				initCommentEdit();
				break;
			case 15:
				initCommentView();
				break;
			}
		} else {
			/** When translator login. **/
			switch (order.getStatus()) {
			case 0:
			case 4:
			case 10:
				// The cast relies on the scroll view's parent being a RelativeLayout.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) svOrderBody.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				svOrderBody.setLayoutParams(lp);
				break;
			case 15:
				initCommentView();
				lp = (RelativeLayout.LayoutParams) svOrderBody.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				svOrderBody.setLayoutParams(lp);
				break;
			}
		}
	}
	
	/**
	 * Refreshes everything from order and user after each successful load and returns whether the
	 * read-only comments were filled, a value onPostExecute ignores.
	 */
	private boolean showOrder(Order order) {
		tvOrderType.setText(Tools.getOrderType(order.getType()));
		LinearLayout.LayoutParams lpl = getLayoutParams();
		// Status codes in display order. Each code gets a dot and only the current one also gets
		// its label: a status 2 order under login status 0 shows three plain dots, a checked dot
		// with its label, then three plain dots. Other login statuses skip the first code, 4, so a
		// status 4 order has no checked dot there, and a status missing from the list shows every
		// dot plain.
		int[] orderStatus = new int[] {4, 0, 1, 2, 3, 10, 15};
		// Cleared first because this runs on every refresh.
		llOrderStatus.removeAllViews();
		for (int i = 0; i < orderStatus.length; i++ ) {
			/** First status is omitted for translator. **/
			if (i == 0 && userLogin.getStatus() != 0) {
				continue;
			}
			if (order.getStatus() == orderStatus[i]) {
				llOrderStatus.addView(createImageView(activity, true), lpl);
				llOrderStatus.addView(createTextView(activity, 
						Tools.getOrderStatus(order.getStatus())), lpl);
			} else {
				llOrderStatus.addView(createImageView(activity, false), lpl);
			}
		}
		
		/** Show order content. **/
		orderContent.setOrder(order);
		orderContent.showContent(order);
		/** Show order actions. **/
		orderAction.setOrder(order);
		/** Show only when avatar is set. **/
		if (!TextUtils.isEmpty(user.getAvatar())) {
			// The ImageLoaderUtils singleton loads the avatar by URL into ivAvatar.
			ImageLoaderUtils.getInstance().displayImage(user.getAvatar(), ivAvatar);
		}
		tvNickname.setText(user.getNickname());
		/** Show order comments. **/
		boolean isCommentShown = true;
		// Only status 15 fills the read-only comment views; an order completed after the
		// first load gets them built here.
		switch (order.getStatus()) {
		case 15:
			if (rbStarLevel == null) {
				initCommentView();
			}
			// The read-only panel shows the order's own values, which the load refreshes from the
			// server for status 15.
			rbStarLevel.setRating(order.getStarLevel());
			tvTranslationQuality.setText(Tools.getEvaluation(order.getTranslationQuality()));
			tvServiceAttitude.setText(Tools.getEvaluation(order.getServiceAttitude()));
			tvTimely.setText(Tools.getEvaluation(order.getTimely()));
			tvOther.setText(order.getEvaluation());
			break;
		default:
			// On each refresh, a customer viewing a status 10 order has the order's ratings reset
			// to 2. The values sent on update come from the activity fields instead, whose views an
			// order delivered after the first load gets built here.
			if (userLogin.getStatus() == 0 && order.getStatus() == 10) {
				if (cbSwitchComments == null) {
					initCommentEdit();
				}
				order.setTranslationQuality(2);
				order.setServiceAttitude(2);
				order.setTimely(2);
			}
			isCommentShown = false;
			break;
		}
		return isCommentShown;
	}
	
	
}
