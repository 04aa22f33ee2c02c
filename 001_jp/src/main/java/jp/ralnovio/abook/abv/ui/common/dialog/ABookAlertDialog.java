/*
 * An AlertDialog subclass that shows its message in a custom inflated layout instead of the stock
 * message area, and accepts button labels and messages as string resource IDs. Every constructor
 * runs init, which inflates the message view, caps its text width and turns off dismissal by
 * touching outside. setMessage installs that message view through setView, while setAdapter and
 * setItems install a ListView through the same call, so whichever of them runs last decides the
 * dialog body.
 */
package jp.ralnovio.abook.abv.ui.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.launcher.android.R;

public class ABookAlertDialog extends AlertDialog {

    private View messageView = null;

	// ------------------------------------------------------------
	// [ライフサイクル] public
	// ------------------------------------------------------------
    public ABookAlertDialog(Context context) {
		// Only this constructor applies Theme_MyDialog; the others use the theme passed in or the
		// AlertDialog default.
		super(context, R.style.Theme_MyDialog);
        init();
    }

    public ABookAlertDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public ABookAlertDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }
    
    private void init() {
        setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated once per dialog and reused by every setMessage call; it is not shown until
        // setMessage attaches it.
        messageView = inflater.inflate(R.layout.alert_dialog_main, null);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int maxWidth = 0;
        // The cap is half the shorter screen side, so it does not change with rotation: on a
        // 1920x1080 display either orientation gives 540 pixels.
        if (dm.widthPixels > dm.heightPixels) {
            //横
            maxWidth = (int) ((dm.heightPixels * 0.5));
        } else {
            //縦
            maxWidth = (int) ((dm.widthPixels * 0.5));
        }
        ((TextView)messageView.findViewById(R.id.main_text)).setMaxWidth(maxWidth);
    }
    
    /**
     * ボタン
     */
    public void setNegativeButton(int text, OnClickListener listener) {
    	// text is a string resource ID resolved through the dialog's context; the positive and
    	// neutral setters follow the same pattern.
    	setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(text), listener);
    }
    
    public void setPositiveButton(int text, OnClickListener listener) {
    	setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(text), listener);
    }
    
    public void setNeutralButton(int text, OnClickListener listener) {
    	setButton(AlertDialog.BUTTON_NEUTRAL, getContext().getResources().getString(text), listener);
    }
    
    /**
     * その他
     */
    public void setMessage(int text) {
    	setMessage(getContext().getResources().getString(text));
    }
    
    public void setMessage(String text) {
        ((TextView)messageView.findViewById(R.id.main_text)).setText(text);
        // Attaches the same view on every call, so calling setMessage again only swaps the text.
        setView ( messageView );
    }
    
	/**
	 * The listener is set after setView, and clicking an item does not close the dialog unless the
	 * listener does so.
	 */
	public void setAdapter(ListAdapter adapter, final AdapterView.OnItemClickListener listener) {
		ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        setView(listView);
		listView.setOnItemClickListener(listener);
	}
	
	public void setItems(CharSequence[] items, final AdapterView.OnItemClickListener listener) {
		// Wraps the items in the platform simple_list_item_1 row layout and hands them to
		// setAdapter.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, items);
		setAdapter(adapter, listener);
	}

}
