/*
 * Shows a dialog for choosing the pixel size that PDF pages are rendered at and, in one mode,
 * whether the monitor takes touch input, and saves both as user preferences. showSelectPdfImage
 * builds the views and reads the stored size into curVal. It fills the spinner and selects the
 * entry matching curVal before showing the dialog. The spinner listener then fills the width and
 * height fields and locks or unlocks them. Pressing OK runs doWithNewValue, which validates a
 * custom size, stores "WxH" or "0", closes the dialog and tells the callback whether the size
 * changed.
 */
package jp.ralnovio.abook.abv.ui.signage.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.adf.util.StringUtil;

public class PdfImageSizeSettingView {

    private AlertDialog alertDialog;

    private Context mContext;

    private EditText etxWidth;
    private EditText etxHeight;
    private Spinner dropdown;
    /**
     * Stored size as read when the dialog opens: null when no preference exists, "0" for none,
     * otherwise "WxH".
     */
    private String curVal;
    /**
     * Index 0 is the "none" label and the last index is the "other" label. The presets in between
     * are split at 'x' by the code, so each must contain one.
     */
    private String[] items;
    private Callback callback;

    private RadioGroup radioGroup;
    private RadioButton radioTouch;
    private RadioButton radioNoTouch;
    private LinearLayout touchlayout;
    private TextView txttouch_mode;
    private TextView txttouch_desc;

    public PdfImageSizeSettingView(Context context) {
        mContext = context;
    }

    /**
     * With canCancel true, the dialog gets a Cancel button and an extra description, and the
     * touch-mode controls are hidden. With it false, the touch choice is shown, and this is the
     * only case in which it is saved. In both cases the dialog cannot be dismissed by back or
     * outside taps.
     */
    public void showSelectPdfImage(boolean canCancel, Callback callback) {
        this.callback = callback;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.setting_pdf_image_size, null);

        etxWidth = v.findViewById(R.id.etxWidth);
        etxHeight = v.findViewById(R.id.etxHeight);
        TextView txtDesc = v.findViewById(R.id.txtDesc2);
        dropdown = v.findViewById(R.id.spinner1);
        touchlayout = v.findViewById(R.id.touchlayout);
        radioGroup = v.findViewById(R.id.radiogroup);
        radioTouch = v.findViewById(R.id.radioTouch);
        radioNoTouch = v.findViewById(R.id.radioNoTouch);
        txttouch_mode = v.findViewById(R.id.txttouch_mode);
        txttouch_desc = v.findViewById(R.id.txttouch_desc);


        // On normal-size screens the touch options are stacked vertically rather than in the
        // layout's default orientation.
        if(isNormalSize()){
            touchlayout.setOrientation(LinearLayout.VERTICAL);
        }

        AlertDialog.Builder builder=new AlertDialog.Builder(mContext, R.style.Theme_MyDialog);
        builder.setTitle(R.string.pdf_image_size_touch);
        builder.setView(v);
        builder.setCancelable(false);
        // The listener is null here and the real one is attached in onShow, so a failed validation
        // leaves the dialog open instead of letting it dismiss automatically.
        builder.setPositiveButton(R.string.ok, null);

        setshowTouchMode(View.VISIBLE);

        // A stored value of 1 preselects "no touch"; 0 or a missing value preselects "touch".
        if(PreferenceUtil.getUserPref(mContext, "monitorTouchMode", 0) == 1){
            radioGroup.check(R.id.radioNoTouch);
        }else{
            radioGroup.check(R.id.radioTouch);
        }

        if (canCancel) {
            builder.setNegativeButton(R.string.cancel, null);
            txtDesc.setVisibility(View.VISIBLE);

            setshowTouchMode(View.GONE);
            builder.setTitle(R.string.pdf_image_size);


        }

