/*
 * Widget provider that schedules HatiWorker and redraws widgets when they update or their options
 * change. A full update calls NativeWidgets.invalidate on each id before refreshing. An options
 * change refreshes only that widget, without invalidating it.
 */
package ir.teldelor.next;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class ChatWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        HatiWorker.schedule(context);
        for (int id : ids) NativeWidgets.invalidate(id);
        NativeWidgets.refresh(context, ChatWidget.class, ids);
    }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int widgetId, Bundle options) {
        HatiWorker.schedule(context);
        NativeWidgets.refresh(context, ChatWidget.class, new int[]{widgetId});
    }
}
