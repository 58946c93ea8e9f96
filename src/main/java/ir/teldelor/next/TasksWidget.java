/*
 * Provider for the task widget. It schedules offline sync when enabled, and on updates and option
 * changes redraws the affected instances through NativeWidgets.
 */
package ir.teldelor.next;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class TasksWidget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        OfflineSync.schedule(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] wids) {
        for (int id : wids) NativeWidgets.invalidate(id);
        // Render the local task snapshot before the widgets are refreshed.
        try { OfflineSync.renderTasks(context); }
        catch (Exception e) { Log.w("TeldelorWidgets", "Local task snapshot unavailable", e); }
        // Runs even when the snapshot render threw, because that exception is caught and logged.
        NativeWidgets.refresh(context, TasksWidget.class, wids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // Refreshes only the instance whose options changed, instead of every task widget.
        NativeWidgets.refresh(context, TasksWidget.class, new int[]{id});
    }
}
