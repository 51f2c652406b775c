/*
 * Lets the user attach up to six certificate images, one per list row, and returns their storage
 * keys to the caller. Tapping a row records its position and opens the base activity's photo
 * chooser. onActivityResult loads and compresses the gallery or camera image, then starts
 * UploadTokenTask. That task asks the SOAP method getUploadToken for a Qiniu token and key,
 * uploads the image bytes, and writes the returned key into the row. Submit requires the first two
 * rows to be filled, joins the filled rows with commas, and returns the string under "data".
 * clickPostion ties the tap, the result and the upload callback to the same row.
 */
package com.quavitor.findtranslator.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.AddCertAdapter;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.BitmapUtils;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCertActivity extends PhotoBaseActivity{
	private Activity activity;
	private final String TAG = "AddCertActivity";
	
	/**
	 * Index-aligned with the six rows. The upload key is the user id plus the suffix, so user id
	 * 42 on row 0 asks for "42_identification.png".
	 */
	private String[] keySuffixes = new String[]{"_identification.png","_highCertification.png","_certification_2.png"
			,"_certification_3.png","_certification_4.png","_certification_5.png"};
	/**
	 * The upload callback reads this when the upload finishes, not when it starts.
	 */
	private int clickPostion;
	private HeaderView header;
	private AddCertAdapter certAdapter;
	private ListView lvCert;
	private List<ListItem> someCert;
	private Dialog dialog;
	/**
	 * Documents passed by the caller under "data"; bindData copies their names into rows by index.
	 */
	private List<Document> savedDocuments;
	
	private UserLogin userLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_cert);
		initVariable();
		initView();
		setListeners();
		bindData();
	}
	
	@TargetApi(16)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_GALLERY returns a picked image URI. REQUEST_CAMERA means the camera wrote to
		// tempFile. A cancelled pick uploads nothing.
		if(resultCode != RESULT_OK){
			return;
		}
		if(requestCode == REQUEST_GALLERY){
			if(data!=null){
				Uri uri = data.getData();
				
				try {
					Bitmap bit = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
					//压缩图片
					Bitmap compBit = BitmapUtils.comp(bit);
						someCert.get(clickPostion).setBitmap(compBit);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					T.showShort(activity, R.string.load_picture_failed);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					T.showShort(activity, R.string.load_picture_failed);
					return;
				}
			}
		} else if(requestCode == REQUEST_CAMERA){
			// The camera's output file is read only when an SD card is present.
			if(Tools.hasSdcard()){
				Bitmap bitmap = BitmapUtils.getimage(tempFile.getAbsolutePath());
				someCert.get(clickPostion).setBitmap(bitmap);
			}else{
				T.showShort(activity, R.string.cannot_found_sdcard);
			}
		}
		// Runs for both request codes and uploads whatever bitmap the row holds at this point. The
		// suffix is chosen by row position.
		new UploadTokenTask(someCert.get(clickPostion).getBitmap()).execute(keySuffixes[clickPostion]);
	}
	
	private void initVariable() {
		activity = this;
		userLogin = App.getInstance().getUserLogin(activity);
		someCert = new ArrayList<>();
		certAdapter = new AddCertAdapter(activity, initCertItem(someCert));
		// Null when the caller sent no list; bindData checks for this.
		savedDocuments = (List<Document>) getIntent().getSerializableExtra("data");
	}
	
	private void initView() {
		lvCert = (ListView) findViewById(R.id.lv_certificate);
		header = new HeaderView(this, findViewById(R.id.id_header_title), "", R.string.common_submit);
	}
	
	private void setListeners() {
		lvCert.setOnItemClickListener(onItemClickListener);
		header.setOnHeaderSubmit(onHeaderSubmit);
	}
	
	private void bindData() {
		lvCert.setAdapter(certAdapter);
		
		if(savedDocuments == null){
			return;
		}
		// Documents beyond the sixth are ignored. With fewer documents, the remaining rows stay
		// empty.
		for(int i=0; i<savedDocuments.size(); i++){
			if(i<someCert.size()){
				someCert.get(i).setContent(savedDocuments.get(i).getName());
			}
		}
		certAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds six rows in a fixed order: ID card, high certification, then four further
	 * certificates. Submit and keySuffixes rely on this order.
	 */
	private List<ListItem> initCertItem(List<ListItem> someCert){
		ListItem item = new ListItem();
		item.setLabel(getString(R.string.identification_card));
		item.setContent("");
		someCert.add(item);
		
		item = new ListItem();
		item.setLabel(getString(R.string.high_certification));
		item.setContent("");
		someCert.add(item);
		
		item = new ListItem();
		item.setLabel(getString(R.string.second_certification));
		item.setContent("");
		someCert.add(item);
		
		item = new ListItem();
		item.setLabel(getString(R.string.third_certification));
		item.setContent("");
		someCert.add(item);
		
		item = new ListItem();
		item.setLabel(getString(R.string.fourth_certification));
		item.setContent("");
		someCert.add(item);
		
		item = new ListItem();
		item.setLabel(getString(R.string.fifth_certification));
		item.setContent("");
		someCert.add(item);
		
		return someCert;
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clickPostion = position;
			// The picked or captured image arrives later in onActivityResult.
			showPhotoDialog(0);
		}
	};
	
	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {
		@Override
		public void onSumit(View v) {
			// A row's content is a storage key after an upload, or a document name copied in by
			// bindData.
			if(TextUtils.isEmpty(someCert.get(0).getContent())){//判空
				DialogUtils.showMessageDialog(activity, R.string.common_no_idcard);
				return;
			}
			
			if(TextUtils.isEmpty(someCert.get(1).getContent())){//判空
				DialogUtils.showMessageDialog(activity, R.string.common_no_high_cert);
				return;
			}
			
			// Rows "a", "b", "", "d", "", "" give "a,b,d"; the two required rows always come
			// first, and empty optional rows add no comma.
			StringBuffer documentsIds = new StringBuffer();
			documentsIds.append(someCert.get(0).getContent());//拼接key
			documentsIds.append(",");
			documentsIds.append(someCert.get(1).getContent());
			for(int i=2; i<someCert.size(); i++){
				if(!TextUtils.isEmpty(someCert.get(i).getContent())){
					documentsIds.append(",");
					documentsIds.append(someCert.get(i).getContent());
				}
			}
			Intent intent = new Intent();
			intent.putExtra("data", documentsIds.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * 获取token
	 *
	 */
	private class UploadTokenTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Status codes used only between doInBackground and onPostExecute.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		private final int PARAM_ERROR = 4;
		private String token;
		private String certKey;
		private Bitmap bitmap;
		
		public UploadTokenTask(Bitmap bitmap){
			this.bitmap = bitmap;
		}
		
		@Override
		protected void onPreExecute() {
			// Uses the activity-level dialog. On success it stays open until the upload callback
			// dismisses it.
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_uploading);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			if(!netUtils.isConnectingToInternet()){
				return NO_NETWORKS_FOUND;
			}
			
			if(params.length < 1){
				L.e(TAG, "missing parameter");
				return PARAM_ERROR;
			}
			
			List<Object> value = new ArrayList<>();
			String method = "getUploadToken";
			
			value.add(userLogin.getToken());
			// Requested key, for example user id 42 with "_highCertification.png" gives
			// "42_highCertification.png".
			value.add(userLogin.getUserid() + params[0]);
			String result = GsoapUtils.call(activity, method, new String[]{"token", "key"}, value);

			if(TextUtils.isEmpty(result)){
				L.d(TAG, method + " failed.");
				return FAILUER;
			}
			
			L.i(TAG, method + " " + result);
			
			//数据加载完成
			try {
				JSONObject jsonResult = new JSONObject(result);
				// optInt returns 0 when "result" is missing, so that case takes the success
				// branch.
				int res = jsonResult.optInt("result");
				// 0 carries the upload token and key. 104 means the login token was rejected. 100
				// and any other value mean failure.
				if(res == 0){
					token = jsonResult.optString("token_qiniu");
					certKey = jsonResult.optString("key");
					return SUCCESS;
				} else if(res == 104){
					return TOKEN_ERROR;
				} else if(res == 100){
					return FAILUER;
				}
			} catch (JSONException e) {
				L.e(TAG, "Json parse failed.");
				e.printStackTrace();
				return FAILUER;
			}
			return FAILUER;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On success the dialog stays up; the completion handler closes it after the upload.
			if(result != SUCCESS){
				dialog.dismiss();
			}
			
			if(result == SUCCESS){
				// Compresses the bitmap to bytes and uploads it under the server-issued key and
				// token, with no extra upload options.
				App.getInstance().getUploadManager().put(BitmapUtils.compBmp2Byte(bitmap), certKey, token, new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info, JSONObject res) {
						dialog.dismiss();
						if(!info.isOK()){
							T.showShort(activity, R.string.add_failed);
							return;
						}
						L.i(TAG, key + " upload success");
						// Saves the key returned by the server, not the requested one, and this
						// key is what submit sends back.
						someCert.get(clickPostion).setContent(certKey);
						certAdapter.notifyDataSetChanged();
					}
				}, null);
			}else if(result == FAILUER){
				T.showShort(activity, R.string.add_failed);
			}else if(result == TOKEN_ERROR){
				T.showShort(activity, R.string.token_error);
			}else if(result == NO_NETWORKS_FOUND){
				T.showShort(activity, R.string.no_network);
			}
		}
	}
}
