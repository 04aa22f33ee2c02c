/*
 * Shows a QR code for the URL in the "url" extra, with the URL as text below it. The bitmap is
 * encoded off the UI thread by EncodeTaskLoader, which is started through the support
 * LoaderManager with id 0 and the URL in its args. The callbacks destroy the loader once it
 * delivers, then show the image or an error toast. A share button opens a dialog of share targets
 * built from the "shareUrlText" extra.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.adapter.ShareAppListAdapter;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

public class ShowQrcodeActivity extends FragmentActivity {

	private static final String URL = "url";
	private static final String SHARE_URL_TEXT = "shareUrlText";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_show_qrcode);

		String url = getIntent().getStringExtra(URL);
		final String shareUrlText = getIntent().getStringExtra(SHARE_URL_TEXT);

		TextView qrcodeUrl = (TextView)findViewById(R.id.qrcodeUrl);
		qrcodeUrl.setText("URL: " + url);

		Button closeBtn = (Button)findViewById(R.id.close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button shareByEmailBtn = (Button)findViewById(R.id.shareByEmail);
		shareByEmailBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShareAppList(shareUrlText);
			}
		});

		Bundle args = new Bundle();
		args.putString(URL, url);
		// The callbacks field is assigned during construction, so it already exists when onCreate
		// reaches this call.
		getSupportLoaderManager().initLoader(0, args, callbacks);
	}


	private LoaderManager.LoaderCallbacks<Bitmap> callbacks = new LoaderManager.LoaderCallbacks<Bitmap>() {

		@Override
		public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
			EncodeTaskLoader loader = new EncodeTaskLoader(getApplicationContext(), args.getString(URL));
			// forceLoad starts the background work; without it the loader would only begin if it
			// started loading on its own.
			loader.forceLoad();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
			// Destroying the loader after its first result means it is not kept, so a later
			// initLoader with id 0 creates a new one and encodes again.
			getSupportLoaderManager().destroyLoader(0);
			// A null result means the encoder returned nothing or threw an exception, which
			// loadInBackground turns into null.
			if (data == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
			} else {
				ImageView qrcodeView = (ImageView)findViewById(R.id.qrcodeView);
				qrcodeView.setImageBitmap(data);
			}
		}

		@Override public void onLoaderReset(Loader<Bitmap> loader) { }
	};

	/**
	 * Declared static so the loader holds no reference to the activity; it gets only the
	 * application context.
	 */
	public static class EncodeTaskLoader extends AsyncTaskLoader<Bitmap> {
		private String mUrl;

		public EncodeTaskLoader(Context context, String aUrl) {
			super(context);
			mUrl = aUrl;
		}

		@Override
		public Bitmap loadInBackground() {
			try {
				final float scale = getContext().getResources().getDisplayMetrics().density;
				// The QR side is 200 density-independent pixels converted to pixels, for example
				// 400 on a screen with density 2.0.
				final int actualW = (int)(200F * scale);
				return BitmapUtil.createQrCode(mUrl, actualW);
			} catch (Exception e) {
				return null;
			}
		}

	}

	/**
	 * The adapter supplies both the list of targets and the click listener that acts on a chosen
	 * one.
	 */
	protected void showShareAppList(String shareUrlText) {
		ShareAppListAdapter adapter = new ShareAppListAdapter(this, shareUrlText);

		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.share_contents);
		dialog.setAdapter(adapter, adapter.getItemClickListener());
		dialog.show();
	}
}
