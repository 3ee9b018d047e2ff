/*
 * Runs on a worker thread to load records from a database picked by the code it was given, then
 * posts the list back through the Handler with that same code as Message.what. With code 2 it
 * reads all favorites; any other code sends the list as created.
 */
package com.zendera.tcaudioaa.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DbScanThread extends Thread {
	private static final String TAG = DbScanThread.class.getSimpleName();
	
	private Context context;
	/**
	 * Starts as an empty list, so an unmatched code still sends a non-null, empty list.
	 */
	private List dbRecords = new ArrayList();
	private Handler handler;
	private int messageWhat;
	
	public DbScanThread(Context context, int messageWhat, Handler handler) {
		this.context = context;
		this.messageWhat = messageWhat;
		this.handler = handler;
	}
	
	/**
	 * The Handler delivers the message on its own Looper's thread, so the receiver gets the list
	 * there and not on this worker thread.
	 */
	void sendResult() {
		Message msg = new Message();
		msg.what = messageWhat;
		msg.obj = dbRecords;
        handler.sendMessage(msg);
	}
	
	@Override
	public void run() {
		switch (messageWhat) {
			case 2:
				FavoriteDb favorites = new FavoriteDb(context);
				dbRecords = favorites.getAll();
				break;
		}
		
		Logger.logInfo(TAG, "DB Scan complete.");
		Logger.logInfo(TAG, "DB Record count : " + dbRecords.size());
		sendResult();
	}
}
