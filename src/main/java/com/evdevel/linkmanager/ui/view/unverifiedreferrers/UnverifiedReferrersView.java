/*
 * Declares the busy state, refresh and DataListener hookup for this view.
 */
package com.evdevel.linkmanager.ui.view.unverifiedreferrers;

import com.evdevel.event.DataListener;

public interface UnverifiedReferrersView {
    void setBusy(boolean busy);

    void refresh();

    void onEvent(DataListener l);
}
