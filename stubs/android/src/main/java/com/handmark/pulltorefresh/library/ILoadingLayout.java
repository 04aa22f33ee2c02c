/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which no registry
 * here serves: the labels of the header shown while the list is pulled or refreshing.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** Second line of the header, e.g. when the list was last updated; empty hides it. */
    void setLastUpdatedLabel(CharSequence label);

    /** Shown while the list is pulled less than the distance that refreshes it. */
    void setPullLabel(CharSequence pullLabel);

    /** Shown while the listener refreshes the list. */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /** Shown once the pull is long enough that letting go refreshes the list. */
    void setReleaseLabel(CharSequence releaseLabel);
}
