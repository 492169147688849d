/*
 * Downloads a PDF on a worker thread into the fixed TEMP_FILENAME and reports the outcome through
 * messageHandler on the main thread. The callbacks then update the single PDFFragment held in
 * fragment. They use that field directly, so getFragment must have created the fragment before a
 * download message arrives. resetFragment drops the fragment so the next getFragment builds a new
 * one.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FileUtil;
import com.lanmetra.thechurchapp.R;

public class PDFHandler extends NavigationHandler
{
	public static final String JSON_VALUE = "pdf";
	/**
	 * Every download overwrites this one file name, which PDFFragment uses to locate the file.
	 */
	public static final String TEMP_FILENAME = "download.pdf";

	private static final String TAG = "PDFHandler";
	protected PDFFragment fragment = null;
	protected Handler messageHandler;

	public PDFHandler(){
		super();
		type = HandlerType.PDF;
		Log.i(TAG, "Creating PDF handler");
		// Binding to the main looper makes the fragment calls below run on the UI thread even
		// though the messages are sent from the download thread.
		messageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;

				if (what == R.id.FILE_DOWNLOAD_COMPLETE) {
					Log.i(TAG, "Got download complete message");
					fragment.initializeContent();
				} else if (what == R.id.FILE_DOWNLOAD_FAILED) {
					fragment.showError();
				} else {
					// Any other message code falls back to the default Handler behaviour.
					super.handleMessage(msg);
				}
			}
		};
		Log.i(TAG, "Message handler created");
	}

	@Override
	public HandlerFragment getFragment() {
		if(fragment == null) {
			fragment = new PDFFragment(this);
		}		
		return fragment;
	}

	@Override
	public boolean loadData(final String url) {
		// A null URL starts no thread and reports failure to the caller.
		if(url == null) {
			return false;
		} 
		else {
			Log.i(TAG, "Loading data from "+url);

			Thread thread = new Thread(new Runnable(){
				@Override
				public void run(){
					Log.i(TAG, "Beginning download");
					// The blocking download runs off the main thread, and its boolean result
					// decides which message is posted.
					if(FileUtil.downloadFile(url, TEMP_FILENAME, null)){
						Log.i(TAG, "Download complete");
						messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_COMPLETE);
					}
					else {
						Log.i(TAG, "Download failed");
						messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_FAILED);
					}
				}
			});

			thread.start();
			// Returns true as soon as the thread starts, not when the download ends; the outcome
			// arrives later as a message.
			return true;
		}
	}

	@Override
	public void resetFragment() {
		fragment = null;		
	}

}
