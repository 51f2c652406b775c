/*
 * Binds an order's details into one of three inflated layouts and opens document screens from its
 * buttons. The constructor picks the layout once from the BaseOrder type: type 0 is written, 1 is
 * telephone, and 2 to 4 are on-site. The order's type and status choose both the layout and which
 * views are visible. The caller then passes an Order to setOrder, which the click handler needs,
 * and to showContent, which fills the text views. showContent only works with an order of the same
 * type the view was built for, because each layout binds its own set of fields.
 */
package com.quavitor.findtranslator.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.DownloadActivity;
import com.quavitor.findtranslator.activity.UploadActivity;
import com.quavitor.findtranslator.model.BaseOrder;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.Order;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;

import java.io.Serializable;
import java.util.List;

/**
 * 订单内容
 */
public class OrderContentView {

	/**
	 * Tag passed to L.i when logging visibility changes.
	 */
	private final String TAG = "OrderContentView";
	/**
	 * Set only through setOrder; while it is null, both document buttons show a retry toast
	 * instead of opening anything.
	 */
	private Order order = null;
	/**
	 * Fixed at construction; its type chooses the layout and its status drives the telephone
	 * visibility and the destination-button rules.
	 */
	private BaseOrder baseOrder = null;
	private Activity context = null;
	private LayoutInflater inflater = null;

	// 源、目标语言和截止时间
	private TextView tvSrcLang, tvDesLang, tvDeadline, tvRemark;
	// 用途和行业
	private TextView tvPurpose, tvIndusty;
	// 总价、单价和数量
	private TextView tvTotalPrice, tvPrice, tvNumber;
	/**
	 * Bound only by the written layout, so updateSrcDoc and updateDesDoc need a type 0 view.
	 */
	private LinearLayout llSrcDoc, llDesDoc;// 源文档和目标文档
	private Button btnSrcDoc, btnDesDoc;// 查看文档按钮

	/**
	 * Bound only by the telephone layout; showContent's type 1 branch reads them.
	 */
	private RelativeLayout rlTotalPrice, rlDuration;// 电话口译——总价跟时长跟随订单状态显示

	/**
	 * Read once at construction; its status decides whether the destination button can upload.
	 */
	private UserLogin userLogin = null;
	private FrameLayout flContent = null;
	private View view = null;

	/**
	 * Builds the layout once from the type of baseOrder. setOrder must also be called before the
	 * document buttons can open anything.
	 */
	public OrderContentView(Activity context, View view, BaseOrder baseOrder) {
		this.context = context;
		this.view = view;
		this.baseOrder = baseOrder;
		initVariable();
		initView();
	}

	private void initVariable() {
		// Both objects are fetched once here and reused by every later call.
		inflater = LayoutInflater.from(context);
		userLogin = App.getInstance().getUserLogin(context);
	}

	private void initView() {
		flContent = (FrameLayout) view.findViewById(R.id.fl_order_content);
		// Type values outside 0 to 4 bind no views at all, so a later showContent would find every
		// text field null.
		switch (baseOrder.getType()) {
		case 0:
			initWrittenTranslation();
			break;
		case 1:
			initTelTranslation();
			break;
		case 2:
		case 3:
		case 4:
			initSiteTranslation();
			break;
		default:
			break;
		}
	}

	/**
	 * 笔译订单的view
	 */
	private void initWrittenTranslation() {
		// Inflating with flContent as root attaches the layout and returns flContent, so
		// findViewById then finds the inflated LinearLayout inside it.
		LinearLayout writtenLayout = (LinearLayout) inflater.inflate(
				R.layout.layout_written_trans_view, flContent).findViewById(
				R.id.lin_written_translation);
		// Clearing and re-adding leaves the found layout as flContent's only child; addView needs
		// a view with no parent, so the looked-up id must be on the layout's root.
		flContent.removeAllViews();
		flContent.addView(writtenLayout);
		tvSrcLang = (TextView) writtenLayout.findViewById(R.id.tv_src_language);
		tvDesLang = (TextView) writtenLayout.findViewById(R.id.tv_des_language);
		tvPurpose = (TextView) writtenLayout.findViewById(R.id.tv_doc_purpose);
		tvIndusty = (TextView) writtenLayout
				.findViewById(R.id.tv_doc_industry);
		tvDeadline = (TextView) writtenLayout.findViewById(R.id.tv_deadline);
		tvRemark = (TextView) writtenLayout.findViewById(R.id.tv_other);
		tvTotalPrice = (TextView) writtenLayout
				.findViewById(R.id.tv_total_price);
		tvPrice = (TextView) writtenLayout.findViewById(R.id.tv_price);
		tvNumber = (TextView) writtenLayout.findViewById(R.id.tv_word_number);
		llSrcDoc = (LinearLayout) writtenLayout.findViewById(R.id.ll_src_doc);
		llDesDoc = (LinearLayout) writtenLayout.findViewById(R.id.ll_des_doc);
		btnSrcDoc = (Button) writtenLayout.findViewById(R.id.btn_src_document);
		btnDesDoc = (Button) writtenLayout
				.findViewById(R.id.btn_dest_document);
		// One shared listener serves both buttons and tells them apart by view id.
		btnSrcDoc.setOnClickListener(onClickListener);
		btnDesDoc.setOnClickListener(onClickListener);
	}