        // The items and adapter must exist, and curVal must be read, before configureCurrentVal
        // selects an entry.
        createDropDown();
        if(PreferenceUtil.userPrefContains(mContext, "pdfImageSize"))
            curVal = PreferenceUtil.getUserPref(mContext, "pdfImageSize", "0");
        alertDialog=builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = (alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        doWithNewValue();
                    }
                });
            }
        });
        // Setting the selection here triggers the listener's first call, which is the only call
        // allowed to restore a stored custom size.
        configureCurrentVal();
        alertDialog.show();
    }

    private void createDropDown() {
        String[] array = mContext.getResources().getStringArray(R.array.pdf_image_size_values);
        // Two slots surround the resource values. For example, three presets give five items, with
        // "other" at index 4.
        items = new String[array.length + 2];
        items[0] = getString(R.string.pdf_image_size_none);
        for (int i = 0; i < array.length; i++) {
            items[i + 1] = array[i];
        }
        items[items.length - 1] = getString(R.string.pdf_image_size_other);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                mContext, android.R.layout.simple_spinner_item, items);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(new OnItemSelectedListener() {

            // Only the first selection event, the one caused by configureCurrentVal, may refill
            // the fields from curVal. Choosing "other" later starts with empty fields.
            private boolean isFirst = true;
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    etxWidth.setText("");
                    etxHeight.setText("");
                    etxWidth.setEnabled(false);
                    etxHeight.setEnabled(false);
                } else if (position == items.length - 1) {
                    // Example: a stored "1200x900" that matches no preset selects "other" and
                    // fills width 1200 and height 900.
                    if(isFirst && curVal != null) {
                        etxWidth.setText(curVal.substring(0, curVal.indexOf('x')));
                        etxHeight.setText(curVal.substring(curVal.indexOf('x') + 1));
                    } else {
                        etxWidth.setText("");
                        etxHeight.setText("");
                    }
                    etxWidth.setEnabled(true);
                    etxHeight.setEnabled(true);

                } else {
                    // A preset such as "1024x768" is split at 'x' into the disabled fields, so
                    // doWithNewValue rebuilds the same string from them.
                    String val = items[position];
                    etxWidth.setText(val.substring(0, val.indexOf('x')));
                    etxHeight.setText(val.substring(val.indexOf('x') + 1));
                    etxWidth.setEnabled(false);
                    etxHeight.setEnabled(false);
                }
                isFirst = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * "0" or an empty value has no 'x' and selects "none". A "WxH" value selects the matching
     * preset, or "other" if none matches. A null curVal leaves the spinner's initial selection.
     */
    private void configureCurrentVal() {
        if(curVal != null) {
            if(!StringUtil.isNullOrEmpty(curVal) && curVal.contains("x")) {
                boolean found = false;
                for(int i=0;i<items.length;i++) {
                    if(curVal.equals(items[i])) {
                        found = true;
                        dropdown.setSelection(i);
                        break;
                    }
                }
                if(!found) {
                    dropdown.setSelection(items.length - 1);
                }
            }
            else {
                dropdown.setSelection(0);
            }
        }
    }

    /**
     * Bounds are inclusive: 500 and 4000 pass, 499 and 4001 fail.
     */
    private boolean isValidSizeNumber(String number) {
        int num = Integer.parseInt(number);
        return num >= 500 && num <= 4000;
    }

    private String getString(int resId) {
        return mContext.getResources().getString(resId);
    }

    /**
     * Only a custom size is validated. The checks run in order: width empty, height empty, width
     * range, height range. The first failure shows a toast and keeps the dialog open.
     */
    private void doWithNewValue() {
        boolean isSuccess = true;
        if (dropdown.getSelectedItemPosition() == items.length - 1) {
            if (StringUtil.isNullOrEmpty(etxWidth.getText().toString())) {
                ABVToastUtil.showMakeText(mContext, String.format(getString(R.string.arg_required), getString(R.string.width)), Toast.LENGTH_SHORT);
                isSuccess = false;
            } else if (StringUtil.isNullOrEmpty(etxHeight.getText().toString())) {
                ABVToastUtil.showMakeText(mContext, String.format(getString(R.string.arg_required), getString(R.string.height)), Toast.LENGTH_SHORT);
                isSuccess = false;
            } else if (!isValidSizeNumber(etxWidth.getText().toString())) {
                ABVToastUtil.showMakeText(mContext, String.format(getString(R.string.arg_number_range), getString(R.string.width), 500, 4000), Toast.LENGTH_SHORT);
                isSuccess = false;
            } else if (!isValidSizeNumber(etxHeight.getText().toString())) {
                ABVToastUtil.showMakeText(mContext, String.format(getString(R.string.arg_number_range), getString(R.string.height), 500, 4000), Toast.LENGTH_SHORT);
                isSuccess = false;
            }
        }

        if (isSuccess) {
            String newVal = "0";
            // Position 0 stores "0". Every other position stores the field text, which for presets
            // was copied from the item itself.
            if (dropdown.getSelectedItemPosition() > 0) {
                newVal = etxWidth.getText() + "x" + etxHeight.getText();
            }
            PreferenceUtil.putUserPref(mContext, "pdfImageSize", newVal);
            alertDialog.dismiss();
            if (callback != null) {
                // true when the stored value differs from the one read at open time, including
                // when nothing was stored before.
                callback.callback(!newVal.equals(curVal));
            }
        }

        // The radio group is visible only in the non-cancelable dialog, so the cancelable one
        // leaves monitorTouchMode untouched. If neither button is checked, 0 is stored.
        if(radioGroup.getVisibility() == View.VISIBLE){
            if(radioNoTouch.isChecked()) {
                PreferenceUtil.putUserPref(mContext, "monitorTouchMode", 1);
            }else if(radioTouch.isChecked()){
                PreferenceUtil.putUserPref(mContext, "monitorTouchMode", 0);
            }else{
                PreferenceUtil.putUserPref(mContext, "monitorTouchMode", 0);
            }
        }
    }

    /**
     * Applies one visibility to every touch-mode widget. The dialog first shows them and hides
     * them again if it is cancelable.
     */
    private void setshowTouchMode(int mode){
        touchlayout.setVisibility(mode);
        txttouch_desc.setVisibility(mode);
        radioGroup.setVisibility(mode);
        radioTouch.setVisibility(mode);
        radioNoTouch.setVisibility(mode);
        txttouch_mode.setVisibility(mode);
    }

    /**
     * Compares only the screen-size bits of screenLayout, so small, large and xlarge screens all
     * return false.
     */
    private boolean isNormalSize(){
        int smallScreenMask = Configuration.SCREENLAYOUT_SIZE_MASK;
        return ((mContext.getResources().getConfiguration().screenLayout & smallScreenMask) ==  Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }
}
