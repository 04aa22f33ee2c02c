/*
 * Collects sharing options for one content item (an optional validity period, a download count
 * limit and a password), checks them against the content's delivery window and passes the result
 * to a listener. init makes three switches show or hide their input areas and makes the two date
 * labels open a date picker. The OK button shows a progress popup and, 100 ms later, runs
 * issueShareUrl. setContentDto must be called before OK is pressed with the period switch on,
 * because the period checks read mContentDto's delivery dates. On success the listener receives a
 * ContentShareInfo and the dialog closes; otherwise the popup closes and the dialog stays open
 * with the errors shown.
 */
package jp.ralnovio.abook.abv.ui.home.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.helper.ProgressDialogHelper;
import jp.ralnovio.abook.abv.ui.common.view.ABVDialog;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentShareInfoSettingDialog extends ABVDialog {
    protected static final String TAG = ContentShareInfoSettingDialog.class.getSimpleName();

    private Activity mActivity;
    private ContentDto mContentDto;
    private ContentShareInfoSettingDialogListener mListener;

    /**
     * Result passed to the listener; issueShareUrl fills only the sections whose switch is on, so
     * the others keep these defaults (null dates, count 0, null password, false).
     */
    public static class ContentShareInfo {
        public Date urlStartDate = null;
        public Date urlEndDate = null;
        public int downloadValidCount = 0;
        public String downloadPassword = null;
        public boolean isShowPassword = false;
    }

    public interface ContentShareInfoSettingDialogListener {
        void setContentShareInfo(ContentShareInfo contentShareInfo);
    }

    /**
     * The context is cast to Activity because mActivity is the owner that the OK handler passes to
     * ProgressDialogHelper; passing a non-Activity context throws ClassCastException here.
     */
    public ContentShareInfoSettingDialog(Context context) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        mActivity = (Activity) context;
        init();
    }

    private void init() {
        // Remove Title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.content_share_setting);
        setCanceledOnTouchOutside(false);

        // Each of the three switches works the same way: checking it shows its layout, unchecking
        // it removes that layout with GONE, and issueShareUrl later reads only the switch state,
        // not the layout's visibility.
        final Switch validPeriod = findViewById(R.id.url_valid_period);
        validPeriod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.d("url_valid_period");
                View validArea = findViewById(R.id.url_valid_period_layout);
                if (isChecked) {
                    validArea.setVisibility(View.VISIBLE);
                } else {
                    validArea.setVisibility(View.GONE);
                }
            }
        });

        final Switch downloadCount = findViewById(R.id.limit_download_count);
        downloadCount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.d("limit_download_count");
                View validArea = findViewById(R.id.limit_download_count_layout);
                if (isChecked) {
                    validArea.setVisibility(View.VISIBLE);
                } else {
                    validArea.setVisibility(View.GONE);
                }
            }
        });

        final Switch setPassword = findViewById(R.id.set_password);
        setPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.d("limit_download_count");
                View validArea = findViewById(R.id.set_password_layout);
                if (isChecked) {
                    validArea.setVisibility(View.VISIBLE);
                } else {
                    validArea.setVisibility(View.GONE);
                }
            }
        });

        // set default valid period.
        String dateTimeStr = DateTimeUtil.toString(DateTimeUtil.getCurrentDate(), "yyyy/MM/dd");
        // Both labels start at today in yyyy/MM/dd, the same pattern issueShareUrl appends a time
        // to and parses back, so a user who never opens the picker gets a one-day period.
        final TextView startDate = findViewById(R.id.start_date);
        startDate.setText(dateTimeStr);
        final TextView endDate = findViewById(R.id.end_date);
        endDate.setText(dateTimeStr);

        // The date is captured once, when the dialog is built, so the picker always opens on this
        // day rather than on the label's current text; Calendar.MONTH is 0-based, as
        // DatePickerDialog expects.
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DATE);

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the error mark that a failed period check may have put on this label.
                startDate.setError(null);
                showDatePicker(startDate, year, month, day);
            }
        });
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDate.setError(null);
                showDatePicker(endDate, year, month, day);
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress popup is shown first, and validation is posted 100 ms later on this
                // thread's Handler instead of running inline, so the click handler returns before
                // issueShareUrl starts.
                ProgressDialogHelper.showProgressPopup(mActivity, true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        issueShareUrl(validPeriod, downloadCount, setPassword, startDate, endDate);
                    }
                }, 100);
            }

            // Compares only calendar year, month and day in the default time zone, so 10:00 and
            // 23:59 on the same day count as the same day.
            private boolean isSameDay(Date date1, Date date2) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date1);
                int year1 = calendar.get(Calendar.YEAR);
                int month1 = calendar.get(Calendar.MONTH);
                int day1 = calendar.get(Calendar.DATE);
                calendar.setTime(date2);
                int year2 = calendar.get(Calendar.YEAR);
                int month2 = calendar.get(Calendar.MONTH);
                int day2 = calendar.get(Calendar.DATE);

                if (year1 == year2 && month1 == month2 && day1 == day2) {
                    return true;
                }
                return false;
            }

            // Every section is checked and isError only accumulates, so field errors for the count
            // and the password can show together with one period error.
            private void issueShareUrl(Switch validPeriod, Switch downloadCount, Switch setPassword, TextView startDate, TextView endDate) {
                TextView errorMessage = findViewById(R.id.error_message);
                errorMessage.setText("");
                errorMessage.setVisibility(View.GONE);
                boolean isError = false;

                ContentShareInfo contentShareInfo = new ContentShareInfo();

                if (validPeriod.isChecked()) {
                    // The start is widened to the beginning of its day and the end to the last
                    // second of its day, so an end date of today still counts as being in the
                    // future.
                    contentShareInfo.urlStartDate = DateTimeUtil.toDate(startDate.getText().toString() + " 00:00:00", "yyyy/MM/dd HH:mm:ss");
                    contentShareInfo.urlEndDate = DateTimeUtil.toDate(endDate.getText().toString() + " 23:59:59", "yyyy/MM/dd HH:mm:ss");
                    // If the share starts on the delivery start day, the exact delivery start time
                    // replaces midnight. For example, with delivery starting at 09:00 and the
                    // share starting at 00:00 that day, the delivery-start check below would
                    // otherwise fail on the same day.
                    if (isSameDay(mContentDto.deliveryStartDate, contentShareInfo.urlStartDate)) {
                        contentShareInfo.urlStartDate = mContentDto.deliveryStartDate;
                    }

                    // The period rules form an else-if chain, so only the first failing rule sets
                    // the message and the error mark.
                    if (contentShareInfo.urlEndDate.before(DateTimeUtil.getCurrentDate())) {
                        // End date must be in the future.
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(getResources().getString(R.string.error_content_share_url_period01));
                        endDate.setError("");
                        isError = true;
                        
                    } else if (contentShareInfo.urlStartDate.after(contentShareInfo.urlEndDate)) {
                        // Start date must not be after end date.
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(getResources().getString(R.string.error_content_share_url_period03));
                        endDate.setError("");
                        isError = true;

                    } else if (mContentDto.deliveryStartDate.after(contentShareInfo.urlStartDate)) {
                        // Start date must be on or after the delivery date.
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(getResources().getString(R.string.error_content_share_url_period02));
                        startDate.setError("");
                        isError = true;

                    } else if (mContentDto.deliveryEndDate != null && mContentDto.deliveryEndDate.before(contentShareInfo.urlEndDate)) {
                        // The end date must be on or before the expiration date.
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(getResources().getString(R.string.error_content_share_url_period02));
                        endDate.setError("");
                        isError = true;

                    }
                }

                final EditText downloadCounter = findViewById(R.id.download_counter);
                if (downloadCount.isChecked()) {
                    String counterValue = downloadCounter.getText().toString();
                    // An empty count blocks submission and focuses the field; a non-empty value is
                    // stored as parsed.
                    if (counterValue.length() == 0) {
                        downloadCounter.requestFocus();
                        downloadCounter.setError(getResources().getString(R.string.error_content_share_need_data));
                        isError = true;
                    } else {
                        contentShareInfo.downloadValidCount = Integer.parseInt(counterValue);
                    }
                }

                final EditText password = findViewById(R.id.share_password);
                if (setPassword.isChecked()) {
                    CheckBox showPassword = findViewById(R.id.show_share_password);
                    // The show-password choice is recorded only when the password switch is on,
                    // and it is recorded before the password is checked.
                    contentShareInfo.isShowPassword = showPassword.isChecked();
                    contentShareInfo.downloadPassword = password.getText().toString();
                    if (contentShareInfo.downloadPassword.length() == 0) {
                        password.requestFocus();
                        password.setError(getResources().getString(R.string.error_content_share_need_data));
                        isError = true;
                    } else if (!contentShareInfo.downloadPassword.matches("^[a-zA-Z0-9]+$")) {
                        password.requestFocus();
                        password.setError(getResources().getString(R.string.error_content_share_password_wrong));
                        isError = true;
                    }
                }

                // The dialog closes only when there are no errors and a listener is set; with no
                // listener it stays open even when the input is valid, and in both failing cases
                // only the progress popup is closed.
                if (isError == false && mListener != null) {
                    mListener.setContentShareInfo(contentShareInfo);
                    dismiss();
                } else {
                    ProgressDialogHelper.closeProgressPopup();
                }
            }
        });
    }

    public void setContentShareInfoSettingDialogListener(ContentShareInfoSettingDialogListener listener) {
        mListener = listener;
    }

    public void setContentDto(ContentDto dto) {
        mContentDto = dto;
    }

    private void showDatePicker(final TextView text, int year, int month, int day) {
        DatePickerDialog dlg = new DatePickerDialog(this.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // onDateSet gives a 0-based month, hence +1; for example month 5 and day 3 give
                // "/06/03", matching the yyyy/MM/dd pattern that issueShareUrl parses.
                String yearStr = String.format("%4d/%02d/%02d", year, month + 1, dayOfMonth);
                text.setText(yearStr);
            }

        }, year, month, day);
        dlg.show();
    }
}
