/*
 * ListPreference whose dialog can be suppressed through setHideDialog, and which records whether
 * each closed dialog was confirmed in SeePreferenceHelper as the image-quality-change flag.
 */
package jp.ralnovio.abook.abv.ui.home.view;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;

public class CustomListPreference extends ListPreference{

	private boolean isHideDialog;
	private Context mContext;
	
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CustomListPreference(Context context) {
		super(context);
		mContext = context;
	}

	public void setHideDialog(boolean isHideDialog) {
		this.isHideDialog = isHideDialog;
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// While isHideDialog is true, tapping the preference opens nothing; the flag starts false.
		if(!isHideDialog) {
			super.showDialog(state);
		}
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
			super.onDialogClosed(positiveResult);
			// Runs after the superclass handles the result, so a cancelled dialog records false.
			SeePreferenceHelper.getInstance().setImageQualityChange(positiveResult);
	}
	
}
