/*
 * Drives the main screen of an audio player, which lists music folders, the files of one folder,
 * favorites grouped under four colour tags, and search results, each in either a list or a grid
 * view. Background scan threads post their results to ScanHandler, which refills the shared lists
 * that the adapters display. Broadcasts such as refresh.filelist and refresh.favorlist restart
 * those scans, so most user actions change state and then send a broadcast instead of redrawing
 * directly. mViewMode (0 folders, 1 files, 2 favorites, 3 search) decides which list the click,
 * popup, share, delete and play handlers read. Playback goes through the bound audio service:
 * playTrack loads a playlist into it, and mPlaybackReceiver redraws the now-playing bar from it.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.adapter.AudioFileGridAdapter;
import com.zendera.tcaudioaa.adapter.AudioFileListAdapter;
import com.zendera.tcaudioaa.adapter.FolderGridAdapter;
import com.zendera.tcaudioaa.adapter.FolderListAdapter;
import com.zendera.tcaudioaa.common.BannerVisibilityListener;
import com.zendera.tcaudioaa.common.PreferenceStore;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.scanner.DbScanThread;
import com.zendera.tcaudioaa.scanner.MediaScanThread;
import com.zendera.tcaudioaa.util.AlbumArtLoader;
import com.zendera.tcaudioaa.util.ImageLoader;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.util.StorageUtil;
import com.zendera.tcaudioaa.util.TimeFormatter;
import com.zendera.tcaudioaa.service.AudioService;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 노래 목록 화면 (즉, 메인 메뉴화면)
 */
