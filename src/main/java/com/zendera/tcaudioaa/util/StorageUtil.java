/*
 * Tells whether external storage is mounted by comparing the environment's storage state with
 * MEDIA_MOUNTED; any other state, including read-only, gives false.
 */
package com.zendera.tcaudioaa.util;

import android.os.Environment;

@SuppressWarnings("unused")
public class StorageUtil {

	private final static String TAG = StorageUtil.class.getSimpleName();

    /**
     * 외부 저장공간이 마운트 되어있는지 체크
     * @return : true = mounted
     */
	public static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

}
