/*
 * Mirrors the signed-in owner's reminders into a local calendar on the device's calendar provider.
 * `mirror` first removes the previous account's calendar when the owner has changed, then finds or
 * creates this owner's calendar and records its account and id in the "phone-calendar"
 * preferences. It then inserts or updates one event per reminder date, keyed by a custom app URI,
 * and deletes this package's events in that calendar that no longer match an active reminder.
 * `mirror` is static and synchronized, so two runs never interleave.
 */
package ir.teldelor.next;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneCalendar {
    /**
     * Both permissions are needed because `mirror` reads and writes; without either, `mirror`
     * returns without doing anything.
     */
    static boolean allowed(Context context){return context.checkSelfPermission(Manifest.permission.READ_CALENDAR)==PackageManager.PERMISSION_GRANTED&&context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR)==PackageManager.PERMISSION_GRANTED;}
    /**
     * The account name is derived from the first 20 characters of the owner's digest, so each
     * owner gets a separate calendar.
     */
    static String account(String owner){return"teldelor-"+WidgetRenderPolicy.digest(owner).substring(0,20);}
    /**
     * The sync-adapter flag, together with a matching account name and type, lets the provider
     * accept the calendar insert and the event writes made under this account.
     */
    static Uri uri(Uri base,String account){return base.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,account).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,"LOCAL").build();}
    /**
     * A changed owner deletes the old account's calendar first. An empty owner then also clears
     * the stored preferences and stops, so signing out leaves no mirrored calendar.
     */
    static synchronized void mirror(Context context)throws Exception{if(!allowed(context))return;String owner=SessionStore.id(context);ContentResolver resolver=context.getContentResolver();String account=account(owner);String previous=context.getSharedPreferences("phone-calendar",Context.MODE_PRIVATE).getString("account","");if(!previous.isEmpty()&&!previous.equals(account))resolver.delete(uri(CalendarContract.Calendars.CONTENT_URI,previous),CalendarContract.Calendars.ACCOUNT_NAME+"=? AND "+CalendarContract.Calendars.ACCOUNT_TYPE+"=?",new String[]{previous,"LOCAL"});if(owner.isEmpty()){context.getSharedPreferences("phone-calendar",Context.MODE_PRIVATE).edit().clear().apply();return;}
        // -1 means no calendar exists yet for this account.
        long calendar=-1;try(Cursor existing=resolver.query(CalendarContract.Calendars.CONTENT_URI,new String[]{CalendarContract.Calendars._ID},CalendarContract.Calendars.ACCOUNT_NAME+"=? AND "+CalendarContract.Calendars.ACCOUNT_TYPE+"=?",new String[]{account,"LOCAL"},null)){if(existing!=null&&existing.moveToFirst())calendar=existing.getLong(0);}
        // An insert that returns null throws `IllegalStateException`. Otherwise the new row id
        // becomes the calendar id.
        if(calendar<0){ContentValues create=new ContentValues();create.put(CalendarContract.Calendars.ACCOUNT_NAME,account);create.put(CalendarContract.Calendars.ACCOUNT_TYPE,"LOCAL");create.put(CalendarContract.Calendars.NAME,"teldelor-local");create.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,L.t("\u0641\u06a9\u0631\u0647\u0627\u062a"));create.put(CalendarContract.Calendars.CALENDAR_COLOR,0xff8c7aff);create.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,CalendarContract.Calendars.CAL_ACCESS_OWNER);create.put(CalendarContract.Calendars.OWNER_ACCOUNT,account);create.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE,"Asia/Tehran");create.put(CalendarContract.Calendars.VISIBLE,1);create.put(CalendarContract.Calendars.SYNC_EVENTS,1);Uri row=resolver.insert(uri(CalendarContract.Calendars.CONTENT_URI,account),create);if(row==null)throw new IllegalStateException("Calendar unavailable");calendar=ContentUris.parseId(row);}
        // Existing events are indexed by their app URI, limited to this calendar and this package,
        // so that the loop below can tell an update from an insert.
        context.getSharedPreferences("phone-calendar",Context.MODE_PRIVATE).edit().putString("account",account).putLong("id",calendar).apply();Map<String,Long>events=new HashMap<>();try(Cursor existing=resolver.query(CalendarContract.Events.CONTENT_URI,new String[]{CalendarContract.Events._ID,CalendarContract.Events.CUSTOM_APP_URI},CalendarContract.Events.CALENDAR_ID+"=? AND "+CalendarContract.Events.CUSTOM_APP_PACKAGE+"=?",new String[]{String.valueOf(calendar),context.getPackageName()},null)){while(existing!=null&&existing.moveToNext())events.put(existing.getString(1),existing.getLong(0));}
        // Completed or hidden reminders are skipped, which lets the sweep below remove their
        // events. A one-off reminder with a `due_date` uses that date alone; otherwise occurrence
        // dates come from `ReminderClock.alerts` run on a copy with `remind_before` forced to
        // ["0"], leaving the stored value unchanged. Dates with a negative due time are skipped.
        // The end time adds at least one minute: a missing duration gives 30 × 60000 = 1800000 ms,
        // and 0 gives 60000 ms. `HAS_ALARM` is 0, so the calendar raises no alert of its own.
        JSONArray reminders=OfflineStore.get(context).list(owner,"reminder",false);Set<String>active=new HashSet<>();for(int index=0;index<reminders.length();index+=1){JSONObject entry=reminders.getJSONObject(index);JSONObject value=entry.getJSONObject("data");if(value.optInt("completed")==1||ReminderClock.hidden(value))continue;JSONArray dates=ReminderClock.alerts(new JSONObject(value.toString()).put("remind_before","[\"0\"]"),System.currentTimeMillis());Set<String>dueDates=new HashSet<>();if(!value.optString("due_date").isEmpty()&&value.optString("recurrence_rule").isEmpty())dueDates.add(value.optString("due_date"));else for(int alert=0;alert<dates.length();alert+=1)dueDates.add(dates.getJSONObject(alert).getString("date"));for(String date:dueDates){long due=ReminderClock.due(value,date);if(due<0)continue;String appUri="teldelor://phone/"+entry.getString("local_id")+"/"+date;active.add(appUri);ContentValues event=new ContentValues();event.put(CalendarContract.Events.CALENDAR_ID,calendar);event.put(CalendarContract.Events.TITLE,value.optString("title"));event.put(CalendarContract.Events.DESCRIPTION,value.optString("description"));event.put(CalendarContract.Events.DTSTART,due);event.put(CalendarContract.Events.DTEND,due+Math.max(1,value.optInt("duration",30))*60000L);event.put(CalendarContract.Events.EVENT_TIMEZONE,"Asia/Tehran");event.put(CalendarContract.Events.CUSTOM_APP_PACKAGE,context.getPackageName());event.put(CalendarContract.Events.CUSTOM_APP_URI,appUri);event.put(CalendarContract.Events.HAS_ALARM,0);event.put(CalendarContract.Events.STATUS,CalendarContract.Events.STATUS_CONFIRMED);Long eventId=events.get(appUri);if(eventId==null)resolver.insert(uri(CalendarContract.Events.CONTENT_URI,account),event);else resolver.update(uri(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,eventId),account),event,null,null);}}
        // Deletes events whose URI was not produced in this run, which covers dates that moved and
        // reminders that were removed.
        for(Map.Entry<String,Long>event:events.entrySet())if(!active.contains(event.getKey()))resolver.delete(uri(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,event.getValue()),account),null,null);
    }
}
