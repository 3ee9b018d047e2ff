/*
 * Shows a preference screen loaded from an XML resource, keeps the summaries of three preferences
 * in step with their stored values, and registers itself as click listener for two preferences.
 * One shared change listener formats each summary by preference kind: the raw text for text
 * fields, the displayed entry for list fields and the ringtone title for ringtone fields. Clicks
 * are matched by key, but no branch acts yet, and returning false leaves the default click
 * handling in place.
 */
package com.zendera.tcaudioaa.test;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.zendera.tcaudioaa.R;

public class SettingTestActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private static final String TAG = SettingTestActivity.class.getSimpleName();

	/**
	 * 환경 설정 프레퍼런스 요약을 바인딩한다.
	 */
	private Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
		
		// 환경 설정 필드 값이 변경 될때 호출되며
		// 변경 된 필드가 스트링이냐 리스트냐에 따라서 처리를 다르게 한다.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null here; bindSummary passes the stored string or an empty
			// default.
			String stringValue = value.toString();

			if (preference instanceof EditTextPreference) {
				preference.setSummary(stringValue);

			} else if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;

				// findIndexOfValue gives -1 when the value matches no entry value, and the summary
				// is cleared to null; a value equal to the third entry value gives index 2 and
				// shows the third entry's label.
				int index = listPreference.findIndexOfValue(stringValue);

				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				// An empty value shows an empty summary without any ringtone lookup.
				if (TextUtils.isEmpty(stringValue)) {
					preference.setSummary("");
				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue));

					// getRingtone returns null when the URI cannot be resolved, and the summary is
					// then cleared.
					if (ringtone == null) {
						preference.setSummary(null);
					} else {
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}
			}

			// Returning true lets the new value be stored; this listener only updates summaries
			// and never rejects a change.
			return true;
		}
		
	};
	
	/**
	 * 환경설정의 값이 변경될때 그 요약을 바인딩 한다.
	 * @param preference
	 */
	private void bindSummary(Preference preference) {
		// 프레퍼런스의 요약을 반영하기 위해 해당 리스너를 바인딩한다.
		preference.setOnPreferenceChangeListener(summaryChangeListener);

		// 현재 저장된 값을 바로 요약에 반영한다.
		summaryChangeListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(), ""));
	}

	/**
	 * 선언된 preference xml 선언값을 preference ref 키값 참조해서 적용시킨다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_setting_test);
		
		// findPreference returns null for a key absent from the resource, and the listener calls
		// just below would then throw.
		Preference settingItem = findPreference("");
		Preference settingcontact = findPreference("keycontact");
		settingItem.setOnPreferenceClickListener(this);
		settingcontact.setOnPreferenceClickListener(this);
		
		// 요약정보 보여주는 항목들 처리.
		bindSummary(findPreference("userName"));
		bindSummary(findPreference("userNameOpen"));
		bindSummary(findPreference("autoUpdate_ringtone"));
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		String keyname= preference.getKey();
		if (keyname.equals("")) {
			
		} else if (keyname.equals("keycontact")) {

		}		
		return false;
	}
}