	/**
	 * 电话口译订单的view
	 */
	private void initTelTranslation() {
		// Inflated and re-parented the same way as the written layout; tvNumber is bound to the
		// duration field here.
		LinearLayout telLayout = (LinearLayout) inflater.inflate(
				R.layout.layout_tel_trans_view, flContent).findViewById(
				R.id.lin_tel_translation);
		flContent.removeAllViews();
		flContent.addView(telLayout);
		tvSrcLang = (TextView) telLayout.findViewById(R.id.tv_src_language);
		tvDesLang = (TextView) telLayout.findViewById(R.id.tv_des_language);
		tvDeadline = (TextView) telLayout.findViewById(R.id.tv_deadline);
		tvRemark = (TextView) telLayout.findViewById(R.id.tv_other);
		tvTotalPrice = (TextView) telLayout.findViewById(R.id.tv_total_price);
		tvPrice = (TextView) telLayout.findViewById(R.id.tv_price);
		tvNumber = (TextView) telLayout.findViewById(R.id.tv_duration);
		rlTotalPrice = (RelativeLayout) telLayout.findViewById(R.id.rl_total_price);
		// Total and duration start visible from the layout; the status check below can only hide
		// them, and showContent re-shows them for statuses 3, 10 and 15.
		rlDuration = (RelativeLayout) telLayout.findViewById(R.id.rl_duration);
		//订单状态为4、0、1、2时不显示“总价”和“时长”
		if (baseOrder.getStatus() == 4 ||
				baseOrder.getStatus() == 0 ||
				baseOrder.getStatus() == 1 ||
				baseOrder.getStatus() == 2) {
			L.i(TAG, "set view gone.");
			rlTotalPrice.setVisibility(View.GONE);
			rlDuration.setVisibility(View.GONE);
		}
	}

	/**
	 * 现场口译订单的view
	 */
	private void initSiteTranslation() {
		// All three on-site types share one layout; tvNumber is bound to the day-count field, and
		// no purpose, industry or document views exist here.
		LinearLayout siteLayout = (LinearLayout) inflater.inflate(
				R.layout.layout_site_trans_view, flContent).findViewById(
				R.id.lin_site_translation);
		flContent.removeAllViews();
		flContent.addView(siteLayout);
		tvSrcLang = (TextView) siteLayout.findViewById(R.id.tv_src_language);
		tvDesLang = (TextView) siteLayout.findViewById(R.id.tv_des_language);
		tvDeadline = (TextView) siteLayout.findViewById(R.id.tv_deadline);
		tvRemark = (TextView) siteLayout.findViewById(R.id.tv_other);
		tvTotalPrice = (TextView) siteLayout.findViewById(R.id.tv_total_price);
		tvPrice = (TextView) siteLayout.findViewById(R.id.tv_price);
		tvNumber = (TextView) siteLayout.findViewById(R.id.tv_day_number);
	}

	/**
	 * 设置订单内容
	 * 
	 * @param order
	 *            订单
	 */
	public void setOrder(Order order) {
		// Only stores the reference, with no redraw; call showContent to update the text.
		this.order = order;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			// Always opens the download screen with the source documents under the "documents"
			// extra, whatever the status.
			case R.id.btn_src_document:
				if (order == null) {
					T.showShort(context, R.string.try_again_later);
					break;
				}
				intent = new Intent(context, DownloadActivity.class);
				intent.putExtra("documents", (Serializable) order.getSrcDoc());
				context.startActivity(intent);
				break;
			// Upload takes priority: a user whose status is non-zero, on a baseOrder with status
			// 3, gets the upload screen even though the download statuses are checked after it.
			case R.id.btn_dest_document:
				if (order == null) {
					T.showShort(context, R.string.try_again_later);
					break;
				}
				if (userLogin.getStatus() != 0
						&& baseOrder.getStatus() == 3) {
					intent = new Intent(context, UploadActivity.class);
					// The upload screen gets the key "document" (singular), while the download
					// branches use "documents".
					intent.putExtra("document",
							(Serializable) order.getDesDoc());
					intent.putExtra("requestCode", 3);
					// Request code 3 is both sent as an extra and used for startActivityForResult,
					// so the result comes back to the host activity's onActivityResult.
					context.startActivityForResult(intent, 3);
				} else if (baseOrder.getStatus() == 10
						|| baseOrder.getStatus() == 15) {
					intent = new Intent(context, DownloadActivity.class);
					intent.putExtra("documents", (Serializable) order.getDesDoc());
					context.startActivity(intent);
				} else {
					T.showShort(context, R.string.cannot_operate);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Target 1 gives the edit icon (used for destination documents), 2 gives the "more" icon, and
	 * any other value gives the plain icon (source documents pass 0).
	 */
	private ImageView createImageView(Context context, int target) {
		ImageView iv = new ImageView(context);
		iv.setBackgroundColor(context.getResources().getColor(
				android.R.color.transparent));
		if (1 == target) {
			iv.setImageResource(R.drawable.ic_doc_edit);
		} else {
			if (2 == target) {
				iv.setImageResource(R.drawable.ic_doc_more);
			} else {
				iv.setImageResource(R.drawable.ic_doc_normal);
			}
		}
		return iv;
	}

	/**
	 * Bottom-aligned, wrap-content params with a 4dp right margin; one call's object is shared by
	 * every icon added in that update.
	 */
	private LinearLayout.LayoutParams getLayoutParams(Context context) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, Tools.dip2px(context, 4), 0);
		lp.gravity = Gravity.BOTTOM;
		return lp;
	}

