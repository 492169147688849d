/*
 * Shows a light grey screen for a downloaded PDF. Once the handler's download finishes and
 * initializeContent runs, it hides the downloading indicator and shows a launch button. Tapping
 * the button opens the file in an external PDF viewer through a FileProvider content URI. The file
 * is found by the same TEMP_FILENAME in the download directory that PDFHandler writes to, so the
 * button only has something to open after that download has completed. If no installed app can
 * view PDFs, a toast is shown and the host activity is closed.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.thechurchapp.R;

import java.io.File;

public class PDFFragment extends HandlerFragment
{
	public static final String MIME_TYPE_PDF = "application/pdf";

	private static final String TAG = "PDFActivity";

	@SuppressLint("ValidFragment")
	public PDFFragment(PDFHandler handler) {
		super(handler);
	}

	public PDFFragment() {
	}

	private View.OnClickListener createPdfButtonListener(){
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				File downloadDirectory = FileUtil.getDownloadDirectory();

				// The name must match the file PDFHandler.loadData downloads into, or the viewer
				// receives a URI for a missing file.
				File pdfFile = new File(downloadDirectory, PDFHandler.TEMP_FILENAME);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The read grant lets the receiving viewer open the content URI, since the file is
				// exposed only through the provider and not by path.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				String shareFileProvider = "com.lanmetra.thechurchapp.examplecongregation";
				// The authority is the string plus ".provider", giving
				// "com.lanmetra.thechurchapp.examplecongregation.provider". It has to match a
				// provider declared for the app, or getUriForFile throws.
				Uri uri = FileProvider.getUriForFile(getActivity(), String.format("%s.provider", shareFileProvider), pdfFile);
				intent.setDataAndType(uri, MIME_TYPE_PDF);
				try{
					startActivity(intent);
				}
				catch(ActivityNotFoundException ex){
					AppUtil.showToast(getActivity(), getString(R.string.error_cannot_handle_pdf));
					Log.e(TAG, ex.toString(), ex);
					// Closing the activity leaves the user back where they came from instead of on
					// a button that cannot work.
					getActivity().finish();
				}
			}
		};
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pdf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The fixed background is opaque, so nothing behind the fragment shows through while the
		// download runs.
		v.setBackgroundColor(Color.parseColor("#ffD9D9D9"));

		return v;
	}

	@Override
	public void initializeContent() {
		// Without a handler there is no title or button to set up, so the view keeps its initial
		// downloading state.
		if(handler != null) {
			setTitle(handler.getFeedUri().toString());

			// The handler calls this from its download-complete message, which can arrive before
			// the view exists; in that case nothing changes.
			if(getView() != null) {
				getView().findViewById(R.id.pdf_downloading).setVisibility(View.GONE);

				Button pdfButton = (Button)getView().findViewById(R.id.pdf_launch);
				pdfButton.setVisibility(View.VISIBLE);
				pdfButton.setOnClickListener(createPdfButtonListener());

				this.showContent();
			}
		}
	}
}
