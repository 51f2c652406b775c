/*
 * Lets the user browse folders, starting from the directory in the intent's data URI, and pick one
 * file to return to the caller. Tapping a folder row replaces dir, rebuilds fileNodes and installs
 * a fresh adapter. Tapping any other row finishes with that node as the result. The inner adapter
 * reads fileNodes directly, so each refresh must replace that list before the new adapter is set.
 */
package com.quavitor.findtranslator.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.FileNode;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSelection extends ListActivity{

	private String dir;
	private List<FileNode> fileNodes;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_list);
		new HeaderView(this, findViewById(R.id.id_header_title));
		
		Intent intent = getIntent();
		// 取得标题
		String title = intent.getExtras().getString("explorerTitle");

		Uri uri = intent.getData(); // 获取当前路径
		dir = uri.getPath();

		setTitle(title);

		fileNodes = getData();
		FileNodeAdapter adapter= new FileNodeAdapter(this);
		setListAdapter(adapter);
	};
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 判断保存的图片是否是文件夹的图片
		L.d("FileSelection-click", fileNodes.get(position).getInfo());
		// Folders are recognised only by the icon stored in the node. The "Back to ../" row
		// carries that icon and the parent path, so it navigates up like any folder.
		if (fileNodes.get(position).getImage() == R.drawable.ex_folder) {
			// 更新数据
			dir = fileNodes.get(position).getInfo();
			fileNodes = getData();
			FileNodeAdapter adapter= new FileNodeAdapter(this);
			setListAdapter(adapter);
		} else {
			// 结束
			finishWithResult(fileNodes.get(position));
		}
	}
	
	/**
	 * 初始化元素数据
	 */
	private List<FileNode> getData() {
		List<FileNode> list = new ArrayList<FileNode>();
		FileNode fileNode = null;
		File f = new File(this.dir);
		File[] files = f.listFiles();// 列出所有文件

		// 如果不是根目录则添加"back to ../"项
		if (!dir.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			// Added whenever dir differs, as a string, from the external storage root path. For
			// example, if dir is <root>/Download, the row's info is <root>.
			fileNode = new FileNode();
			fileNode.setTitle("Back to ../");
			fileNode.setInfo(f.getParent());
			fileNode.setImage(R.drawable.ex_folder);
			list.add(fileNode);
		}
		// listFiles returns null when dir cannot be listed, so the list then holds at most the
		// back row.
		if (files != null) {
			// 将所有文件存入list中
			for (int i = 0; i < files.length; i++) {
				fileNode = new FileNode();
				fileNode.setTitle(files[i].getName());
				fileNode.setInfo(files[i].getPath());
				// This icon choice is what onListItemClick later tests to decide between
				// navigating and returning.
				if (files[i].isDirectory()) {
					fileNode.setImage(R.drawable.ex_folder);
				} else {
					fileNode.setImage(R.drawable.ex_doc);
				}
				list.add(fileNode);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * The node goes back under the "fileNode" extra with RESULT_OK, so the caller receives it in
	 * onActivityResult.
	 */
	private void finishWithResult(FileNode fileNode) {
		Intent intent = new Intent();
		intent.putExtra("fileNode", fileNode);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public class FileNodeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public FileNodeAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return fileNodes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are recycled. The view is inflated and its children are cached in a ViewHolder
			// tag only on first use, and later calls reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_filenode, parent, false);
				holder.img = (ImageView) convertView.findViewById(R.id.iv_image);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.info = (TextView) convertView.findViewById(R.id.tv_info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img.setBackgroundResource(fileNodes.get(position).getImage());
			holder.title.setText(fileNodes.get(position).getTitle());
			holder.info.setText(fileNodes.get(position).getInfo());
			return convertView;
		}
	
	}
	
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView info;
	}

}
