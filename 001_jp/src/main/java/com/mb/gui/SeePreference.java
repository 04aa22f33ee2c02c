/*
 * Base preference screen whose helpers check a new value's type and copy accepted values into the
 * preference summary. initSummary walks nested categories and gives each leaf preference a summary
 * from its list entry or edit text. It also registers this activity as the leaf's change listener.
 * onPreferenceChange rejects every change by returning false, so subclasses override it and use
 * the check helpers.
 */
package com.mb.gui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.mb.mediaengine.MELog;

public abstract class SeePreference extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Uses the runtime class name, so log lines from subclasses show their own name.
     */
    protected final String LOG_TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false keeps the old stored value; subclasses override this to accept changes.
        return false;
    }

    protected boolean isBooleanValueOk(Object newValue) {
        try {
            // Only a non-Boolean value fails the cast; null casts without error and is accepted.
            Boolean booleanValue = (Boolean) newValue;
        } catch (Exception e) {
            MELog.LogE(LOG_TAG, "onPreferenceChange() not a boolean value");
            return false;
        }

        return true;
    }

    protected boolean isIntValueOk(Preference prefEvn, Object newValue) {

        try {
            // Example: "12" passes, while "1.5", a non-String value or null throws and is
            // rejected.
            Integer.parseInt((String)newValue);
        } catch (Exception e) {
            MELog.LogE(LOG_TAG, "onPreferenceChange() not an integer value");
            return false;
        }

        // 設定した数値をそのまま表示するようにしよう
        prefEvn.setSummary((String)newValue);

        return true;
    }

    protected boolean isDoubleValueOk(Preference prefEvn, Object newValue) {

        try {
            // Example: "1.5" and "3" pass, while "abc" or null throws and is rejected.
            Double.parseDouble((String)newValue);
        } catch (Exception e) {
            MELog.LogE(LOG_TAG, "onPreferenceChange() not an double value");
            return false;
        }

        // 設定した数値をそのまま表示するようにしよう
        prefEvn.setSummary((String)newValue);

        return true;
    }

    protected boolean isStringValueOk(Preference prefEvn, Object newValue) {

        try {
            // Only a non-String value throws here; null is accepted and becomes the summary.
            String stringValue = (String)newValue;
        } catch (Exception e) {
            MELog.LogE(LOG_TAG, "onPreferenceChange() not a string value");
            return false;
        }

        prefEvn.setSummary((String)newValue);

        return true;
    }

    protected void initSummary(Preference p) {

        // A category is searched to any depth, and every other preference, including a
        // PreferenceScreen, is treated as a leaf.
        if (p instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) p;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                Preference listPref = cat.getPreference(i);
                initSummary(listPref);
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * Every preference passed in gets this activity as its change listener, even types whose
     * summary is not set here.
     */
    protected void updatePrefSummary(Preference p) {

        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // The summary shows the readable entry for the stored value, not the value itself.
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // The summary shows the stored text as it is.
            p.setSummary(editTextPref.getText());
        }

        // call back for preference change detection
        p.setOnPreferenceChangeListener(this);
    }
}
