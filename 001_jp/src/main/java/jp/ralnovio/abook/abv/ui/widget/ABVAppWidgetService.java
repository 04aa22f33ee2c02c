/*
 * Gives the widget host a StackRemoteViewsFactory built with the application context and the
 * binding intent, which carries the widget id.
 */
package jp.ralnovio.abook.abv.ui.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ABVAppWidgetService extends RemoteViewsService {
    
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteViewsFactory(this.getApplicationContext(), intent));
    }
}
