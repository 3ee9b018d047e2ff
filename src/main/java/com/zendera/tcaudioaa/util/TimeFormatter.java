/*
 * Turns millisecond durations into clock-style strings and splits slash-separated paths into file
 * name, parent folder and parent path. The path helpers return an empty string instead of
 * throwing.
 */
package com.zendera.tcaudioaa.util;

@SuppressWarnings("unused")
public class TimeFormatter {
	
	private final static String TAG = TimeFormatter.class.getSimpleName();

    public static String formatHms(long duration) {

        Long seconds = duration / 1000;
        Long minutes = seconds / 60;
        Long hours = minutes / 60;

        seconds %= 60;
        minutes %= 60;

        if (hours > 99)
            hours = 99L;

        // E.g. 3,725,000 ms gives 01:02:05; hours above 99 show as 99.
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static boolean isOverHour(long duration) {
        if (duration < 1000)
            return false;

        Long minutes = duration / 1000;
        minutes /= 60;
        // True from 60 whole minutes on: 3,600,000 ms gives true, 3,599,999 ms gives false.
        return minutes > 59;
    }

    public static String formatDuration(long duration, boolean isForce) {

        String durString;

        if (duration < 1000)
            return String.format("%02d:%02d", 0, 0);

        Long seconds = duration / 1000;
        Long minutes = seconds / 60;

        seconds %= 60;

        // E.g. 4,000,000 ms is 66 min 40 s; forced, it becomes 01:06:40, otherwise minutes are
        // capped and it shows 59:40.
        if (minutes > 59) {

            if (isForce)
                return formatHms(duration);
            else
                minutes = 59L;
        }

        durString = String.format("%02d:%02d", minutes, seconds);
        return durString;
    }
	
	public static String getFileName(String path) {
		String fileName = "";
		try {
			String[] values = path.split("/");
			// split drops trailing empty parts, so "a/b/" gives "b"; a path with no slash is
			// returned whole, and null gives the empty string.
			fileName = values[values.length - 1];
		} catch (Exception e) {
		}
		return fileName;
	}
	
	public static String getParentFolderName(String path) {
		String folderName = "";
		try {
			String[] values = path.split("/");
			// A path with fewer than two parts fails the index and returns the empty string.
			folderName = values[values.length - 2];
		} catch (Exception e) {
		}
		return folderName;
	}
	
	public static String getParentPath(String path) {
		String parentPath = "";
		try {
			if(path != null) {
				if(path.length() > 0) {
					 if(path.contains("/")) {
						 // Everything before the last slash; "/music" gives the empty string.
						 parentPath = path.substring(0, path.lastIndexOf('/'));
					}
				}
			}
		} catch (Exception e) {
		}
		return parentPath;
	}
}
