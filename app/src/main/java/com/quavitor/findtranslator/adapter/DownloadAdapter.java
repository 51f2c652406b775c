/*
 * Lists documents by name, each with a button that downloads the file in the background. A click
 * reads the Document at that row's position from the current list and starts a DownloadFileTask
 * with its URL, the download directory from Setting and the document name. The task shows a
 * loading dialog, checks connectivity and calls HttpDownloader, then maps its outcome code to a
 * short toast. Rows are inflated once per position and cached, ignoring convertView.
 */
package com.quavitor.findtranslator.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.HttpDownloader;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.Setting;
import com.quavitor.findtranslator.utils.T;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {
	private final String TAG = "DownloadAdapter";

	/**
	 * Kept for the task's loading dialog, the network check and the toasts.
	 */
	private Context context;
	private List<Document> list;
	private LayoutInflater inflater;
	/**
	 * Cache by position. The click listener is attached only when a row is first inflated, so each
	 * cached row keeps the listener bound to its original position.
	 */
	private SparseArray<View> views;

	public DownloadAdapter(Context context, List<Document> list) {
		super();
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.views = new SparseArray<View>();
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Document item = list.get(position);
		View itemView;
		ViewHolder holder;
		if (views.get(position) == null) {
			itemView = inflater.inflate(R.layout.list_item_download, parent,
					false);
			holder = new ViewHolder();
			holder.tvLabel = (TextView) itemView
					.findViewById(R.id.tv_item_label);
			holder.btnDownload = (Button) itemView
					.findViewById(R.id.btn_download);
			// The listener captures position and looks the Document up at click time, so after
			// setData it downloads whatever document now sits at that index.
			holder.btnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Document doc=list.get(position);
					// Argument order matters: doInBackground reads the URL, the directory and the
					// file name as params[0], params[1] and params[2].
					new DownloadFileTask().execute(doc.getUrl(),Setting.DOWNLOAD_SD_PATH,doc.getName());	
				}
			});
			views.put(position, itemView);
			itemView.setTag(holder);
		} else {
			itemView = views.get(position);
			holder = (ViewHolder) itemView.getTag();
		}
		holder.tvLabel.setText(item.getName());
		return itemView;
	}

	private class ViewHolder {
		TextView tvLabel;
		Button btnDownload;
	}

	private class DownloadFileTask extends
			AsyncTask<String, Integer, Integer> {
		/**
		 * Status codes passed from doInBackground to onPostExecute, which picks the toast from
		 * them.
		 */
		private final int SUCCESS = 0;
		private final int FAILUER = 1;
		private final int NO_NETWORKS_FOUND = 3;
		private final int PARAM_ERROR = 4;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createLoadingDialog(context,
					R.string.common_loading);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			NetUtils netUtils = new NetUtils(context);
			// Connectivity is checked before the argument count, so an offline device reports no
			// network even when the parameters are short.
			if(!netUtils.isConnectingToInternet()){
				return NO_NETWORKS_FOUND;
			}
			if (params.length < 3) {
				return PARAM_ERROR;
			} else {
				try {
					// A false return from downFile falls through to the final FAILUER return. Both
					// exception types also map to FAILUER after printing the stack trace.
					boolean result = HttpDownloader.downFile(params[0],
							params[1], params[2]);
					if (result) {
						L.i(TAG, params[2]+ " download success.");
						return SUCCESS;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return FAILUER;
				} catch (IOException e) {
					e.printStackTrace();
					return FAILUER;
				}
			}

			return FAILUER;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed first, whatever the outcome.
			dialog.dismiss();
			if (result == SUCCESS) {
				T.showShort(context, R.string.download_success);
			} else if(result == FAILUER|| result == PARAM_ERROR){
				T.showShort(context, R.string.download_failed);
			} else if(result == NO_NETWORKS_FOUND){
				T.showShort(context, R.string.no_network);
			}else{
				T.showShort(context, R.string.download_failed);
			}
		}
	}

}
