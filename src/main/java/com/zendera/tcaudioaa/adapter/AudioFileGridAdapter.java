/*
 * Binds a list of AudioFileDetailsVo to grid cells, each showing the item's toString text and a
 * thumbnail. Cells are inflated once and reused through a GridViewHolder stored as the view's tag.
 * Items with tag number -1 get a fixed up-arrow icon. The rest get album art whose path is looked
 * up through AlbumArtLoader, cached on the item and then loaded by ImageLoader.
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
 * Adapter for grid view of AudioFileDetailsVo. (GridView use).
 * 
 */
public class AudioFileGridAdapter extends BaseAdapter {

	/** For debug. */
	private static String tag = AudioFileGridAdapter.class.getSimpleName();

	private List<AudioFileDetailsVo> items = null;
	private Context context = null;
	LayoutInflater inflater;

	/**
	 * Constructor of this adapter.
	 * @param context activity context.
	 * @param items	audio file items.
	 */
	public AudioFileGridAdapter(Context context, List<AudioFileDetailsVo> items) {
		this.context = context;
		this.items = items;
		// getView later casts this context to Activity for album art lookups, so an Activity is
		// expected here.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position boxed as an Integer rather than the AudioFileDetailsVo at that
		// position.
		return i;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder holder = null;
		// Only a fresh view is inflated and wired to a new holder; a recycled view brings its
		// holder back from its tag, which saves the findViewById calls.
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.griditemlayout_type1, parent, false);
			holder = new GridViewHolder();
			holder.thumb = (ImageView) convertView.findViewById(R.id.griditemlayout_type1_thumb_img);
            holder.title = (TextView) convertView.findViewById(R.id.griditemlayout_type1_title_txt);
			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		try {
			holder.title.setText(items.get(position).toString());

			if (items.get(position).getTagNo() == -1) {	// setting for '..' item in list.

				holder.thumb.setBackgroundColor(Color.TRANSPARENT);
                holder.thumb.setImageResource(R.drawable.ic_upper_arrow_darkgrey_48dp);

			} else {

                String artPath = null;
				// A non-empty cached path is reused. Otherwise the path is queried by album id and
				// stored on the item, so later binds of the same row skip the query, while a null
				// or empty result is queried again on every bind.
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
			// Any failure while binding, including a context that is not an Activity, is only
			// logged; the view is still returned with whatever was set before the failure.
			Logger.logDebug(tag, "getView() Exception : " + e.toString());
		}

		return convertView;
	}

	private static class GridViewHolder {

        private TextView title;
        private ImageView thumb;

		public GridViewHolder() {
			title = null;
			thumb = null;
		}
	}

}
