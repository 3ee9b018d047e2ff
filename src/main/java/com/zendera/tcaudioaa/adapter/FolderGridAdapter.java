/*
 * Shows folder paths as grid cells labelled with the last path segment and a folder icon, reusing
 * a FolderGridViewHolder stored in the view's tag. The folder whose full path equals
 * TimeFormatter.getParentPath of the value passed to setCurrentPath gets the in-use folder icon
 * instead. The current path is read only while a cell is bound.
 */
package com.zendera.tcaudioaa.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.util.TimeFormatter;

import java.util.List;

/**
 * Adapter for grid view of strings (path of folders). (GridView use).
 * 
 */
public class FolderGridAdapter extends BaseAdapter {

	/** For debug. */
	private static String tag = FolderGridAdapter.class.getSimpleName();

	/**
	 * A raw List whose elements are used only through toString, so any element whose string form
	 * is a path works.
	 */
	private List folders = null;
	private Context context = null;
	LayoutInflater inflater;

    private String currentPath;

	/**
	 * Constructor of this adapter.
	 * @param context context.
	 * @param strList	items set.
	 */
	public FolderGridAdapter(Context context, List strList) {
		this.context = context;
		this.folders = strList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.currentPath = null;
	}

    /**
     * Only read in getView, so cells already on screen keep their icon until they are bound again.
     */
    public void setCurrentPath(String path) {
        this.currentPath = path;
    }

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        FolderGridViewHolder holder = null;
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.griditemlayout_type1, parent, false);
			holder = new FolderGridViewHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.griditemlayout_type1_thumb_img);
            holder.title = (TextView) convertView.findViewById(R.id.griditemlayout_type1_title_txt);
			convertView.setTag(holder);
		} else {
			holder = (FolderGridViewHolder) convertView.getTag();
		}

		try {
            // For "/sdcard/Music/Pop" this gives "Pop". A path with no '/' makes lastIndexOf
            // return -1, so the whole string is kept, and a trailing '/' gives an empty label.
            String folderName = folders.get(position).toString().substring(
                    folders.get(position).toString().lastIndexOf('/') + 1);
			holder.title.setText(folderName);
            // The folder with exactly this name gets the Tomato colour; every other name gets a
            // fixed colour with a shadow.
            if (folderName.equals("TC复读播放器")) {
                holder.title.setTextColor(context.getResources().getColor(R.color.Tomato));
            } else {
                holder.title.setTextColor(Color.parseColor("#ff187bbb"));
                holder.title.setShadowLayer(1, 1, 1, Color.parseColor("#FFb4b4b4"));
            }

            holder.thumb.setBackgroundColor(Color.TRANSPARENT);
            // The default icon is set on every bind, so a recycled cell does not keep the in-use
            // icon from another folder.
            holder.thumb.setImageResource(R.drawable.ic_folder_gold_48dp);
            // This is an exact string match against the full path, not against the trimmed folder
            // name.
            if (folders.get(position).toString().compareTo(TimeFormatter.getParentPath(
                    this.currentPath)) == 0) {
                holder.thumb.setImageResource(R.drawable.ic_using_folder_gold_48dp);
            }

		} catch (Exception e) {
			// Any exception while binding is only logged, and the cell is returned as filled so
			// far.
			Logger.logDebug(tag, "getView() Exception : " + e.toString());
		}

		return convertView;
	}

	private static class FolderGridViewHolder {

        private TextView title;
        private ImageView thumb;

		public FolderGridViewHolder() {
			this.title = null;
			this.thumb = null;
		}

	}
}