public class MainActivity extends BaseActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	private Intent mIntent = null;
	/**
	 * Pending-open marker taken from the launching intent's extra, or set to the other-app value
	 * for ACTION_VIEW intents. openSavedFile acts on the FileSaveService and other-app values and
	 * resets the field to null once handled. mPlaybackReceiver consumes the AudioService value the
	 * same way.
	 */
	private String mFromWhere = null;
	private String mSavedFilePath = null;
	/**
	 * Which content is on screen: 0 folder list, 1 files of one folder, 2 favorites, 3 search
	 * results, as mapped in setGridMode. Click, long-click, popup, share, delete and playTrack all
	 * branch on it, so it must hold the right mode before those handlers run.
	 */
	private int mViewMode;
	private Context mContext;
	private ContentResolver mContentResolver;
	
	private ImageView mLogoImg;
	
	private ListView mFolderListView;
	private GridView mFolderGridView;
	private ListView mFileListView;
	private GridView mFileGridView;
	
	private ListView mFavorListView;
	private GridView mFavorGridView;
	/**
	 * Tag-filter buttons on the favorites tab. Slot i belongs to tag number i + 1, which is how
	 * mRefreshReceiver lights the button for mFavorTagNo.
	 */
	private ImageButton[] mFavorTagBtns = new ImageButton[4];
	private ImageButton mSortOrderImgBtn;
	
	private AutoCompleteTextView mSearchAutoCompleteTxt;
	private ImageButton mSearchDeleteImgBtn, mSearchImgBtn;
	private ListView mSearchListView;
	private GridView mSearchGridView;
	
	/**
	 * Four labels in the same order as the mViewMode values 0 to 3.
	 */
	public static final String [] TAB_STRINGS = 
			new String [] { "Folder List", "File List", "Favor List", "Search List"};
	/**
	 * Its length, 2, is the modulus setSortOrder uses, so the sort order cycles between index 0
	 * (ascending) and 1 (descending).
	 */
	public static final String [] SORT_ORDER_STRINGS = 
			new String [] { "AtoZ", "ZtoAl" };
	
	private LinearLayout mPopupLinear;
	private Button mPopupFileCancelBtn;
	private LinearLayout mPopupBackgroundLayer;
	
	private TextView mPopupTitleTxt;
	/**
	 * Popup buttons wired to mPopupTagListener. The first four assign tags 1 to 4 to the selected
	 * row, and the fifth removes its favorite entry.
	 */
	private ImageButton [] mPopupFavorTagBtns = new ImageButton [5];
	private ImageButton mPopupFileShareImgBtn;
	private ImageButton mPopupFileDeleteImgBtn;

	private CheckBox mViewToggleCheckBox;
	/**
	 * True when the grid variants are shown instead of the list variants. It is restored from the
	 * key_is_gridmode preference in onResume and saved by mGridToggleListener.
	 */
	private boolean mGridMode = false;
	
	private TextView mFolderPathTxt;
	private TextView mEmptyText;
	
	private ImageButton mAllTabBtn;
	private ImageButton mFavorTabBtn;
	private ImageButton mSearchTabBtn;
	
	/**
	 * Folder path mapped to the files inside it, built from ScanHandler message 1. openSavedFile
	 * looks folders up by TimeFormatter.getParentPath of a file path, and playTrack looks them up
	 * by getFolderPath. Lists are sorted in place by title when opened.
	 */
	private HashMap<String, LinkedList<AudioFileDetailsVo>> mFileFolderMap;
	/**
	 * Sorted folder keys shared by both folder adapters. The list is cleared and refilled in place
	 * so the adapters keep the same reference. A click position indexes it to find the map key.
	 */
	private List<String> mFolderNames;
	/**
	 * Every scanned file, from ScanHandler message 4. It is the source searchFiles walks and the
	 * origin of the autocomplete words.
	 */
	private ArrayList<AudioFileDetailsVo> mAllFiles;
	
	private AudioFileListAdapter mFileListAdapter;
	private AudioFileGridAdapter mFileGridAdapter;
	/**
	 * Backing list of both file adapters. Row 0 is always the parent-folder entry added by
	 * setFileList, with tag -1, so file i of the folder sits at row i + 1.
	 */
	private ArrayList<AudioFileDetailsVo> mFileList;
	
	private FolderListAdapter mFolderListAdapter;
	private FolderGridAdapter mFolderGridAdapter;
	
	private AudioFileListAdapter mFavorListAdapter;
	private AudioFileGridAdapter mFavorGridAdapter;
	/**
	 * All favorites read from the database, sorted by title in the current order.
	 * refreshFileListByFavorTag copies tag numbers from it onto file rows by path.
	 */
	private ArrayList<AudioFileDetailsVo> mFavorListAll;
	/**
	 * Favorites currently shown, a copy of one tag bucket chosen by mFavorTagNo. Both favorite
	 * adapters read it.
	 */
	private ArrayList<AudioFileDetailsVo> mFavorList;
	/**
	 * Favorites split by tag number 1 to 4 in ScanHandler message 2. Entries with any other tag
	 * are not kept in a bucket.
	 */
	private ArrayList<AudioFileDetailsVo> mFavorListTag1, 
			mFavorListTag2, mFavorListTag3, mFavorListTag4;
	/**
	 * Selected favorites filter, 1 to 4. Unknown button ids fall back to 1, and the receiver
	 * lights the red tag for any other value.
	 */
	private int mFavorTagNo = 1;
	
	private AudioFileListAdapter mSearchListAdapter;
	private AudioFileGridAdapter mSearchGridAdapter;
	/**
	 * Hits of the last searchFiles run. It is shared by both search adapters and read by playTrack
	 * in mode 3.
	 */
	private ArrayList<AudioFileDetailsVo> mSearchResults;
	
	/**
	 * Track at the service's current index, refreshed by mPlaybackReceiver. Its album art path is
	 * cached on it after the first media-store lookup.
	 */
	private AudioFileDetailsVo mCurrentTrack;
	/**
	 * Row index into mFileList (mode 1) or mFavorList (mode 2), set when the popup opens and read
	 * by the tag, share and delete handlers.
	 */
	private int mSelectedPosition;
	/**
	 * 0 ascending or 1 descending by title. Only ScanHandler message 2 and the sort-order icon
	 * depend on it.
	 */
	private int mSortOrder = 0;
	
	private LinearLayout mPlayingInfoLayer;
	private ImageButton mCoverImgBtn;
	private ImageButton mPlayPauseImgBtn;
	private TextView mTitleTxt;

	public Animation mAnimation;
	
	private ProgressBar mProgressBar;
	InputMethodManager mInputMethodManager;
	/**
	 * Last playlist fetched from the service by mPlaybackReceiver.
	 */
	ArrayList<AudioFileDetailsVo> playlist;
	Messenger messenger = null;
	
	/**
	 * Every switchable content view, including the favorites and search container layouts, so
	 * showOnlyView can hide all of them before showing one.
	 */
	public final int[] IDS_OF_TAB_CONTENT_VIEWS = {
			R.id.main_folder_listview,
			R.id.main_folder_gridview,
			R.id.main_file_listview,
			R.id.main_file_gridview,
			R.id.main_favor_listview,
			R.id.main_favor_gridview,
			R.id.search_result_listview,
			R.id.search_result_gridview,
			R.id.main_search_ll,
			R.id.main_favor_ll
	};
	
	/**
	 * Shows a non-cancelable failure dialog whose OK button only dismisses it. The delete
	 * confirmation uses it when a file cannot be removed.
	 */
	private void showErrorDialog(CharSequence message) {
	    new AlertDialog.Builder(this)
	            .setTitle(getResources().getText(R.string.alert_title_failure))
	            .setMessage(message)
	            .setPositiveButton(
	                    R.string.alert_ok_button,
	                    new AlertDialog.OnClickListener() {
	                        @Override
	            			public void onClick(DialogInterface dialog, int which) { }
	                    })
	            .setCancelable(false)
	            .show();
	    
	}
    /**
     * Orders tracks by String.compareTo on titles, which is case-sensitive, so "Zebra" sorts
     * before "apple" because uppercase code points are lower. A null title throws from inside
     * Collections.sort.
     */
    Comparator<AudioFileDetailsVo> mTitleComparator = 
			new Comparator<AudioFileDetailsVo>() {
				@Override
				public int compare(
						AudioFileDetailsVo item1, 
						AudioFileDetailsVo item2) {
					return item1.getTitle().compareTo(item2.getTitle());
				}
	};
	/**
	 * Compares only the text after the last slash. For example, "/x/Music/B" sorts after "/y/A"
	 * because "B" > "A". A path with no slash is compared whole, since lastIndexOf returns -1 and
	 * the substring starts at 0.
	 */
	Comparator<String> mPathComparator = 
			new Comparator<String>() {
				@Override
				public int compare(
						String lhs, 
						String rhs) {
					return lhs.substring(lhs.lastIndexOf('/') + 1).compareTo(
							rhs.substring(rhs.lastIndexOf('/') + 1));
				}
	};

	/**
	 * Opens a folder: it maps the clicked position to a key of mFileFolderMap, loads that folder's
	 * files into mFileList and switches to the file view matching the clicked view type.
	 */
	AdapterView.OnItemClickListener mFolderClickListener = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(
				AdapterView<?> parent, 
				View view, 
				int position, 
				long id) {
			try {
				// Sorting in place also leaves the map's own list in title order, which playTrack
				// mode 3 and openSavedFile rely on when they sort again.
				List<AudioFileDetailsVo> list = mFileFolderMap
						.get(mFolderNames.get(position));
				Collections.sort(list, mTitleComparator);
				Logger.logInfo(TAG, "폴더안의파일갯수 : " + list.size());
				setFileList(list);
				switch(parent.getId()) {
				case R.id.main_folder_listview:
					showOnlyView(R.id.main_file_listview, 
							IDS_OF_TAB_CONTENT_VIEWS);
					break;
				case R.id.main_folder_gridview:
					showOnlyView(R.id.main_file_gridview, 
							IDS_OF_TAB_CONTENT_VIEWS);
					break;
				}
				// The mode changes only after the view switch. Any exception, such as a stale
				// position after a rescan, is just logged and leaves the previous view and mode.
				mViewMode = 1;
			} catch(Exception e) {
				Logger.logDebug(TAG, "mFolderClickListener Exception : " + e.toString());
			}
		}
	};
	/**
	 * Rebuilds mFileList in place as a parent-folder row followed by the given files. It then
	 * reapplies favorite tags from mFavorListAll, which also notifies both file adapters.
	 */
	void setFileList(List<AudioFileDetailsVo> files) {
		mFileList.clear();
		AudioFileDetailsVo parent = new AudioFileDetailsVo();
		parent.setTitle(getString(R.string.parent_folder));
		parent.setPath("");
		mFileList.add(parent);
		mFileList.addAll(files);
		// Tag -1 marks the parent row. The click and long-click listeners test for it, and
		// refreshFileListByFavorTag starts at row 1 so it is never overwritten.
		mFileList.get(0).setTagNo(-1L);
		refreshFileListByFavorTag();
	}
	
	/**
	 * Shared by the file, favorites and search views. In mode 1 the parent row goes back to
	 * folders; every other row is loaded into the service by playTrack and opens the player with
	 * the newplay origin.
	 */
	AdapterView.OnItemClickListener mFileItemClickListener = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(
				AdapterView<?> parent, 
				View view, 
				int position, 
				long id) {
			// Only mode 1 has a parent row; in modes 2 and 3, index 0 is a real track.
			if(mViewMode == 1 && 
					mFileList.get(position).getTagNo() == -1L) {
				if(mGridMode) { 
					if(mFileGridView.getVisibility() == View.VISIBLE) {
						mViewMode = 0;
					}
				} else {
					if(mFileListView.getVisibility() == View.VISIBLE) {
						mViewMode = 0;
					}
				}
				// These broadcasts restart both scans. When the folder map arrives, ScanHandler
				// calls showTab(mViewMode), and with mode 0 that shows the folder view. The switch
				// back is therefore asynchronous.
				sendBroadcast(new Intent().setAction(
						"com.zendera.tcaudioaa.intent.action.refresh.filelist") );
				sendBroadcast(new Intent().setAction(
								"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
			} else {
				if(!playTrack(position)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.cant_play_alert), 
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(
							getApplicationContext(), 
							AudioPlayerActivity.class);
					intent.putExtra(
							"com.zendera.tcaudioaa.intent.from.where", 
							"com.zendera.tcaudioaa.intent.from.AudioListActivity.newplay");
					startActivity(intent);
				}
			}
		}
	};
	/**
	 * Handles the per-row button of the list adapters built with this listener. It toggles the tag
	 * popup for that row and records its index in mSelectedPosition.
	 */
	View.OnClickListener mPopupOpenListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(v.getId()) {
					case R.id.listitemlayout_type1_rightside_img:
						// The adapter stores the row position as the tag under this view id, so
						// the popup acts on that row even when it was not clicked as an item.
						String seq = v
								.getTag(R.id.listitemlayout_type1_rightside_img)
								.toString();
						Logger.logInfo(TAG, "seq = " + seq);
						mSelectedPosition = Integer.valueOf(seq);
						Logger.logInfo(TAG, "mSelectedPosition = " + mSelectedPosition);
						if(mPopupLinear.getVisibility() == View.VISIBLE) {
							mPopupLinear.setVisibility(View.GONE);
							mPopupBackgroundLayer.setVisibility(View.GONE);
						} else {
							mAnimation = new AlphaAnimation(0f, 1f);
							mAnimation.setDuration(200);
							// In modes 0 and 3 the title text keeps whatever it showed last.
							if (mViewMode == 1) {
								mPopupTitleTxt.setText(
										mFileList.get(mSelectedPosition).getTitle());
							} else if (mViewMode == 2) {
								mPopupTitleTxt.setText(
										mFavorList.get(mSelectedPosition).getTitle());
							}
							mPopupBackgroundLayer.setVisibility(View.VISIBLE);
							mPopupLinear.setVisibility(View.VISIBLE);
							mPopupLinear.setAnimation(mAnimation);
						}
						break;
					}
				}
			};
	/**
	 * A long press opens the same tag popup for a file or favorite row. Returning false leaves the
	 * press unconsumed: the parent row in mode 1, a row tagged -1 in mode 2, and every row in
	 * modes 0 and 3.
	 */
	AdapterView.OnItemLongClickListener mItemLongClickListener = 
			new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(
						AdapterView<?> parent, 
						View view, 
						int position, 
						long id) {
					mSelectedPosition = position;
					Logger.logInfo(TAG, "mSelectedPosition = " + mSelectedPosition);
					switch (mViewMode) {
					case 1:
						if (mFileList.get(position).getTagNo() == -1L) {
							return false;
						}
						mAnimation = new AlphaAnimation(0f, 1f);
						mAnimation.setDuration(200);
						mPopupTitleTxt.setText(
								mFileList.get(mSelectedPosition).getTitle());
						mPopupBackgroundLayer.setVisibility(View.VISIBLE);
						mPopupLinear.setVisibility(View.VISIBLE);
						mPopupLinear.setAnimation(mAnimation);
						return true;
					case 2:
						if (mFavorList.get(position).getTagNo() == -1L) {
							return false;
						}
						mAnimation = new AlphaAnimation(0f, 1f);
						mAnimation.setDuration(200);
						mPopupTitleTxt.setText(
								mFavorList.get(mSelectedPosition).getTitle());
						mPopupBackgroundLayer.setVisibility(View.VISIBLE);
						mPopupLinear.setVisibility(View.VISIBLE);
						mPopupLinear.setAnimation(mAnimation);
						return true;
					}
					return false;
				}
	};
	
	/**
	 * Toggles playback through the service and shows a toast when play is refused. The broadcast
	 * afterwards makes mPlaybackReceiver redraw the play/pause icon. Any failure, including an
	 * unbound service, is only logged.
	 */
	View.OnClickListener mPlayPauseListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (audioService.isPlaying()) {
							audioService.pauseAndNotify();
						} else if (!audioService.playAndNotify()) {
							Toast.makeText(
									getApplicationContext(), 
									getString(R.string.cant_play_alert),
									Toast.LENGTH_LONG).show();
						}
						sendBroadcast(
								new Intent().setAction(
										"com.zendera.tcaudioaa.intent.action.refreshByAudioServiceInMain"));
					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}
				}
	};
	/**
	 * Opens the player screen from the now-playing bar or cover. The dontplay origin tells it not
	 * to start a new playlist.
	 */
	View.OnClickListener mOpenPlayerListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePopup();
					Intent intent = new Intent(
							getApplicationContext(), 
							AudioPlayerActivity.class);
					intent.putExtra(
							"com.zendera.tcaudioaa.intent.from.where", 
							"com.zendera.tcaudioaa.intent.from.AudioListActivity.dontplay");
					startActivity(intent);
				}
	};
	/**
	 * Empties the search field and restores the hint. Current results stay on screen.
	 */
	View.OnClickListener mClearSearchListener = 
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSearchAutoCompleteTxt
						.setText("");
					mSearchAutoCompleteTxt.setHint(R.string.search_word_hint);
				}
	};
	/**
	 * Runs the search, then hides the soft keyboard and the suggestion drop-down.
	 */
	View.OnClickListener mSearchStartListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchFiles();
					mInputMethodManager.hideSoftInputFromWindow(
							mSearchAutoCompleteTxt.getWindowToken(), 0);
					mSearchAutoCompleteTxt.dismissDropDown();
				}
	};
	/**
	 * Tab buttons in the order updateTabIcons returns them: all files, favorites, search.
	 */
	public final int[] IDS_OF_TAB_BTN = {
			R.id.main_tab_all_btn,
			R.id.main_tab_favor_btn,
			R.id.main_tab_search_btn
	};
	/**
	 * Switches tabs through showTab, then refreshes data for the new mode. On the all-files tab it
	 * notifies the media store and rescans; on the favorites tab it rereads the favorites
	 * database. The search tab keeps its last results.
	 */
	View.OnClickListener mTabClickListener = 
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.main_tab_all_btn:
				showTab(0);
				break;
			case R.id.main_tab_favor_btn:
				showTab(2);
				break;
			case R.id.main_tab_search_btn:
				showTab(3);
				break;
			}
			if (mViewMode == 0) {
				getApplicationContext().getContentResolver().notifyChange(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
				sendBroadcast(new Intent().setAction(
						"com.zendera.tcaudioaa.intent.action.refresh.filelist"));
			} else if (mViewMode == 2) {
				sendBroadcast(new Intent().setAction(
						"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
			}
		}
	};
	
	/**
	 * Handles the app's own refresh broadcasts and the system's storage broadcasts. Refresh
	 * actions start a scan whose results reach ScanHandler later, while storage-loss actions only
	 * show a toast.
	 */
	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(
				Context context, 
				Intent intent) {
			if(context != null && intent != null) {
				Logger.logInfo(TAG, "onReceive : " + intent.getAction());
				if("com.zendera.tcaudioaa.intent.action.refresh.filelist".equals(
						intent.getAction())) {
					Logger.logInfo(TAG, "refresh by user");
					Logger.logInfo(TAG, "refresh file list");
					// The call only fails for a null argument, with codes -1 to -3; otherwise the
					// scan runs on its own thread.
					int result = startMediaScan(mContext, mContentResolver, 
							new ScanHandler());	// 미디어스캔 시작
					if (result < 0) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.file_scan_fail_alert), 
								Toast.LENGTH_SHORT).show();
						Logger.logDebug(TAG, "Media scanning fail : " + result);
					}
				} else if("com.zendera.tcaudioaa.intent.action.refresh.favorlist".equals(
						intent.getAction())) {
					Logger.logInfo(TAG, "refresh favorite tag with file checking.");
					int stat = startFavorScan(mContext, new ScanHandler());
					if(stat < 0) {
						Logger.showToast(getApplicationContext(), 
								"Favorite DB scanning fail : " + stat, 
								Toast.LENGTH_SHORT);
						Logger.logDebug(TAG, "Favorite DB scanning fail : " + stat);
					}
					// The sort icon is updated here because every sort-order change is followed by
					// a favorlist broadcast.
					switch (mSortOrder) {
					case 0:
						mSortOrderImgBtn.setImageDrawable(
								getResources().getDrawable(
										R.drawable.ic_ascending_arrow_white_24dp));
						Logger.showToast(mContext, "SORT_ORDER_ASCENDING", Toast.LENGTH_SHORT);
						break;
					case 1:
						mSortOrderImgBtn.setImageDrawable(
								getResources().getDrawable(
										R.drawable.ic_descending_arrow_white_24dp));
						Logger.showToast(mContext, "SORT_ORDER_DESCENDING", Toast.LENGTH_SHORT);
						break;
					}
				} else if(Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
					Toast.makeText(mContext,
							getString(R.string.no_sdcard_alert), 
							Toast.LENGTH_LONG)
				 		.show();
				} else if(Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
					Toast.makeText(mContext,
							getString(R.string.no_sdcard_alert), 
							Toast.LENGTH_LONG)
				 		.show();
				} else if(Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) {
					Toast.makeText(mContext,
							getString(R.string.no_sdcard_alert), 
							Toast.LENGTH_LONG)
				 		.show();
				} else if(Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
					Toast.makeText(mContext,
							getString(R.string.no_sdcard_alert), 
							Toast.LENGTH_LONG)
				 		.show();
				}
				// 즐겨찾기 태그 초기화
				mFavorTagBtns[0].setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_radio_tag_off_red_24dp));
				mFavorTagBtns[1].setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_radio_tag_off_blue_24dp));
				mFavorTagBtns[2].setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_radio_tag_off_green_24dp));
				mFavorTagBtns[3].setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_radio_tag_off_orange_24dp));
				// Runs for every action this receiver gets, after all four tag icons were turned
				// off. Exactly one tag icon is lit afterwards, with tag 1 standing in for any
				// value outside 1 to 4.
				switch(mFavorTagNo) {
				case 1:
					mFavorTagBtns[0].setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_radio_tag_on_red_24dp));
					break;
				case 2:
					mFavorTagBtns[1].setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_radio_tag_on_blue_24dp));
					break;
				case 3:
					mFavorTagBtns[2].setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_radio_tag_on_green_24dp));
					break;
				case 4:
					mFavorTagBtns[3].setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_radio_tag_on_orange_24dp));
					break;
				default:
					mFavorTagBtns[0].setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_radio_tag_on_red_24dp));
					break;
				}
			}
		}
	};
	/**
	 * Reacts only to ACTION_MEDIA_SCANNER_SCAN_FILE by rescanning the media store. The started and
	 * finished actions in its filter reach it but do nothing.
	 */
	BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null && intent != null) {
				Logger.logInfo(TAG, "onReceive : " + intent.getAction());
				if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent
						.getAction())) {
					Logger.logInfo(TAG, "auto refresh");
					int result = startMediaScan(mContext, mContentResolver, 
							new ScanHandler());	// 미디어스캔 시작
					if (result < 0) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.file_scan_fail_alert), 
								Toast.LENGTH_SHORT).show();
						Logger.logDebug(TAG, "Media scanning fail : " + result);
					}
				}
			}
		}
	};
	/**
	 * Greys all three tab icons, then highlights the one for tabNo and returns that button's id.
	 * Tab 1, a folder's file list, belongs to the all-files tab, and any unknown number falls back
	 * to it.
	 */
	public int updateTabIcons(int tabNo) {
		mAllTabBtn.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_folder_grey_48dp));
		mFavorTabBtn.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_tag_grey_48dp));
		mSearchTabBtn.setImageDrawable(
				getResources().getDrawable(R.drawable.ic_search_scope_grey_48dp));
		int id;
		switch (tabNo) {
		case 0:
		case 1:
			id = IDS_OF_TAB_BTN[0];
			mAllTabBtn.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_folder_orange_48dp));
			break;
		case 2:
			id = IDS_OF_TAB_BTN[1];
			mFavorTabBtn.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_tag_orange_48dp));
			break;
		case 3:
			id = IDS_OF_TAB_BTN[2];
			mSearchTabBtn.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_search_scope_orange_48dp));
			break;
		default:
			id = IDS_OF_TAB_BTN[0];
			mAllTabBtn.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_folder_orange_48dp));
			break;
		}
		return id;
	}
	/**
	 * Starts a daemon MediaScanThread that reports to the handler. It returns 0 when started, or
	 * -1, -2, -3 for a null context, resolver or handler, so callers only test for a negative
	 * result.
	 */
	int startMediaScan(Context context, ContentResolver resolver, 
    		Handler handler) {
    	if(context == null) {
    		return -1;
    	}
    	if(resolver == null) {
    		return -2;
    	}
    	if(handler == null) {
    		return -3;
    	}
    	MediaScanThread scanThread = new MediaScanThread(
    			context, resolver, handler);
    	scanThread.setDaemon(true);
    	scanThread.start();
		return 0;
	}
    /**
     * Starts a daemon DbScanThread with the given handler. It returns 0, or -1 and -2 for a null
     * context or handler.
     */
    int startFavorScan(Context context, Handler handler) {
    	if(context == null) {
    		return -1;
    	}
    	if(handler == null) {
    		return -2;
    	}
    	DbScanThread dbScanThread = new DbScanThread(
    			context, 2, handler);
    	dbScanThread.setDaemon(true);
    	dbScanThread.start();
    	return 0;
    }
	/**
	 * Clears the in-memory tag and deletes the database row for the file. It returns 0, or -1
	 * after a toast when the database call throws.
	 */
	int removeFavorTag(AudioFileDetailsVo vo) {
		try {
			vo.setTagNo(0L);
			FavoriteDb db = new FavoriteDb(mContext);
			db.deleteByPath(vo);
			Logger.logInfo(TAG, getString(R.string.remove_done_from_favorites));
			return 0;
		} catch(Exception e) {
			Logger.logDebug(TAG, "remove tag Exception : " + e.toString());
			Toast.makeText(mContext, 
					getString(R.string.fail_to_remove_from_favorites), 
					Toast.LENGTH_SHORT).show();
		}
		return -1;
	}
	/**
	 * Sets the tag in memory first, then updates the existing row for this path or inserts a new
	 * one. An update count below 1 or a negative insert id returns -1. An exception shows a toast
	 * and still returns 0.
	 */
	int addFavorTag(AudioFileDetailsVo vo, long tag) {
		try {
			vo.setTagNo(tag);
			ArrayList<AudioFileDetailsVo> result = 
					new FavoriteDb(mContext).query("path", vo.getPath());
			if(result != null && result.size() > 0) {
				if(1 > new FavoriteDb(mContext).updateTagNo(vo)) {
					// 실패
					Logger.logDebug(TAG, "DB Update Failed.");
					return -1;
				}
			}else if(0L > new FavoriteDb(mContext).insert(vo)) {
				// 실패
				Logger.logDebug(TAG, "DB Insert Failed.");
				return -1;
			}
			Logger.logInfo(TAG, "add tag tried : " 
					+ getString(R.string.success_to_add_favor_list));
		} catch(Exception e) {
			Logger.logDebug(TAG, "add tag Exception : " + e.toString());
			Toast.makeText(mContext, 
					getString(R.string.fail_to_add_favor_list), 
					Toast.LENGTH_SHORT).show();
		}
		return 0;
	}
	/**
	 * Picks one of the four tag filters, switches to favorites mode and asks for a favorites
	 * rescan. ScanHandler message 2 then fills mFavorList from the matching bucket and shows the
	 * tab.
	 */
	View.OnClickListener mFavorTagListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(v.getId()) {
					case R.id.main_favor_tag_1:
						mFavorTagNo = 1;
						break;
					case R.id.main_favor_tag_2:
						mFavorTagNo = 2;
						break;
					case R.id.main_favor_tag_3:
						mFavorTagNo = 3;
						break;
					case R.id.main_favor_tag_4:
						mFavorTagNo = 4;
						break;
					default:
						mFavorTagNo = 1;
						break;
					}
					mViewMode = 2;
					sendBroadcast(new Intent().setAction(
							"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
				}
			};
	View.OnClickListener mSortOrderSelectListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Logger.logInfo(TAG, "mSortOrderSelectListener()");
						// The pre-increment cycles the order: from 1, ++ gives 2, and 2 % 2 = 0.
						// The reduced value is stored in preferences, and the favorites rescan
						// re-sorts the list.
						setSortOrder(++mSortOrder);
						PreferenceStore
							.getInstance(mContext)
							.putInt("key_sort_order_mode", mSortOrder);
						sendBroadcast(new Intent().setAction(
								"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
					} catch(Exception e) {
						e.printStackTrace();
						Logger.logDebug(TAG, "Sort ordering Exception : " + e.toString());
					}
				}
			};
	/**
	 * Applies a popup button to the row at mSelectedPosition in mFileList (mode 1) or mFavorList
	 * (mode 2). Other modes change nothing but still close the popup.
	 */
	View.OnClickListener mPopupTagListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewMode == 1) {
						switch(v.getId()) {
						case R.id.main_popup_favor_tag_1:
							addFavorTag(mFileList.get(mSelectedPosition), 1L);
							break;
						case R.id.main_popup_favor_tag_2:
							addFavorTag(mFileList.get(mSelectedPosition), 2L);
							break;
						case R.id.main_popup_favor_tag_3:
							addFavorTag(mFileList.get(mSelectedPosition), 3L);
							break;
						case R.id.main_popup_favor_tag_4:
							addFavorTag(mFileList.get(mSelectedPosition), 4L);
							break;
						case R.id.main_popup_favor_tag_5:
							removeFavorTag(mFileList.get(mSelectedPosition));
							break;
						}
					} else if (mViewMode == 2) {
						switch(v.getId()) {
						case R.id.main_popup_favor_tag_1:
							addFavorTag(mFavorList.get(mSelectedPosition), 1L);
							break;
						case R.id.main_popup_favor_tag_2:
							addFavorTag(mFavorList.get(mSelectedPosition), 2L);
							break;
						case R.id.main_popup_favor_tag_3:
							addFavorTag(mFavorList.get(mSelectedPosition), 3L);
							break;
						case R.id.main_popup_favor_tag_4:
							addFavorTag(mFavorList.get(mSelectedPosition), 4L);
							break;
						case R.id.main_popup_favor_tag_5:
							removeFavorTag(mFavorList.get(mSelectedPosition));
							break;
						}
					}
					// The rescan re-reads the database, so the buckets and the tag marks on file
					// rows pick up the change.
					hidePopup();
					sendBroadcast(new Intent().setAction(
							"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
				}
			};
	/**
	 * Rebuilds mSearchResults from mAllFiles and shows the matching search view. It runs on the
	 * calling thread, and any exception is logged with the progress bar hidden again in finally.
	 */
	void searchFiles() {
		mProgressBar.setVisibility(View.VISIBLE);
		try {
			mSearchResults.clear();

			Logger.logDebug(TAG, "mSearchAutoCompleteTxt.getText() : " + mSearchAutoCompleteTxt.getText());

			// A query needs at least two characters; anything shorter leaves the results empty.
			// Matching is case-sensitive and tests path, then artist, then album (a missing tag
			// matches nothing), so a file is added at most once.
			if(mSearchAutoCompleteTxt.getText() != null &&
					mSearchAutoCompleteTxt.getText().length() > 1 && 
					mAllFiles != null && mAllFiles.size() > 0) {
				for(AudioFileDetailsVo item : mAllFiles) {
					Logger.logInfo(TAG, item.getPath());
					if(item.getPath().contains(mSearchAutoCompleteTxt.getText())) {
						mSearchResults.add(item);
						Logger.logInfo(TAG, "Searched File : " + item.getPath());
					} else if(item.getArtist() != null && item.getArtist().contains(mSearchAutoCompleteTxt.getText())) {
						mSearchResults.add(item);
						Logger.logInfo(TAG, "Searched Artist : " + item.getArtist());
					} else if(item.getAlbum() != null && item.getAlbum().contains(mSearchAutoCompleteTxt.getText())) {
						mSearchResults.add(item);
						Logger.logInfo(TAG, "Searched Album : " + item.getAlbum());
					}
				}
			}
			Logger.logInfo(TAG, "Searched Files : " + mSearchResults.size());
			// With no hits, the search views are hidden, but showOnlyView below makes one visible
			// again.
			updateEmptyView(3);
			if (mGridMode) {
				mSearchGridAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.search_result_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
			} else {
				mSearchListAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.search_result_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
			}
		} catch(Exception e) {
			Logger.logDebug(TAG, e.toString());
		} finally {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	/**
	 * Hides every id in ids, then shows id and, for favorites or search views, its container
	 * layout, which the loop has just hidden too. An id of 0 or less leaves everything hidden.
	 */
	void showOnlyView(int id, int[] ids) {
		for(int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setVisibility(View.GONE);
		}
		if(id > 0) {
			// id에 해당하는 view만 보여주세요.
			findViewById(id).setVisibility(View.VISIBLE);
			if(id == R.id.main_favor_gridview ||
					id == R.id.main_favor_listview) {
				findViewById(R.id.main_favor_ll).setVisibility(View.VISIBLE);
			} else if(id == R.id.search_result_gridview ||
					id == R.id.search_result_listview) {
				findViewById(R.id.main_search_ll).setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Closes the popup and redraws the current mode in the requested variant. Adapters are
	 * notified first, because the list and grid views of a mode share one backing list.
	 */
	public void setGridMode(boolean isGridMode) {
		hidePopup();
		mGridMode = isGridMode;
		if(mGridMode) {
			switch(mViewMode) {
			case 0:
				mFolderGridAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.main_folder_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case 1:
				mFileGridAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.main_file_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case 2:
				mFavorGridAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.main_favor_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case 3:
				mSearchGridAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.search_result_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			}
		} else {
			switch(mViewMode) {
			case 0:
				mFolderListAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.main_folder_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case 1:
				mFileListAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.main_file_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case 2:
				mFavorListAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.main_favor_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case 3:
				mSearchListAdapter.notifyDataSetChanged();
				showOnlyView(
						R.id.search_result_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			}
		}
	}
	public void hidePopup() {
		mPopupLinear.setVisibility(View.GONE);
		mPopupBackgroundLayer.setVisibility(View.GONE);
	}
	/**
	 * Makes tabNumber the current mode and shows that tab's view. The view comes from the button
	 * id returned by updateTabIcons, so tab 1 also shows the folder view. It then updates the
	 * empty text and the keyboard.
	 */
	public void showTab(int tabNumber) {
		hidePopup();
		for(int i = 0; i < IDS_OF_TAB_BTN.length; i++) {
			findViewById(IDS_OF_TAB_BTN[i])
				.setBackgroundColor(getResources().getColor(R.color.back_transparent));
		}
		
		mViewMode = tabNumber;
		int id = updateTabIcons(mViewMode);
		if(mGridMode) {
			switch(id) {
			case R.id.main_tab_all_btn:
				showOnlyView(
						R.id.main_folder_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case R.id.main_tab_favor_btn:
				showOnlyView(
						R.id.main_favor_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case R.id.main_tab_search_btn:
				showOnlyView(
						R.id.search_result_gridview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			}
		} else {
			switch(id) {
			case R.id.main_tab_all_btn:
				showOnlyView(
						R.id.main_folder_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case R.id.main_tab_favor_btn:
				showOnlyView(
						R.id.main_favor_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			case R.id.main_tab_search_btn:
				showOnlyView(
						R.id.search_result_listview, 
						IDS_OF_TAB_CONTENT_VIEWS);
				break;
			}
		}
		updateEmptyView(mViewMode);
		updateSearchKeyboard(mViewMode);
	}
	/**
	 * Shows the no-data text when the list of the given tab is empty. For search, it hides both
	 * result views instead, and other tab numbers leave the text hidden.
	 */
	public void updateEmptyView(int tabNo) {
		mEmptyText.setVisibility(View.GONE);
		switch(tabNo) {
		case 0:
			if(mFolderNames.size() <= 0) {
				mEmptyText.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			if(mFileList.size() <= 0) {
				mEmptyText.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if(mFavorList.size() <= 0) {
				mEmptyText.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if(mSearchResults.size() <= 0) {
				mSearchListView.setVisibility(View.GONE);
				mSearchGridView.setVisibility(View.GONE);
			}
			break;
		default:
			mEmptyText.setVisibility(View.GONE);
			break;
		}
	}
	/**
	 * Marks file rows with their favorite tag. Every row after the parent row is reset to 0, then
	 * takes the tag of the first favorite with an equal path. Both file adapters are notified even
	 * when tagging throws.
	 */
	void refreshFileListByFavorTag() {
		Logger.logInfo(TAG, "refreshFileListByFavorTag()");
		try {
			for (int i = 1; i < mFileList.size(); i++) {
				mFileList.get(i).setTagNo(0L);
			}
			if(mFileList.size() > 1) {
				if (mFavorListAll.size() > 0) {
					// Compares each file with each favorite, so the cost is file count times
					// favorite count.
					for (int i = 1; i < mFileList.size(); i++) {
						for (int j = 0; j < mFavorListAll.size(); j++) {
							if (mFileList.get(i).getPath().compareTo(
									mFavorListAll.get(j).getPath()) == 0) {
								mFileList.get(i).setTagNo(
										mFavorListAll.get(j).getTagNo());
								break;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			Logger.logDebug(TAG, "tag info setting Exception : " + e.toString());
		}
		mFileListAdapter.notifyDataSetChanged();
		mFileGridAdapter.notifyDataSetChanged();
		
	}
    /**
     * Replaces mFavorList with a copy of the bucket for the given tag. A number outside 1 to 4
     * leaves it empty.
     */
    void refreshFavorListByTag(int favorTagNo) {
		Logger.logInfo(TAG, "refreshFavorListByTagNo " + favorTagNo);
    	mFavorList.clear();
    	switch(favorTagNo) {
    	case 1:
    		mFavorList.addAll(mFavorListTag1);
    		break;
    	case 2:
    		mFavorList.addAll(mFavorListTag2);
    		break;
    	case 3:
    		mFavorList.addAll(mFavorListTag3);
    		break;
    	case 4:
    		mFavorList.addAll(mFavorListTag4);
    		break;
    	}
    	mFavorGridAdapter.notifyDataSetChanged();
    	mFavorListAdapter.notifyDataSetChanged();
    }
	/**
	 * Hides the keyboard for every tab except search. For search it focuses the field and asks for
	 * the keyboard 100 ms later on a java.util.Timer thread, after the focus request.
	 */
	public void updateSearchKeyboard(int tabNo) {
		switch (tabNo) {
		case 0:
		case 1:
		case 2:
			mInputMethodManager.hideSoftInputFromWindow(
					mSearchAutoCompleteTxt.getWindowToken(), 0);
			break;
		case 3:
			mSearchAutoCompleteTxt.requestFocus();
			TimerTask showKeyboardTask = new TimerTask() {
				@Override
				public void run() {
					// The field is refetched inside the task before showSoftInput.
					mInputMethodManager = (InputMethodManager)
							getSystemService(INPUT_METHOD_SERVICE);
					mInputMethodManager
							.showSoftInput(mSearchAutoCompleteTxt, 0);
				}
			};
			new Timer().schedule(showKeyboardTask, 100);
			break;
		default:
			mInputMethodManager.hideSoftInputFromWindow(
					mSearchAutoCompleteTxt.getWindowToken(), 0);
			break;
		}
	}
    /**
     * Keeps mSortOrder within the two orders; for example, 3 % 2 gives 1, descending.
     */
    public void setSortOrder(int i) {
    	mSortOrder = i % SORT_ORDER_STRINGS.length;
    }
    // 다른 곳에서 전달받은 파일 경로가 있으면 해당 폴더를 열어준다.
    void openSavedFile() {
    		
		// Runs from onResume, when the service connects and after each scan result. It does
		// nothing until an incoming intent has set mFromWhere and mFileFolderMap has loaded.
		if (mFromWhere != null) {
			// A file saved elsewhere: the app shows where it went and opens its folder, scrolled
			// to the file, without playing it.
			if (mFromWhere.equalsIgnoreCase("com.zendera.tcaudioaa.intent.from.FileSaveService")) {
				if (mSavedFilePath != null && mSavedFilePath.length() > 0) {
					// Only %20 is decoded; any other escape stays in the path and would not match
					// a scanned path.
					mSavedFilePath = mSavedFilePath.replaceAll("%20", " ");
					Toast.makeText(getApplicationContext(), "Saved in " 
							+ TimeFormatter.getParentFolderName(mSavedFilePath), 
							Toast.LENGTH_SHORT).show();
		    		if (mFileFolderMap != null && 
		    				mFileFolderMap.size() > 0) {
		    			// The request is consumed once the map has loaded, even if the folder is
		    			// not in it.
		    			mFromWhere = null;
		    			String folderpath = TimeFormatter.getParentPath(
		    					mSavedFilePath);
						List<AudioFileDetailsVo> list = 
								mFileFolderMap.get(folderpath);
						if (list != null && list.size() > 0) {
			    			Collections.sort(list, mTitleComparator);
							setFileList(list);
							Logger.logInfo(TAG, 
									"fileList.size() : " + list.size());
							if (mGridMode) {
								showOnlyView(
										R.id.main_file_gridview, 
										IDS_OF_TAB_CONTENT_VIEWS);
							} else {
								showOnlyView(
										R.id.main_file_listview, 
										IDS_OF_TAB_CONTENT_VIEWS);
							}	
							// select file
							int playIndex = 0;
							try {
								// If no path matches, the loop ends at list.size(), and the scroll
								// goes one past the last file.
								for (playIndex = 0; 
										playIndex < list.size(); playIndex++) {
									Logger.logDebug(TAG, "File Path : " + 
											list.get(playIndex).getPath());
									if(list.get(playIndex).getPath().equals(
											mSavedFilePath)) {
										break;
									}
								}
								Logger.logInfo(TAG, "playIndex : " + playIndex);
								// Row 0 of both views is the parent-folder entry.
								mFileListView.smoothScrollToPosition(playIndex + 1);
								mFileGridView.smoothScrollToPosition(playIndex + 1);
							} catch(Exception e) {
								e.printStackTrace();
								Logger.logDebug(TAG, "playIndex : " + e.toString());
							}
							// Mode 1 is set after the view switch so later clicks and the popup
							// use mFileList.
							mViewMode = 1;
							updateTabIcons(mViewMode);
						}
		    		}
				}
			} else if (mFromWhere.equalsIgnoreCase("com.zendera.tcaudioaa.intent.from.other.app")) {
				// Stays pending until the service is connected; onServiceConnected calls this again.
				if (mSavedFilePath != null && mSavedFilePath.length() > 0 && isServiceBound()) {
					Logger.logInfo(TAG, "From other app call -> " 
							+ mSavedFilePath);
		    		if (mFileFolderMap != null && 
		    				mFileFolderMap.size() > 0) {
		    			String folderpath = TimeFormatter.getParentPath(
		    					mSavedFilePath);
						List<AudioFileDetailsVo> list = 
								mFileFolderMap.get(folderpath);
						if (list != null && list.size() > 0) {
			    			// The request stays pending when the folder is missing, so a later
			    			// scan result can retry it.
			    			mFromWhere = null;
			    			Collections.sort(list, mTitleComparator);
							setFileList(list);
							Logger.logInfo(TAG, "fileList.size() : " + list.size());
							if (mGridMode) {
								showOnlyView(
										R.id.main_file_gridview, 
										IDS_OF_TAB_CONTENT_VIEWS);
							} else {
								showOnlyView(
										R.id.main_file_listview, 
										IDS_OF_TAB_CONTENT_VIEWS);
							}	
							// select file
							int playIndex = 0;
							try {
								for (playIndex = 0; 
										playIndex < list.size(); playIndex++) {
									Logger.logDebug(TAG, "File Path : " + 
											list.get(playIndex).getPath());
									if(list.get(playIndex).getPath().equals(
											mSavedFilePath)) {
										// open this song
										break;
									}
								}
								// Shifts past the parent row that setFileList puts first. For
								// example, a match at index 2 gives 3, and playTrack in mode 1
								// drops row 0 and decrements back to 2. With no match the value
								// becomes size + 1.
								playIndex++;
								Logger.logInfo(TAG, "playIndex : " + playIndex);
								// playTrack reads mViewMode, so mode 1 must be set before it is
								// called.
								mViewMode = 1;
								// Past list.size() the path was not found in its folder.
								if(playIndex > list.size() || !playTrack(playIndex)) {
									Toast.makeText(getApplicationContext(), 
											getString(R.string.cant_play_alert), 
											Toast.LENGTH_LONG).show();
								} else {
									Intent intent = new Intent(
											getApplicationContext(), 
											AudioPlayerActivity.class);
									intent.putExtra(
											"com.zendera.tcaudioaa.intent.from.where", 
											"com.zendera.tcaudioaa.intent.from.AudioListActivity.newplay");
									startActivity(intent);
								}
							} catch(Exception e) {
								e.printStackTrace();
								Logger.logDebug(TAG, "playIndex : " + e.toString());
							}
							updateTabIcons(mViewMode);
						}else {
							Logger.logDebug(TAG, "fileList is empty");
						}
					} else {
						Logger.logDebug(TAG, "mFileFolderMap is empty");
					}
				}
			}
		}
    }
    /**
     * Builds the playlist for the current mode and hands it to the service. Returns false for mode
     * 0 or any other mode, when a search hit is not found in its folder, when isServiceBound()
     * is false, or on any exception.
     */
    boolean playTrack(int position) {
		try {
			ArrayList<AudioFileDetailsVo> adapterList;
			switch (mViewMode) {
			// Copies mFileList without the parent row and lowers position by one, because the
			// caller's position counts that row.
			case 1:
				adapterList = new ArrayList<AudioFileDetailsVo>();
				adapterList.addAll(mFileList);
				adapterList.remove(0);
				position--;
				break;
			case 2:
				adapterList = new ArrayList<AudioFileDetailsVo>();
				adapterList.addAll(mFavorList);
				break;
			// Search hits do not form a playlist. The hit's whole folder, sorted by title, is
			// queued instead, and the first file with an equal title is chosen. A folder missing
			// from the map throws here and ends as false.
			case 3:
				String folderPath = mSearchResults.get(position).getFolderPath();
				List<AudioFileDetailsVo> temp = 
						mFileFolderMap.get(folderPath);
				Collections.sort(temp, mTitleComparator);
				adapterList = new ArrayList<AudioFileDetailsVo>();
				adapterList.addAll(temp);
				AudioFileDetailsVo selectedAudioFileDetails = 
						mSearchResults.get(position);
				for (position = 0; position < adapterList.size(); position++) {
					if (adapterList.get(position).getTitle()
							.equals(selectedAudioFileDetails.getTitle())) {
						break;
					}
				}
				if (position >= adapterList.size()) {
					// 위치 찾기에 실패하는 경우
					return false;
				}
				break;
			default:
				return false;
			}
			if(!isServiceBound()) {
				return false;
			}
			// Replaces the service playlist and its start index. The service is told the index
			// only; starting playback is left to the player screen.
			audioService.clearPlaylist();
			audioService.addAudioFileList(adapterList);	// playlist settings
			audioService.setPlayIndex(position);	// playlist position settings
			return true;
		} catch (IllegalArgumentException e) {
			Logger.logDebug(TAG, e.toString());
		} catch (IllegalStateException e) {
			Logger.logDebug(TAG, e.toString());
		} catch (Exception e) {
			Logger.logDebug(TAG, e.toString());
		}
		return false;
	}
	
	/**
	 * Reads any pending open request from the intent, wires every view to its listener and shared
	 * backing list, starts the first media scan, and registers the three receivers. Service
	 * binding happens later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mContext = this;
		
		mIntent = getIntent();
		if (mIntent != null) {
			mFromWhere = mIntent
					.getStringExtra("com.zendera.tcaudioaa.intent.from.where");
			mSavedFilePath = mIntent
					.getStringExtra("com.zendera.tcaudioaa.intent.key.saved.filepath.string");

			if (mIntent.getAction() != null &&
					mIntent.getAction().equals(Intent.ACTION_VIEW)) {
				if (mIntent.getData() != null) {
					Uri mediaUri = mIntent.getData();
					getApplicationContext().getContentResolver().notifyChange(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
					mFromWhere = "com.zendera.tcaudioaa.intent.from.other.app";
					try {
						mSavedFilePath = URLDecoder
								.decode(mediaUri.toString()
										.replaceFirst("file://", ""),
										"UTF-8");
						Toast.makeText(mContext, "" + mSavedFilePath, Toast.LENGTH_LONG).show();
					} catch (UnsupportedEncodingException e) {
						Logger.logDebug(TAG, e.toString());
						e.printStackTrace();
						Toast.makeText(mContext, "Decoding Error", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		Logger.logInfo(TAG, "From : " + mFromWhere);
		Logger.logInfo(TAG, "From : onCreate() -> " + mSavedFilePath);
		
		// Without mounted external storage there is nothing to list, so the app-wide kill
		// broadcast is sent.
		if(!StorageUtil.isExternalStorageMounted()) {
			// SD카드가 장착되어 있지 않은 경우이다.
			// 경고를 띄워주고 자삭을 때려야한다.
			Toast.makeText(mContext, 
					getString(R.string.no_sdcard_alert), 
					Toast.LENGTH_LONG).show();
			sendBroadcast(new Intent().setAction(
					"com.zendera.tcaudioaa.intent.action.appAllKill"));
			shutdown();
		}
		
		mInputMethodManager = (InputMethodManager) 
				this.getSystemService(INPUT_METHOD_SERVICE);
		
		mLogoImg = (ImageView) findViewById(R.id.main_logo_img);
		mLogoImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFacebookPage();
			}
		});
		mPopupLinear = (LinearLayout) findViewById(R.id.main_popup_favor_tag_list_linear);
		mPopupFileCancelBtn = (Button) findViewById(R.id.main_popup_favor_tag_cancel_btn);
		mPopupBackgroundLayer = (LinearLayout) findViewById(R.id.main_popup_background_layer);

		mPopupTitleTxt = (TextView) findViewById(R.id.main_popup_title_txt);
		mPopupFavorTagBtns[0] = (ImageButton) findViewById(R.id.main_popup_favor_tag_1);
		mPopupFavorTagBtns[1] = (ImageButton) findViewById(R.id.main_popup_favor_tag_2);
		mPopupFavorTagBtns[2] = (ImageButton) findViewById(R.id.main_popup_favor_tag_3);
		mPopupFavorTagBtns[3] = (ImageButton) findViewById(R.id.main_popup_favor_tag_4);
		mPopupFavorTagBtns[4] = (ImageButton) findViewById(R.id.main_popup_favor_tag_5);
		mPopupFileShareImgBtn = (ImageButton) findViewById(R.id.main_popup_file_share_imgbtn);
		mPopupFileDeleteImgBtn = (ImageButton) findViewById(R.id.main_popup_file_delete_imgbtn);
		
		mPlayingInfoLayer = (LinearLayout) findViewById(R.id.main_playing_info_ll);
		mPlayingInfoLayer.setOnClickListener(mOpenPlayerListener);
		mCoverImgBtn = (ImageButton) findViewById(R.id.main_thumb_img_btn);
		mCoverImgBtn.setOnClickListener(mOpenPlayerListener);
		mPlayPauseImgBtn = (ImageButton) findViewById(R.id.main_play_pause_img_btn);
		mPlayPauseImgBtn.setOnClickListener(mPlayPauseListener);
		mTitleTxt = (TextView) findViewById(R.id.main_title_txt);
		mTitleTxt.setSelected(true);
		mFolderPathTxt = (TextView) findViewById(R.id.main_folderpath_txt);
		
		mAllTabBtn = (ImageButton) findViewById(R.id.main_tab_all_btn);
		mFavorTabBtn = (ImageButton) findViewById(R.id.main_tab_favor_btn);
		mSearchTabBtn = (ImageButton) findViewById(R.id.main_tab_search_btn);
		
		mProgressBar = (ProgressBar) findViewById(R.id.main_loading_progressbar);
		
		mEmptyText = (TextView) findViewById(R.id.main_nodata_txt);
		
		// Both folder adapters get the same list object, which ScanHandler refills in place.
		mFolderNames = new LinkedList<String>();
		mFolderListView = (ListView) findViewById(R.id.main_folder_listview);	
		mFolderListAdapter = new FolderListAdapter(
				this, mFolderNames);
		mFolderListView.setAdapter(mFolderListAdapter);
		mFolderListView.setOnItemClickListener(mFolderClickListener);
		
		mFolderGridView = (GridView) findViewById(R.id.main_folder_gridview);
		mFolderGridAdapter = new FolderGridAdapter(
				this, mFolderNames);
		mFolderGridView.setAdapter(mFolderGridAdapter);
		mFolderGridView.setOnItemClickListener(mFolderClickListener);
		
		mFileListView = (ListView) findViewById(R.id.main_file_listview);
		// The file list and grid share mFileList, and only the list adapter gets the per-row popup
		// button listener.
		mFileList = new ArrayList<AudioFileDetailsVo>();
		mFileListAdapter = new AudioFileListAdapter(
				this, mFileList, mPopupOpenListener);
		mFileListView.setAdapter(mFileListAdapter);
		mFileListView.setOnItemClickListener(mFileItemClickListener);
		mFileListView.setOnItemLongClickListener(mItemLongClickListener);

		mFileGridView = (GridView) findViewById(R.id.main_file_gridview);
		mFileGridAdapter = new AudioFileGridAdapter(
				this, mFileList);
		mFileGridView.setAdapter(mFileGridAdapter);
		mFileGridView.setOnItemClickListener(mFileItemClickListener);
		mFileGridView.setOnItemLongClickListener(mItemLongClickListener);
		
		mFavorListView = (ListView) findViewById(R.id.main_favor_listview);
		mFavorListAll = new ArrayList<AudioFileDetailsVo>();
		mFavorList = new ArrayList<AudioFileDetailsVo>();
		mFavorListTag1 = new ArrayList<AudioFileDetailsVo>();
		mFavorListTag2 = new ArrayList<AudioFileDetailsVo>();
		mFavorListTag3 = new ArrayList<AudioFileDetailsVo>();
		mFavorListTag4 = new ArrayList<AudioFileDetailsVo>();
		mFavorListAdapter = new AudioFileListAdapter(
				this, mFavorList, mPopupOpenListener);
		mFavorListView.setAdapter(mFavorListAdapter);
		mFavorListView.setOnItemClickListener(mFileItemClickListener);
		mFavorListView.setOnItemLongClickListener(mItemLongClickListener);
		
		mFavorGridView = (GridView) findViewById(R.id.main_favor_gridview);
		mFavorGridAdapter = new AudioFileGridAdapter(
				this, mFavorList);
		mFavorGridView.setAdapter(mFavorGridAdapter);
		mFavorGridView.setOnItemClickListener(mFileItemClickListener);
		mFavorGridView.setOnItemLongClickListener(mItemLongClickListener);
		mFavorTagBtns[0] = (ImageButton) findViewById(R.id.main_favor_tag_1);
		mFavorTagBtns[1] = (ImageButton) findViewById(R.id.main_favor_tag_2);
		mFavorTagBtns[2] = (ImageButton) findViewById(R.id.main_favor_tag_3);
		mFavorTagBtns[3] = (ImageButton) findViewById(R.id.main_favor_tag_4);
		mSortOrderImgBtn = (ImageButton) findViewById(R.id.main_sort_order_imgbtn);
		
		mSearchAutoCompleteTxt = (AutoCompleteTextView) 
				findViewById(R.id.auto_complete_txtview);
		mSearchDeleteImgBtn = (ImageButton) findViewById(R.id.search_del_btn);
		mSearchImgBtn = (ImageButton) findViewById(R.id.search_start_btn);
		mSearchListView = (ListView) findViewById(R.id.search_result_listview);
		mSearchGridView = (GridView) findViewById(R.id.search_result_gridview);
		
		// The bounds 4 and 5 match the sizes of mFavorTagBtns and mPopupFavorTagBtns.
		for(int i = 0; i < 4; i++) {
			mFavorTagBtns[i].setOnClickListener(mFavorTagListener);
		}
		mSortOrderImgBtn.setOnClickListener(mSortOrderSelectListener);
		for(int i = 0; i < 5; i++) {
			mPopupFavorTagBtns[i].setOnClickListener(mPopupTagListener);
		}
		// Shares the popup's file through a chooser as an ACTION_SEND audio stream built from its
		// file URI. Outside modes 1 and 2 nothing is shared and the case is only logged.
		mPopupFileShareImgBtn.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							AudioFileDetailsVo selectedFile = null;
							if (mViewMode == 1) {
								selectedFile = mFileList.get(mSelectedPosition);
							} else if (mViewMode == 2) {
								selectedFile = mFavorList.get(mSelectedPosition);
							} else {
								selectedFile = null;
							}
							if (selectedFile == null) {
								Logger.logDebug(TAG, "mPopupFileShareImgBtn onClick() -> No Matched mStatus List Type");
							} else {
								Uri uri = Uri.fromFile(new File(selectedFile.getPath()));
								Intent share = new Intent();
							    share.setAction(Intent.ACTION_SEND);
							    share.setType("audio/*");
							    share.putExtra(Intent.EXTRA_STREAM, uri);
							    startActivity(Intent.createChooser(share, 
							    		getString(R.string.share_txt_name)));
							}
						} catch(Exception e) {
							Logger.logDebug(TAG, "mPopupFileShareImgBtn onClick() -> " + e.toString());
						}
					}
				});
		// Deletes the popup's file after a confirmation dialog, then removes its media-store row
		// and its row in the current list.
		mPopupFileDeleteImgBtn.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AudioFileDetailsVo selectedFile = null;
		                if (mViewMode == 1) {
		                    selectedFile = mFileList.get(mSelectedPosition);
		                } else if (mViewMode == 2) {
		                    selectedFile = mFavorList.get(mSelectedPosition);
		                } else {
		                    selectedFile = null;
		                }
						if (selectedFile == null) {
							Logger.logDebug(TAG, "mPopupFileDeleteImgBtn onClick() -> No Matched mStatus List Type");
						} else {
							final File file = new File(selectedFile.getPath());
							String message = getString(R.string.file_delete_notice);
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							final AudioFileDetailsVo fileToDelete = selectedFile;
							builder.setPositiveButton(getString(R.string.delete_ok_button), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												// The content URI is chosen from the path's storage
												// volume. A null URI aborts before the file is
												// touched.
												Uri uri = MediaStore.Audio.Media.getContentUriForPath(
																fileToDelete.getPath());

												// Hide the popup menu
												hidePopup();
												if (uri == null) {
													showErrorDialog(getResources().getText(R.string.delete_failed));
												} else { 
							                        // A missing file and a failed delete both report
							                        // failure and stop before the media store changes.
							                        if (!file.exists() || !file.delete()) {
							                            showErrorDialog(getResources().getText(R.string.delete_failed));
							                            // The media row and the list row stay with the file.
							                            return;
							                        }
							                        // Removes the media-store row whose _data column
							                        // equals the file's absolute path.
							                        getContentResolver().delete(
							                                uri,
							                                "_data=?",
							                                new String[] { file.getAbsolutePath() });
													getApplicationContext().getContentResolver().notifyChange(
															MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
							                        // Only the visible list loses the row;
							                        // mFileFolderMap and the favorites database keep
							                        // their entries until the next scan.
							                        if (mViewMode == 1) {
							                        	mFileList.remove(mSelectedPosition);
							                        	mFileListAdapter.notifyDataSetChanged();
							                        	mFileGridAdapter.notifyDataSetChanged();

							                        	// The scroll target is the row above the removed
							                        	// one, which in mode 1 can be the parent row at 0.
							                        	mFileListView.smoothScrollToPosition(mSelectedPosition - 1);
							                        	mFileGridView.smoothScrollToPosition(mSelectedPosition - 1);
							                        } else if (mViewMode == 2) {
							                        	mFavorList.remove(mSelectedPosition);
							                        	mFavorListAdapter.notifyDataSetChanged();
							                        	mFavorGridAdapter.notifyDataSetChanged();
							                        }
												}
											} catch(Exception e) {
												Logger.logDebug(TAG, "mPopupFileDeleteImgBtn : " + e.toString());
											}
										}
									});
							builder.setNegativeButton(getString(R.string.delete_cancel_button), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// just cancel this action
										}
									});
							AlertDialog alert = builder.create();
							alert.setIcon(R.drawable.ic_launcher);
							alert.setTitle(selectedFile.getTitle());
							alert.setMessage(message);
							alert.setCancelable(true);
							alert.show();
						}
					}
				});
		mPopupFileCancelBtn.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hidePopup();
					}
				});
		// The background layer works as a scrim: any touch on it closes the popup and is consumed,
		// so views beneath get nothing.
		mPopupBackgroundLayer.setOnTouchListener(
				new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						hidePopup();
						return true;
					}
				});
		mSearchAutoCompleteTxt
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Logger.logInfo(
								TAG,
								"selected item : "
										+ mSearchAutoCompleteTxt.getText()
												.toString());
					}
				});
		mSearchAutoCompleteTxt
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		// Enter on key-down runs the search; a whitespace-only query just hides the keyboard.
		// Returning true consumes only the down event, and key-up and other keys pass on.
		mSearchAutoCompleteTxt
				.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN && 
								keyCode == KeyEvent.KEYCODE_ENTER) {
							if (mSearchAutoCompleteTxt.getText()
									.toString().replaceAll("\\s", "")
									.equals("")) {
								mInputMethodManager.hideSoftInputFromWindow(
										mSearchAutoCompleteTxt
												.getWindowToken(), 0);
							} else {
								Logger.logInfo(
										TAG,
										"search by : "
												+ mSearchAutoCompleteTxt
														.getText().toString());
								searchFiles();
								mInputMethodManager.hideSoftInputFromWindow(
										mSearchAutoCompleteTxt.getWindowToken(),
										0);
								mSearchAutoCompleteTxt.dismissDropDown();
							}
							return true;
						}
						return false;
					}
				});
		mSearchAutoCompleteTxt
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Logger.logInfo(
								TAG,
								"onItemSelected() : "
										+ mSearchAutoCompleteTxt.getText()
												.toString());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Logger.logInfo(
								TAG,
								"onNothingSelected() : "
										+ mSearchAutoCompleteTxt.getText()
												.toString());
					}
				});
		mSearchDeleteImgBtn.setOnClickListener(mClearSearchListener);
		mSearchImgBtn.setOnClickListener(mSearchStartListener);
		// The search list adapter is built without the popup listener, matching the long-click
		// listener, which returns false in mode 3.
		mSearchResults = new ArrayList<AudioFileDetailsVo>();
		mSearchListAdapter = new AudioFileListAdapter(
				this, mSearchResults);
		mSearchListView.setAdapter(mSearchListAdapter);
		mSearchListView.setOnItemClickListener(mFileItemClickListener);
		mSearchListView.setOnItemLongClickListener(mItemLongClickListener);
		
		mSearchGridAdapter = new AudioFileGridAdapter(
				this, mSearchResults);
		mSearchGridView.setAdapter(mSearchGridAdapter);
		mSearchGridView.setOnItemClickListener(mFileItemClickListener);
		mSearchGridView.setOnItemLongClickListener(mItemLongClickListener);
		
		mAllTabBtn.setOnClickListener(mTabClickListener);
		mFavorTabBtn.setOnClickListener(mTabClickListener);
		mSearchTabBtn.setOnClickListener(mTabClickListener);
		optionMenuButton = (ImageButton) findViewById(R.id.main_option_menu_btn);
		optionMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopup();
				openOptionsMenu();
			}
		});
		
		// The spinner stays visible until ScanHandler gets message 1 or 4.
		mProgressBar.setVisibility(View.VISIBLE);
		
		mContentResolver = getContentResolver();

		int result = startMediaScan(this, mContentResolver, new ScanHandler());
		if (result < 0) {
			Logger.showToast(getApplicationContext(), "Media scanning fail : "
					+ result, Toast.LENGTH_SHORT);
			Logger.logDebug(TAG, "Media scanning fail : " + result);
		}
		
		// 새 미디어가 추가되었는지 변경사항을 미디어 스캔
		IntentFilter scanFilter = new IntentFilter();
		// The file data scheme is required because these scanner actions carry a file URI, and a
		// filter with a scheme matches only intents with data.
		scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanFilter.addDataScheme("file");
		registerReceiver(mediaScanReceiver, scanFilter);
		
		// 사용자의 요청에 의한 수동 업데이트
		IntentFilter userFilter = new IntentFilter();
		// This first registration has no data scheme, so it matches only data-less intents such as
		// the app's own refresh broadcasts.
		userFilter.addAction("com.zendera.tcaudioaa.intent.action.refresh.filelist");
		userFilter.addAction("com.zendera.tcaudioaa.intent.action.refresh.favorlist");
		userFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		userFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		userFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		userFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		userFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		userFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		userFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		userFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
		registerReceiver(mRefreshReceiver, userFilter);
		// The system's media broadcasts carry the volume's file URI.
		userFilter = new IntentFilter(userFilter);
		userFilter.addDataScheme("file");
		registerReceiver(mRefreshReceiver, userFilter);

		// Service notifications of every kind go to mPlaybackReceiver, which redraws the
		// now-playing bar.
		IntentFilter musicFilter = new IntentFilter();
		musicFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService");
		musicFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioServiceInMain");
		musicFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.trackend");
		musicFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed");
		registerReceiver(mPlaybackReceiver, musicFilter);
		
		mViewToggleCheckBox = (CheckBox) findViewById(R.id.main_view_toggle_chkbox);
		mViewToggleCheckBox.setOnCheckedChangeListener(mGridToggleListener);
		// The screen starts on folders. The now-playing bar stays hidden until mPlaybackReceiver
		// finds a non-empty playlist.
		mViewMode = 0;

		mAllTabBtn.setBackgroundColor(
				getResources().getColor(R.color.back_transparent));
		mFavorTabBtn.setBackgroundColor(
				getResources().getColor(R.color.back_transparent));
		mSearchTabBtn.setBackgroundColor(
				getResources().getColor(R.color.back_transparent));
		mPlayingInfoLayer.setVisibility(View.GONE);
		adView = (AdView) findViewById(R.id.main_adView);
	}
	
	/**
	 * Unbinds the service and unregisters each receiver. Each receiver field is nulled so a
	 * repeated call skips it.
	 */
	@Override
	protected void onDestroy() {
		Logger.logInfo(TAG, "onDestroy()");

		Logger.logInfo(TAG, "unbindService()");
		unbindService(serviceConnection);
		serviceBound = false;

		Logger.logInfo(TAG, "unregisterReceiver()");
		if (mediaScanReceiver != null) {
			unregisterReceiver(mediaScanReceiver);
			mediaScanReceiver = null;
		}
		
		if (mRefreshReceiver != null) {
			unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}

		if (mPlaybackReceiver != null) {
			unregisterReceiver(mPlaybackReceiver);
			mPlaybackReceiver = null;
		}
		
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Back on its first press closes the popup if open. Otherwise, from a file view it returns to
	 * folders through the refresh broadcasts, whose scan result shows mode 0. From any other view
	 * it asks to quit. All other keys and repeats go to the default handling.
	 */
	@Override
	public boolean onKeyDown(
			int keyCode, 
			KeyEvent event) {
		boolean Result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mPopupBackgroundLayer.getVisibility() == View.VISIBLE ||
					mPopupLinear.getVisibility() == View.VISIBLE) {
				hidePopup();
			} else if (mGridMode) {
				if (mFileGridView.getVisibility() == View.VISIBLE) {
					mViewMode = 0;
					sendBroadcast(new Intent().setAction(
							"com.zendera.tcaudioaa.intent.action.refresh.filelist"));
					sendBroadcast(new Intent().setAction(
							"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
				} else {
					showQuitDialog();
				}
			} else {
				if (mFileListView.getVisibility() == View.VISIBLE) {
					mViewMode = 0;
					sendBroadcast(new Intent().setAction(
							"com.zendera.tcaudioaa.intent.action.refresh.filelist"));
					sendBroadcast(new Intent().setAction(
							"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
				} else {
					showQuitDialog();
				}
			}
		} else {
			Result = super.onKeyDown(keyCode, event);
		}
		return Result;
	}
	/**
	 * Parses a new intent exactly as onCreate does but starts no scan. onResume, which follows,
	 * calls openSavedFile to act on it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logInfo(TAG, "onNewIntent()");
		super.onNewIntent(intent);
		
		mIntent = intent;
		if (mIntent != null) {
			mFromWhere = mIntent
					.getStringExtra("com.zendera.tcaudioaa.intent.from.where");
			mSavedFilePath = mIntent
					.getStringExtra("com.zendera.tcaudioaa.intent.key.saved.filepath.string");

			if (mIntent.getAction() != null &&
					mIntent.getAction().equals(Intent.ACTION_VIEW)) {
				if (mIntent.getData() != null) {
					Uri mediaUri = mIntent.getData();
					getApplicationContext().getContentResolver().notifyChange(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
					mFromWhere = "com.zendera.tcaudioaa.intent.from.other.app";
					try {
						mSavedFilePath = URLDecoder
								.decode(mediaUri.toString()
										.replaceFirst("file://", ""),
										"UTF-8");
						Toast.makeText(mContext, "" + mSavedFilePath, Toast.LENGTH_LONG).show();
					} catch (UnsupportedEncodingException e) {
						Logger.logDebug(TAG, e.toString());
						e.printStackTrace();
						Toast.makeText(mContext, "Decoding Error", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		Logger.logInfo(TAG, "From : " + mFromWhere);
		Logger.logInfo(TAG, "From : onNewIntent() -> " + mSavedFilePath);
	}
	@Override
	protected void onPause() {
		Logger.logInfo(TAG, "onPause()");
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	/**
	 * Requests a banner ad, starts the audio service and binds to it only when startService
	 * returned a component. It also reloads the sort order, asks for favorites and now-playing
	 * refreshes, retries a pending open, and restores the grid mode.
	 */
	@Override
	protected void onResume() {
		Logger.logInfo(TAG, "onResume()");
		super.onResume();
		if (adView != null) {
			// 배너 광고 요청
			AdRequest adRequest = new AdRequest.Builder()
										.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
										.build();
		    bannerListener = new BannerVisibilityListener(adView);
			adView.setAdListener(bannerListener);
			adView.loadAd(adRequest);
		}
		if (mContentResolver != null) {
			mContentResolver.notifyChange(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		}

		Intent intent = new Intent(
				getApplicationContext(), 
				AudioService.class);
		intent.setAction("com.zendera.tcaudioaa.service.action.audioservice");
		ComponentName serviceComponentName = startService(intent);
		if (serviceComponentName != null) {
			// 서비스가 성공적으로 시작이 된 경우이다.
			// 그럼 여기서 바인드를 해보자.
			Logger.logInfo(TAG, "bindService()");
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// 저장된 정렬방식을 불러온다.
		setSortOrder(PreferenceStore.
				getInstance(mContext).
				getInt("key_sort_order_mode"));
		// The favorites rescan and the now-playing refresh both run before the service may be
		// bound; the playback receiver then does nothing until onServiceConnected repeats its
		// broadcast.
		sendBroadcast(new Intent().setAction(
				"com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
		sendBroadcast(new Intent()
				.setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioServiceInMain"));
		
		openSavedFile();
		
		// main layout 
		setGridMode(PreferenceStore.getInstance(mContext).getBoolean("key_is_gridmode"));
		// CompoundButton calls its listener only when the checked state changes, and the listener
		// saves the preference again.
		mViewToggleCheckBox.setChecked(mGridMode);
	}
	
	/**
	 * Only clears the background of all tab buttons; the given view is not used.
	 */
	public void setTabSelected(View v) {
		for(int i = 0; i < IDS_OF_TAB_BTN.length; i++) {
			findViewById(IDS_OF_TAB_BTN[i])
				.setBackgroundColor(getResources().getColor(R.color.back_transparent));
		}
	}
	
	/**
	 * Applies the checkbox state as grid mode and saves it under key_is_gridmode for onResume.
	 */
	CompoundButton.OnCheckedChangeListener mGridToggleListener = 
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(
				CompoundButton buttonView, 
				boolean isChecked) {
			setGridMode(isChecked);
			PreferenceStore
				.getInstance(mContext)
				.putBoolean("key_is_gridmode", isChecked);
		}
	};
	
	/**
	 * Runs on the thread that created it and applies scan results by msg.what: 1 a folder map, 2
	 * favorites, 4 all files. After 1 and 2 it redraws the current tab and retries a pending open;
	 * 4 and mode-1 favorites return early.
	 */
	public class ScanHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int i;
			Logger.logInfo(TAG, "Handler Message : " + msg.toString());
			switch (msg.what) {
			case 1:
				mProgressBar.setVisibility(View.GONE);
				mFileFolderMap = null;
				// The map is copied into a new HashMap, but its lists are the same objects as in
				// the message.
				mFileFolderMap = new HashMap<String, LinkedList<AudioFileDetailsVo>>(
						(HashMap<String, LinkedList<AudioFileDetailsVo>>) msg.obj);
				mFolderNames.clear();
				if (mFileFolderMap != null && mFileFolderMap.size() > 0) {
					List<String> list = new LinkedList<String>(
							mFileFolderMap.keySet());
					Collections.sort(list, mPathComparator);
					Logger.logInfo(TAG, "폴더갯수 : " + list.size());
					if (list != null && list.size() > 0) {
						mFolderNames.addAll(list);
					}
				}
				mFolderListAdapter.notifyDataSetChanged();
				mFolderGridAdapter.notifyDataSetChanged();
				break;
			// Sorts favorites by title, reversed for order 1. A favorite whose file no longer
			// exists gets tag 0, and tag 0 or any tag outside 1 to 4 deletes its database row
			// below.
			case 2:
				List<AudioFileDetailsVo> list = (List<AudioFileDetailsVo>) msg.obj;
				Collections.sort(list, mTitleComparator);
				switch (mSortOrder) {
				case 1:
					Collections.reverse(list);
					break;
				}
				mFavorListAll.clear();
				mFavorListAll.addAll(list);
				Logger.logInfo(TAG, "mFavorListAll.size() : " 
						+ mFavorListAll.size());
				for(i = 0; i < mFavorListAll.size(); i++) {
					if(!ImageLoader.fileExists(mFavorListAll.get(i).getPath())) {
						mFavorListAll.get(i).setTagNo(0L);
					}
				}
				mFavorListTag1.clear();
				mFavorListTag2.clear();
				mFavorListTag3.clear();
				mFavorListTag4.clear();
				for(i = 0; i < mFavorListAll.size(); i++) {
					switch((int) mFavorListAll.get(i).getTagNo()) {
					case 1:
						mFavorListTag1.add(mFavorListAll.get(i));
						break;
					case 2:
						mFavorListTag2.add(mFavorListAll.get(i));
						break;
					case 3:
						mFavorListTag3.add(mFavorListAll.get(i));
						break;
					case 4:
						mFavorListTag4.add(mFavorListAll.get(i));
						break;
					default:
						Logger.logInfo(TAG, "getTag 0 or other");
						try {
							FavoriteDb db = new FavoriteDb(mContext);
							db.deleteByPath(mFavorListAll.get(i));
							Logger.logInfo(TAG, getString(R.string.remove_done_from_favorites));
						} catch(Exception e) {
							Logger.logDebug(TAG, "remove tag Exception : " + e.toString());
						}
						break;
					}
				}
				Logger.logInfo(TAG, "mFavorListTag1.size() : " 
						+ mFavorListTag1.size());
				Logger.logInfo(TAG, "mFavorListTag2.size() : " 
						+ mFavorListTag2.size());
				Logger.logInfo(TAG, "mFavorListTag3.size() : " 
						+ mFavorListTag3.size());
				Logger.logInfo(TAG, "mFavorListTag4.size() : " 
						+ mFavorListTag4.size());
				
				// In mode 1 only the tag marks of the file rows are refreshed, and the return
				// keeps the folder view from replacing the open folder.
				if(mViewMode == 1) {
					refreshFileListByFavorTag();
					return;
				} else if(mViewMode == 2) {
					refreshFavorListByTag(mFavorTagNo);
				} else if(mViewMode == 0) {
				}
				break;
			// Builds the search suggestions from the trimmed titles, artists and albums of all
			// files. The HashSet drops duplicates and gives no fixed order. Empty artists and
			// albums are skipped, and one bad entry is logged without stopping the loop.
			case 4:
				mProgressBar.setVisibility(View.GONE);
				mAllFiles = (ArrayList<AudioFileDetailsVo>) msg.obj;
				if (mAllFiles != null && mAllFiles.size() > 0) {
					Logger.logInfo(TAG, "All Files : " + mAllFiles.size());
					Set<String> set = new HashSet<String>();
					for (AudioFileDetailsVo temp : mAllFiles) {
						try {
							set.add(new String(temp.getTitle().getBytes("utf-8")).trim());
							if (temp.getArtist() != null && temp.getArtist().length() > 0) {
								set.add(new String(temp.getArtist().getBytes("utf-8")).trim());
							}
							if (temp.getAlbum() != null && temp.getAlbum().length() > 0) {
								set.add(new String(temp.getAlbum().getBytes("utf-8")).trim());
							}
						} catch (UnsupportedEncodingException e) {
							Logger.logDebug(TAG, e.toString());
						} catch (Exception e) {
							Logger.logDebug(TAG, e.toString());
						}
					}
					ArrayAdapter<String> adapterText = new ArrayAdapter<String>(
							mContext, 
							android.R.layout.simple_dropdown_item_1line, 
							set.toArray(new String[set.size()]));
					mSearchAutoCompleteTxt.setAdapter(adapterText);
				}
				return;
			default:
				super.handleMessage(msg);
				break;
			}
			// showTab rebuilds the current view from the lists just refreshed.
			showTab(mViewMode);
			openSavedFile();
		}
	}
	
	/**
	 * Keeps the audio service interface and the bound flag. On connect it retries a pending
	 * other-app open, which needs the service, and refreshes the now-playing bar.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.logInfo(TAG, "onServiceConnected() with " + 
					className.getShortClassName());
			
			audioService = IAudioService.Stub.asInterface(service);
			
			serviceBound = true;
			openSavedFile();
			sendBroadcast(new Intent()
					.setAction(
							"com.zendera.tcaudioaa.intent.action.refreshByAudioServiceInMain"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logInfo(TAG, "onServiceDisconnected() with " + 
					name.getShortClassName());
			// After a disconnect, isServiceBound-guarded code such as playTrack and
			// mPlaybackReceiver stops calling the service.
			audioService = null;
			serviceBound = false;
		}
	
	};

	/**
	 * Sends one message carrying a MyString bundle, only while serviceBound is true; a
	 * RemoteException is printed.
	 */
	public void sendMessage(View view) {
		
		if (serviceBound) {
			// Send data as a message
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("MyString", "Message Received");
			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	// receiver update
	BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the now-playing bar from the service playlist. A null or empty playlist
			// hides the bar.
			if (context != null && intent != null && isServiceBound()) {
				try {
					// The current track is read at the service's current index in the fetched
					// list.
					playlist = (ArrayList<AudioFileDetailsVo>) audioService.getPlaylist();
					if(playlist != null && playlist.size() > 0) {
						mCurrentTrack =  playlist.get(audioService.getCurrentIndex());
						String albumArtPath = null;
						// Album art is looked up in the media store by album id only when the
						// track has no stored path. The result is cached on the track, so the next
						// redraw skips the query.
						if(mCurrentTrack.getAlbumArtPath() != null && 
								mCurrentTrack.getAlbumArtPath().length() > 0) {
							// If the track has album-art path string in its AudioFileDetailsVo object, 
							// Use it to load an image of album-art
							albumArtPath = mCurrentTrack.getAlbumArtPath();
						}else {
							// If the track has not album-art path string in its AudioFileDetailsVo object, 
							// Query media-store to find an image of album-art using AlbumId.
							albumArtPath = AlbumArtLoader.queryAlbumArtPath(mCurrentTrack.getAlbumId(),
									(Activity)mContext);
							mCurrentTrack.setAlbumArtPath(albumArtPath);
						}
						// Load bitmap resource by representative path string.
						ImageLoader.loadBitmap(albumArtPath, 
								mCoverImgBtn, context);
						
						mTitleTxt.setText(mCurrentTrack.getTitle());
						String folderName = TimeFormatter.getParentFolderName(
								mCurrentTrack.getPath());
						mFolderPathTxt.setText(folderName);
						if(audioService.isPlaying()) {
							mPlayPauseImgBtn.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_pause_black_24dp));
						} else {
							mPlayPauseImgBtn.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_play_black_24dp));
						}
						mPlayingInfoLayer.setVisibility(View.VISIBLE);
						// A launch from the audio service opens the player once, without starting
						// playback, and the marker is cleared so later redraws do not reopen it.
						if (mFromWhere != null && mFromWhere.equalsIgnoreCase(
								"com.zendera.tcaudioaa.intent.from.AudioService")) {
							// AudioService 에서 호출된 경우
							// AudioPlayerActivity 를 재생없이 시작한다.
							mFromWhere = null;
							Intent intentPlayer = new Intent(
									getApplicationContext(), 
									AudioPlayerActivity.class);
							intentPlayer.putExtra(
									"com.zendera.tcaudioaa.intent.from.where", 
									"com.zendera.tcaudioaa.intent.from.AudioListActivity.dontplay");
							startActivity(intentPlayer);
						}
						// Both folder adapters get the current track's path, so the folder holding
						// it can be marked.
						mFolderListAdapter.setCurrentPath(mCurrentTrack.getPath());
						mFolderListAdapter.notifyDataSetChanged();
						mFolderGridAdapter.setCurrentPath(mCurrentTrack.getPath());
						mFolderGridAdapter.notifyDataSetChanged();
					} else {
						mPlayingInfoLayer.setVisibility(View.GONE);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					Logger.logDebug(TAG, e.toString());
				} 
			}
		}
	};
	

}
