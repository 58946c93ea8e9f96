/*
 * Supplies the widget's task pages through a RemoteViewsService on releases where TaskPages.bind
 * does not build the collection itself. Each factory takes the widget id, size and owner from the
 * intent TaskPages.bind builds. It reloads today's date and the cached data on every
 * onDataSetChanged. It renders pages with TaskPages.page, in the same rotated order and with the
 * same stable ids as the in-process path. Data is shown only while the owner matches the signed-in
 * session; otherwise pages get an empty owner and empty data.
 */
package ir.teldelor.next;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskPagesService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Pages(this, intent);
    }

    private static final class Pages implements RemoteViewsFactory {
        final Context context;
        final int widget;
        final String owner;
        final int width;
        final int height;
        JSONObject data = new JSONObject();
        String today;

        Pages(Context context, Intent intent) {
            this.context = context;
            widget = intent.getIntExtra("widget", -1);
            owner = intent.getStringExtra("owner");
            width = intent.getIntExtra("width", 280);
            height = intent.getIntExtra("height", 240);
        }

        @Override
        public void onCreate() {
            // Loads the date and data here as well, so they are set before the first getCount or
            // getViewAt.
            onDataSetChanged();
        }

        @Override
        public void onDataSetChanged() {
            today = LocalDate.now(ReminderClock.zone()).toString();
            // Data of another account is never loaded: a null or mismatched owner gets an empty
            // object.
            data = owner != null && owner.equals(SessionStore.id(context))
                    ? WidgetState.owned(context, owner) : new JSONObject();
        }

        @Override
        public void onDestroy() {
        }

        JSONArray items() {
            // The session is checked again on each call, so a sign-out after the last reload
            // yields null items.
            return owner != null && owner.equals(SessionStore.id(context))
                    ? TaskPages.items(data) : null;
        }

        @Override
        public int getCount() {
            // Reports one item while a meeting row exists, because getViewAt then returns the
            // meeting view for every position.
            return MeetingWidget.row(context, widget,
                    owner != null && owner.equals(SessionStore.id(context)) ? owner : "") != null
                    ? 1 : 4;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            boolean signedIn = owner != null && owner.equals(SessionStore.id(context));
            RemoteViews meeting = MeetingWidget.view(context, widget, width, height,
                    new WidgetTheme(context), signedIn ? owner : "");
            if (meeting != null) return meeting;
            if (position < 0 || position >= 4) return null;
            // The page index is (initial + position) % 4, the same rotation bind uses on newer
            // releases. The held task is looked up for that page.
            return TaskPages.page(context, width, height, new WidgetTheme(context),
                    signedIn ? owner : "", signedIn ? data : new JSONObject(), today,
                    (WidgetAgenda.initialPage(items(), today) + position) % 4,
                    TaskPages.keep(widget, (WidgetAgenda.initialPage(items(), today) + position)
                            % 4));
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are page indexes, so a page keeps its id when a change of initial page moves it
            // to another position.
            return (WidgetAgenda.initialPage(items(), today) + position) % 4;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
