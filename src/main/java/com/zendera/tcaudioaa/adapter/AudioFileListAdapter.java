/*
 * Binds AudioFileDetailsVo items to list rows that have a title, an optional subtitle, a thumbnail
 * and a right-side tag icon. Rows reuse a ListViewHolder kept in the view's tag. When a click
 * listener is supplied, each tag icon carries its row position as a string, so one shared listener
 * can tell the rows apart. Tag number -1 marks a '..' entry, which gets no tag icon and an
 * up-arrow thumbnail. Other items get a tag icon chosen by their number and album art resolved
 * through AlbumArtLoader and ImageLoader.
 */
package com.zendera.tcaudioaa.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.util.AlbumArtLoader;
import com.zendera.tcaudioaa.util.ImageLoader;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.util.List;

/**
 * Adapter for list view of AudioFileDetailsVo. (ListView use).
 * 
 */
public class AudioFileListAdapter extends BaseAdapter {

    /** For debug. */
    private static String tag = AudioFileListAdapter.class.getSimpleName();

	private List<AudioFileDetailsVo> items = null;
	private Context context = null;
	LayoutInflater inflater;

    /**
     * Null when the two-argument constructor is used; tag icons then get no listener and no
     * position tag.
     */
    View.OnClickListener tagClickListener;

	/**
	 * Constructor of this adapter.
	 * @param context activity context.
	 * @param items	audio file items.
	 */
	public AudioFileListAdapter(Context context, List<AudioFileDetailsVo> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tagClickListener = null;
	}

    public AudioFileListAdapter(Context context, List<AudioFileDetailsVo> items,
            View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tagClickListener = clickListener;
    }

	@Override
	public int getCount() {
		return items.size();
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
        ListViewHolder holder = null;
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitemlayout_type1, parent, false);
			holder = new ListViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.listitemlayout_type1_title_txt);
            holder.subtitle = (TextView) convertView.findViewById(R.id.listitemlayout_type1_subtitle_txt);
			holder.thumb = (ImageView) convertView.findViewById(R.id.listitemlayout_type1_thumb_img);
            holder.tagIcon = (ImageView) convertView.findViewById(R.id.listitemlayout_type1_rightside_img);
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

        if (tagClickListener != null) {
            // The position is stored as a String under the icon's own id as key, so row 3 stores
            // "3". Views are recycled, so this is rewritten on every bind and a reused icon
            // reports its current row.
            holder.tagIcon.setTag(R.id.listitemlayout_type1_rightside_img, String.valueOf(position));
            holder.tagIcon.setOnClickListener(tagClickListener);
        }

		try {
			holder.title.setText(items.get(position).toString());

            // The subtitle shows only when it is non-null and non-empty; hiding it otherwise stops
            // a recycled row from keeping an earlier item's subtitle.
            if (items.get(position).getSubtitle() != null
                    && !items.get(position).getSubtitle().equalsIgnoreCase("")) {
                holder.subtitle.setText(items.get(position).getSubtitle());
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            // Reset to visible first, because a recycled row may come from a '..' item that hid
            // the icon.
            holder.tagIcon.setVisibility(View.VISIBLE);
            // getTagNo is cast to int. Numbers 1 to 4 choose a coloured icon, -1 hides the icon,
            // and any other value, such as 0, shows the white untagged icon.
            switch ((int)items.get(position).getTagNo()) {
                case -1:
                    holder.tagIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    Logger.logInfo(tag, "TAG_NUMBER_1");
                    holder.tagIcon.setImageResource(R.drawable.ic_list_tag_agedred_inside_48dp);
                    break;
                case 2:
                    Logger.logInfo(tag, "TAG_NUMBER_2");
                    holder.tagIcon.setImageResource(R.drawable.ic_list_tag_agedblue_inside_48dp);
                    break;
                case 3:
                    Logger.logInfo(tag, "TAG_NUMBER_3");
                    holder.tagIcon.setImageResource(R.drawable.ic_list_tag_agedgreen_inside_48dp);
                    break;
                case 4:
                    Logger.logInfo(tag, "TAG_NUMBER_4");
                    holder.tagIcon.setImageResource(R.drawable.ic_list_tag_agedorange_inside_48dp);
                    break;
                default:
                    Logger.logInfo(tag, "TAG_NUMBER_NO_TAG");
                    holder.tagIcon.setImageResource(R.drawable.ic_list_tag_white_48dp);
            }

			// Same -1 check as the switch, here choosing the thumbnail.
			if (items.get(position).getTagNo() == -1) {	// setting for '..' item in list.

				holder.thumb.setBackgroundColor(Color.TRANSPARENT);
                holder.thumb.setImageResource(R.drawable.ic_upper_arrow_darkgrey_48dp);

			} else {

                String artPath = null;
				// The path is queried by album id only when no non-empty path is cached, and the
				// result is stored on the item for later binds; a null or empty result leads to a
				// fresh query each time.
				if (items.get(position).getAlbumArtPath() != null && items.get(position).getAlbumArtPath().length() > 0) {
                    artPath = items.get(position).getAlbumArtPath();
				} else {
                    artPath = AlbumArtLoader.queryAlbumArtPath(items.get(position).getAlbumId(),
							(Activity) context);
					items.get(position).setAlbumArtPath(artPath);
				}
				ImageLoader.loadBitmap(artPath, holder.thumb, context);
			}


		} catch (Exception e) {
			// Failures while binding, such as a context that is not an Activity, are only logged,
			// and the partly filled row is still returned.
			Logger.logDebug(tag, "getView() Exception : " + e.toString());
		}

		return convertView;
	}

	private static class ListViewHolder {
		private TextView title;
        private TextView subtitle;
        private ImageView thumb;
        private ImageView tagIcon;

        public ListViewHolder() {
            title = null;
            thumb = null;
            subtitle = null;
            tagIcon = null;
        }

	}

}
