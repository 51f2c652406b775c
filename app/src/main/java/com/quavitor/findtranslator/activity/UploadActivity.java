/*
 * Keeps a list of documents to hand back to the caller, and uploads newly chosen files. The list
 * arrives in the "document" extra, is shown through UploadAdapter, and is returned under the same
 * extra when the header's finish action is pressed. The add button opens FileSelection with
 * request code 3. onActivityResult then adds the chosen file's title to the list at once and
 * starts UploadTokenTask, which asks the "getUploadToken" remote method for an upload token and
 * key and passes the file to the app's upload manager. Any failure along that path removes the
 * entry again by name, so the list only keeps files whose upload did not fail.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.FileNode;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity {

	private final String TAG = "UploadActivity";
	private Activity activity;
	private HeaderView header;
	private ListView lvUpload;
	private ImageButton ibUpload;
	private List<Document> docList;
	private UploadAdapter uploadAdapter;
	private FileNode fileNode;
	/**
	 * This loading dialog is shared between UploadTokenTask and the upload completion callback,
	 * and whichever of them ends the task dismisses it.
	 */
	private Dialog dialog;
	private UserLogin userLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		initVariable();
		initView();
		setListeners();
		bindData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, so a cancelled file pick changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				fileNode = (FileNode) data.getSerializableExtra("fileNode");
				// The duplicate check compares names only: picking "a.pdf" a second time shows a
				// toast and starts no upload.
				for (Document doc : docList) {
					if (doc.getName().equals(fileNode.getTitle())) {
						T.showShort(activity, R.string.file_has_been_uploaded);
						return;
					}
				}
				// The entry is added before the upload so it appears immediately; removeDocument
				// takes it out again if the token request or the upload fails.
				Document doc = new Document();
				doc.setName(fileNode.getTitle());
				docList.add(doc);
				uploadAdapter.notifyDataSetChanged();
				new UploadTokenTask(fileNode).execute();
				break;
			}
		}
	}

	private void initVariable() {
		activity = this;
		userLogin = App.getInstance().getUserLogin(this);
		// The extra is cast unchecked; when it is absent an empty list is used instead. The
		// adapter shares this same list object, so edits to docList appear after
		// notifyDataSetChanged.
		docList = (List<Document>) getIntent().getSerializableExtra("document");
		if (docList == null) {
			docList = new ArrayList<Document>();
		}
		uploadAdapter = new UploadAdapter(activity, docList);
	}

	private void initView() {
		header = new HeaderView(this, findViewById(R.id.id_header_title), R.string.common_upload,
				R.string.common_finish);
		lvUpload = (ListView) findViewById(R.id.lv_upload_list);
		ibUpload = (ImageButton) findViewById(R.id.ib_add_file);

	}

	private void setListeners() {
		header.setOnHeaderSubmit(onHeaderSubmit);
		ibUpload.setOnClickListener(onClickListener);
	}

	private void bindData() {
		lvUpload.setAdapter(uploadAdapter);
	}

	private class UploadTokenTask extends AsyncTask<String, Integer, Integer> {
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int TOKEN_ERROR = 2;
		private final int NO_NETWORKS_FOUND = 3;
		/**
		 * Each task keeps the FileNode it was built with, because the activity field of the same
		 * name is replaced on the next pick.
		 */
		private FileNode fileNode;
		private String token;
		private String key;

		public UploadTokenTask(FileNode fileNode) {
			this.fileNode = fileNode;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(activity, R.string.common_uploading);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(activity);
			if (!netUtils.isConnectingToInternet()) {
				return NO_NETWORKS_FOUND;
			}

			String methodName = "getUploadToken";
			ArrayList<Object> value = new ArrayList<Object>();
			// The values are positional: the session token goes first and the file title second,
			// as the key.
			value.add(userLogin.getToken());
			value.add(fileNode.getTitle());
			String result = GsoapUtils.call(activity, methodName,
					new String[] { "token", "key" }, value);
			if (TextUtils.isEmpty(result)) {
				L.d(TAG, methodName + " failed.");
				return FAILUER;
			} else {
				L.i(TAG, methodName + " response received.");
				try {
					JSONObject jsonResult = new JSONObject(result);
					// Result 0 carries the storage token and key, 104 means the session token was
					// rejected, and 100 or any other code counts as failure.
					int resultCode = jsonResult.optInt("result");
					if (resultCode == 0) {
						// These are stored on the task so that onPostExecute, which runs on the UI
						// thread after doInBackground returns, can start the upload with them.
						token = jsonResult.optString("token_qiniu");
						key = jsonResult.optString("key");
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
				// Any other result code is treated as failure
				return FAILUER;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Every non-success outcome first closes the dialog and drops the list entry; the
			// branches below then only pick the toast.
			if (result != SUCCESS) {
				dialog.dismiss();
				removeDocument(fileNode.getTitle());
			}
			if (result == SUCCESS) {
				// getInfo() supplies the local file path, while the title served as the upload key
				// request.
				File file = new File(fileNode.getInfo());
				// The upload is asynchronous, so the dialog stays open until complete() runs. On
				// success the entry stays in the list.
				App.getInstance().getUploadManager().put(file, key, token, new UpCompletionHandler() {

					@Override
					public void complete(String key, ResponseInfo info, JSONObject res) {
						dialog.dismiss();
						// Here key is the callback parameter, not the task field, though both name
						// the stored object.
						if (!info.isOK()) {
							removeDocument(fileNode.getTitle());
							T.showShort(activity, R.string.add_failed);
							return;
						}
						L.d(TAG, key + " upload success");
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

	/** 上传失败的文件不留在列表中 */
	private void removeDocument(String name) {
		// Only the first matching name is removed. Returning right after the removal also stops
		// the for-each from continuing over a list that was just changed.
		for (Document doc : docList) {
			if (doc.getName().equals(name)) {
				docList.remove(doc);
				uploadAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {

		@Override
		public void onSumit(View v) {
			Intent intent = new Intent();
			// The caller receives the possibly edited list under the same "document" key it
			// supplied.
			intent.putExtra("document", (Serializable) docList);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("explorerTitle", getString(R.string.select_file));
			// Browsing starts at the external storage root and accepts any MIME type; request code
			// 3 must match the case in onActivityResult.
			intent.setDataAndType(Uri.fromFile(Environment.getExternalStorageDirectory()), "*/*");
			intent.setClass(activity, FileSelection.class);
			startActivityForResult(intent, 3);
		}
	};

	/**
	 * pos is the adapter position captured when the row was first built. Confirming removes that
	 * index; it does not stop an upload that is still running for the file.
	 */
	private void showSelectDialog(final int pos, int resId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(resId);
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				docList.remove(pos);
				uploadAdapter.notifyDataSetChanged();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	public class UploadAdapter extends BaseAdapter {

		private List<Document> list;
		private LayoutInflater inflater;
		/**
		 * Rows are cached per position, so each position is inflated once and the convertView
		 * offered by the ListView is never reused.
		 */
		private SparseArray<View> views;

		public UploadAdapter(Context context, List<Document> list) {
			this.list = list;
			inflater = LayoutInflater.from(context);
			views = new SparseArray<View>();
		}

		public void setData(List<Document> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// The position itself is returned rather than the Document.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Document item = list.get(position);
			ViewHolder holder;
			if (views.get(position) == null) {
				convertView = inflater.inflate(R.layout.list_item_download, parent, false);
				holder = new ViewHolder();
				holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_item_label);
				// The row reuses the download item layout; the button keeps the btn_download id,
				// and getView relabels it as delete.
				holder.btnDelete = (Button) convertView.findViewById(R.id.btn_download);
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showSelectDialog(position, R.string.really_delete);
					}
				});
				views.put(position, convertView);
				convertView.setTag(holder);
			} else {
				convertView = views.get(position);
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvLabel.setText(item.getName());
			holder.btnDelete.setText(R.string.common_delete);

			return convertView;
		}
	}

	private class ViewHolder {
		TextView tvLabel;
		Button btnDelete;
	}
}
