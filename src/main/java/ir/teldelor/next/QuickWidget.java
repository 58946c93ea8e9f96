package ir.teldelor.next;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

/** The quick-record widget: a microphone tile, and the timer, wave, pause and stop while recording. */
public class QuickWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) NativeWidgets.invalidate(id);
        NativeWidgets.refresh(context, QuickWidget.class, ids);
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int widgetId, Bundle options) {
        NativeWidgets.refresh(context, QuickWidget.class, new int[] { widgetId });
    }

    static void refresh(Context context) {
        NativeWidgets.refresh(context, QuickWidget.class, AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, QuickWidget.class)));
    }
}