	/**
	 * 更新原文档
	 */
	public void updateSrcDoc(List<Document> srcDoc) {
		// The row is cleared first, so a null or empty list leaves it empty instead of keeping
		// stale icons.
		llSrcDoc.removeAllViews();
		if (srcDoc == null || srcDoc.size() == 0) {
			return;
		}
		LinearLayout.LayoutParams lpl = getLayoutParams(context);
		// 最多显示5个文档图标，超出时追加“更多”图标
		int size = srcDoc.size() > 5 ? 5
				: srcDoc.size();
		// Example: 7 documents give 5 plain icons plus 1 "more" icon, 6 views in all; exactly 5
		// gives 5 icons and no "more".
		for (int i = 0; i < size; i++) {
			llSrcDoc.addView(createImageView(context, 0), lpl);
		}
		if (srcDoc.size() > 5) {
			llSrcDoc.addView(createImageView(context, 2), lpl);
		}
	}

	/**
	 * 更新目标文档
	 */
	public void updateDesDoc(List<Document> desDoc) {
		// Same capping as updateSrcDoc, but with edit icons; for example, 3 documents give 3 icons
		// and no "more".
		llDesDoc.removeAllViews();
		if (desDoc == null || desDoc.size() == 0) {
			return;
		}
		LinearLayout.LayoutParams lpl = getLayoutParams(context);
		int size = desDoc.size() > 5 ? 5
				: desDoc.size();
		for (int i = 0; i < size; i++) {
			llDesDoc.addView(createImageView(context, 1), lpl);
		}
		if (desDoc.size() > 5) {
			llDesDoc.addView(createImageView(context, 2), lpl);
		}
	}

	/**
	 * 根据不同类型订单显示不同内容
	 * 
	 * @param order
	 *            订单
	 * @return 总是返回true
	 */
	public boolean showContent(Order order) {
		// These four views exist in every layout, so they are set before the type switch;
		// languages are mapped through Tools.getLanguage.
		tvSrcLang.setText(Tools.getLanguage(order.getSrcLang()));
		tvDesLang.setText(Tools.getLanguage(order.getDesLang()));
		tvDeadline.setText(order.getDeadline());
		tvRemark.setText(order.getRemark());
		// The switch uses order.getType(), so it must match baseOrder's type; otherwise the fields
		// used here (for example tvPurpose or rlTotalPrice) were never bound.
		switch (order.getType()) {
		case 0:
			tvPurpose.setText(Tools.getPurpose(order.getPurpose()));
			tvIndusty.setText(Tools.getIndustry(order.getIndustry()));
			// Prices are formatted with two decimals in the default locale, for example 12.5 shows
			// as "12.50金币".
			tvTotalPrice.setText(String.format("%.2f金币",
					order.getTotalPrice()));
			tvPrice.setText(String.format("%.2f金币/千字", order.getPrice()));
			tvNumber.setText(order.getNumber() + "千字");
			updateSrcDoc(order.getSrcDoc());
			updateDesDoc(order.getDesDoc());
			break;
		case 1:
			//如果电话口译订单状态为3、10或15，则显示总价和时长。
			if (order.getStatus() == 3 || 
					order.getStatus() == 10 ||
							order.getStatus() == 15) {
				L.i(TAG, "set view visible.");
				rlTotalPrice.setVisibility(View.VISIBLE);
				rlDuration.setVisibility(View.VISIBLE);				
				tvTotalPrice.setText(String.format("%.2f金币",
						order.getTotalPrice()));
				// The (int) cast truncates, so a number of 12.9 shows as "12分钟".
				tvNumber.setText((int)(order.getNumber()) + "分钟");
			}			
			// The per-minute price is written for every status, even while total and duration stay
			// hidden.
			tvPrice.setText(String.format("%.2f金币/分钟", order.getPrice()));
			break;
		case 2:
		case 3:
		case 4:
			tvTotalPrice.setText(String.format("%.2f金币",
					order.getTotalPrice()));
			tvPrice.setText(String.format("%.2f金币/天", order.getPrice()));
			// Same truncation as the telephone duration: 3.7 shows as "3天".
			tvNumber.setText((int)(order.getNumber()) + "天");
			break;
		default:
			break;
		}
		return true;
	}
}
