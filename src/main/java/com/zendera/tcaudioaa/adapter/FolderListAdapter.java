/*
 * Lists folder paths as rows, with the folder name as title, the full path as subtitle and a
 * folder icon, reusing FolderListViewHolder objects through each row's tag. The right-side tag
 * icon is hidden on every bind. The row whose path equals TimeFormatter.getParentPath of the value
 * from setCurrentPath shows the in-use folder icon.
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
 * Adapter for list view of strings (path of folders). (ListView use).
 * 
 */
public class FolderListAdapter extends BaseAdapter {

    /** For debug. */
    private static String tag = FolderListAdapter.class.getSimpleName();

    private List folders = null;
    private Context context = null;
    LayoutInflater inflater;

    /**
     * Left null by the constructor; when it is non-null, getView attaches it to each row's tag
     * icon along with that row's position.
     */
    View.OnClickListener clickListener;

    private String currentPath;

    /**
     * Constructor of this adapter.
     * @param context context.
     * @param strList    items set.
     */
    public FolderListAdapter(Context context, List strList) {
        this.context = context;
        this.folders = strList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clickListener = null;

        this.currentPath = null;
    }

    /**
     * Read only while a row is being bound, so visible rows change icon only when they are bound
     * again.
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
        FolderListViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitemlayout_type1, parent, false);
            holder = new FolderListViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.listitemlayout_type1_title_txt);
            holder.subtitle = (TextView) convertView.findViewById(
                    R.id.listitemlayout_type1_subtitle_txt);
            holder.thumb = (ImageView) convertView.findViewById(R.id.listitemlayout_type1_thumb_img);
            holder.tagIcon = (ImageView) convertView.findViewById(
                    R.id.listitemlayout_type1_rightside_img);
            convertView.setTag(holder);
        } else {
            holder = (FolderListViewHolder) convertView.getTag();
        }

        if (clickListener != null) {
            // The row index is kept as a String keyed by the icon's id, so a shared listener can
            // read which row was clicked; it is rewritten on every bind because rows are recycled.
            holder.tagIcon.setTag(R.id.listitemlayout_type1_rightside_img, String.valueOf(position));
            holder.tagIcon.setOnClickListener(clickListener);
        }

        try {
            // The title is the text after the last '/': "/sdcard/Music/Pop" gives "Pop", and a
            // path with no '/' is kept whole.
            String folderName = folders.get(position).toString().substring(
                    folders.get(position).toString().lastIndexOf('/') + 1);
            holder.title.setText(folderName);
            // The folder with exactly this name gets the Tomato colour, and all others get a fixed
            // colour.
            if (folderName.equals("TC复读播放器")) {
                holder.title.setTextColor(context.getResources().getColor(R.color.Tomato));
            } else {
                holder.title.setTextColor(Color.parseColor("#ff187bbb"));
            }
            // The subtitle holds the full path, so the example row reads "Pop" over
            // "/sdcard/Music/Pop".
            holder.subtitle.setText(folders.get(position).toString());

            holder.thumb.setBackgroundColor(Color.TRANSPARENT);
            holder.thumb.setImageResource(R.drawable.ic_folder_gold_48dp);

            // Hidden on every bind, whether or not a listener was attached above.
            holder.tagIcon.setVisibility(View.GONE);

            // This needs an exact match of the full path string; only that row swaps the default
            // icon set above for the in-use icon.
            if (this.folders.get(position).toString().compareTo(TimeFormatter.getParentPath(
                    this.currentPath)) == 0) {
                holder.thumb.setImageResource(R.drawable.ic_using_folder_gold_48dp);
            }

        } catch (Exception e) {
            // Binding errors are logged at debug level, and the row is returned as filled so far.
            Logger.logDebug(tag, "getView() Exception : " + e.toString());
        }

        return convertView;
    }

    private static class FolderListViewHolder {

        private TextView title;
        private TextView subtitle;
        private ImageView thumb;
        private ImageView tagIcon;

        public FolderListViewHolder() {
            this.title = null;
            this.thumb = null;
            this.subtitle = null;
            this.tagIcon = null;
        }

    }

}
