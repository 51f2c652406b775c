package com.quavitor.findtranslator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.FTContext;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 会话
 */
public class ConversationActivity extends FragmentActivity implements RongIM.ConversationBehaviorListener {

	private final String TAG = "ConversationActivity";

	private String mTargetId;
    private Conversation.ConversationType mConversationType;
    private String[] dialogItems;
    private int dialogItemCount;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversation);
        // Registered on RongIM, so the callbacks below receive the conversation's events; each
        // returns true when it handled the event and false to leave it to RongIM.
        RongIM.setConversationBehaviorListener(this);

        Intent intent = getIntent();
        getIntentData(intent);
    }
	
	private void getIntentData(Intent intent) {
		
		// Requires intent data; the target id comes from its "targetId" query parameter.
		mTargetId = intent.getData().getQueryParameter("targetId");
		// The last path segment names the type and is upper-cased for valueOf, e.g.
		// ".../conversation/private" becomes PRIVATE; an unknown name makes valueOf throw
		// IllegalArgumentException.
		mConversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.CHINA));
		
		enterFragment(mConversationType, mTargetId);
		initHeaderTitle(mTargetId);
	}
	
	private void enterFragment(Conversation.ConversationType conversationType, String targetId) {
		ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);
		Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon().appendPath("conversation")
		        .appendPath(conversationType.getName().toLowerCase(Locale.CHINA))
		        .appendQueryParameter("targetId", targetId).build();

		fragment.setUri(uri);
	}
	
	private void initHeaderTitle(String targetId) {
		String title;
		UserInfo user = FTContext.getInstance().getUserInfoById(targetId);
		// The anonymous label is used both when the user is not known to FTContext and when its
		// name is empty.
		if (user == null) {
			title = getString(R.string.anonymous_user);
		} else {
			title = user.getName();
			if (TextUtils.isEmpty(title)) {
				title = getString(R.string.anonymous_user);
			}
		}
		
		new HeaderView(this, findViewById(R.id.id_header_title), title);
	}

	@Override
	public boolean onMessageClick(final Context context, View view, Message message) {
		return false;
	}

	@Override
	public boolean onMessageLinkClick(final Context context, String link) {
		return false;
	}

	@Override
	public boolean onMessageLongClick(final Context context, View view,
			final Message message) {	
		MessageContent msg = message.getContent();
		
		if (msg instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) msg;
			String content = textMessage.getContent();
			// An order number is the letter O followed by exactly 16 digits; each match becomes
			// its own dialog item, so a text with two such numbers gives two order items plus the
			// delete item.
			Pattern pattern = Pattern.compile("O[0-9]{16}");
			Matcher matcher = pattern.matcher(content);
			int nums = 0;
			List<String> orderNumbers = new ArrayList<String>();
			while (matcher.find()) {
				orderNumbers.add(matcher.group());
				nums ++;
			}
			if (nums > 0) {
				// The delete action always takes the last index, nums, which is why the click
				// handler tests for dialogItemCount - 1.
				String[] items = new String[nums + 1];
				for (int i = 0; i < nums; i++) {
					
					items[i] = orderNumbers.get(i);
				}
				items[nums] = "删除消息";
				dialogItemCount = nums + 1;
				// Kept in fields so the click handler reads the items of the most recently
				// long-pressed message.
				dialogItems = items;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == dialogItemCount - 1) {
							int[] messageIds = new int[1];
							messageIds[0] = message.getMessageId();
							
							// Only failure is reported to the user; on success nothing further is
							// done here.
							RongIMClient.getInstance().deleteMessages(messageIds, new RongIMClient.ResultCallback<Boolean>() {
			                    @Override
			                    public void onError(RongIMClient.ErrorCode errorCode) {
			                    	T.showShort(ConversationActivity.this, R.string.delete_failed);
			                    }
								
			                    @Override
			                    public void onSuccess(Boolean deleted) {
			                    }
							});
						} else {
							Intent orderIntent = new Intent(ConversationActivity.this, OrderDetailActivity.class);
							// Only the matched order-number string is passed, as "orderId".
							orderIntent.putExtra("orderId", dialogItems[which]);
							startActivity(orderIntent);
						}
					}
				});
				builder.show();
				
				// Returning true marks the long press as handled; texts with no order number fall
				// through and return false.
				return true;
			}
			
			Log.i(TAG, "onSent-TextMessage:" + textMessage.getContent());
		} else if (msg instanceof RichContentMessage) {
			RichContentMessage richContentMessage = (RichContentMessage) msg;
			
			Log.i(TAG, "onSent-RichContentMessage:"+ richContentMessage.getContent());
		}
		
		return false;
	}

	@Override
	public boolean onUserPortraitClick(final Context context, Conversation.ConversationType conversationType, UserInfo user) {
		boolean result = false;
		
		final UserLogin userLogin = App.getInstance().getUserLogin(context);
		if (userLogin != null) {
			result = true;
			
            // userLogin.getUserid() is concatenated with an empty string so it can be compared
            // with RongIM's string user id.
            if (user.getUserId().equals(userLogin.getUserid() + "")) {
            	// Status 0 selects the customer-side screens: one's own portrait opens
            	// CustomerDataActivity and another user's opens TransDetailActivity; any other
            	// status opens TransDataActivity or CustomerDetailActivity instead.
            	if (userLogin.getStatus() == 0) {
					Intent in = new Intent(context, CustomerDataActivity.class);
					in.putExtra("userid", user.getUserId());
					context.startActivity(in);
				} else {
					Intent in = new Intent(context, TransDataActivity.class);
					in.putExtra("userid", user.getUserId());
					context.startActivity(in);
				}
			} else {
				if (userLogin.getStatus() == 0) {
					Intent in = new Intent(context, TransDetailActivity.class);
					in.putExtra("userid", user.getUserId());
					context.startActivity(in);
				} else {
					Intent in = new Intent(context, CustomerDetailActivity.class);
					in.putExtra("userid", user.getUserId());
					context.startActivity(in);
				}
			}
		} 
		
		// Without a logged-in user nothing is opened and false leaves the tap to RongIM.
		return result;
	}

	@Override
	public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
		return false;
	}
}
