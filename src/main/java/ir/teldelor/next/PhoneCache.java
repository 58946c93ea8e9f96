/*
 * Keeps a per-owner SQLite cache with three tables: `reads` holds JSON responses for API paths,
 * `archive` holds synced records grouped by section, and `media` holds metadata for downloaded
 * files. A sync writes each batch with `page` under one `seen` marker, then calls `finish` with
 * the same marker to drop every row of that section the batch did not touch. `conversation` and
 * `writeAccount` read the archive back: the first as cursor-paged message lists, the second as one
 * JSON export streamed to a `Writer` together with the owner's `OfflineStore` entries. All methods
 * are synchronized on a single shared instance.
 */
package ir.teldelor.next;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PhoneCache extends SQLiteOpenHelper {
    private static PhoneCache instance;
    /**
     * The instance is built from the application context, so the cached helper does not keep an
     * Activity alive.
     */
    static synchronized PhoneCache get(Context context){if(instance==null)instance=new PhoneCache(context.getApplicationContext());return instance;}
    /**
     * Write-ahead logging lets reads run while a write transaction is open.
     */
    private PhoneCache(Context context){super(context,"phone-archive-v1.db",null,1);setWriteAheadLoggingEnabled(true);}
    @Override public void onCreate(SQLiteDatabase db){db.execSQL("CREATE TABLE reads(owner TEXT,path TEXT,value TEXT,PRIMARY KEY(owner,path))");
        // The columns after `value` are copied out of the record's JSON in `page` so that they can
        // be queried without parsing the JSON.
        db.execSQL("CREATE TABLE archive(owner TEXT,section TEXT,id TEXT,value TEXT,seen TEXT,business_id TEXT,ref TEXT,created TEXT,ordinal INTEGER,PRIMARY KEY(owner,section,id))");
        // The index columns match the filter and ordering used by `conversation`: owner, section
        // and conversation `ref`, then `created` and `ordinal`.
        db.execSQL("CREATE INDEX archive_chat_page ON archive(owner,section,ref,created,ordinal)");
        // `name` stays empty until `mediaName` sets it.
        db.execSQL("CREATE TABLE media(owner TEXT,path TEXT,file TEXT,mime TEXT,bytes INTEGER,name TEXT DEFAULT '',PRIMARY KEY(owner,path))");}
    /**
     * Schema changes are not migrated, so opening a database written with a different version
     * raises `IllegalStateException`.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){throw new IllegalStateException("Unsupported archive schema");}
    /**
     * A path is accepted only if it starts with "/api/", is under 2048 characters, and contains
     * none of the listed fragments anywhere. For example, "/api/auth/me" passes because of the
     * `(?!me$)` exception, while "/api/auth/login" and "/api/keyboard" are rejected, the second
     * because it contains "key".
     */
    static boolean safeRead(String path){return path!=null&&path.startsWith("/api/")&&!path.matches(".*(?:auth/(?!me$)|admin/|push/(?!settings$)|oauth|token|secret|key|stream|events).*")&&path.length()<2048;}
    /**
     * Strings are quoted so that every stored value is JSON text that `read` can parse back; other
     * values are stored through `toString()`. Calls with an empty owner, a rejected path, a null
     * value, or text over 4194304 characters are ignored without error. A later `put` for the same
     * owner and path replaces the earlier value.
     */
    synchronized void put(String owner,String path,Object value){if(owner.isEmpty()||!safeRead(path)||value==null)return;String serialized=value instanceof String?JSONObject.quote((String)value):value.toString();if(serialized.length()>4*1024*1024)return;ContentValues values=new ContentValues();values.put("owner",owner);values.put("path",path);values.put("value",serialized);getWritableDatabase().insertWithOnConflict("reads",null,values,SQLiteDatabase.CONFLICT_REPLACE);}
    /**
     * `nextValue` returns a quoted string as a `String` and an object or array as its JSON type.
     * The method returns null when nothing is stored for that path.
     */
    synchronized Object read(String owner,String path)throws Exception{try(Cursor item=getReadableDatabase().rawQuery("SELECT value FROM reads WHERE owner=? AND path=?",new String[]{owner,path})){return item.moveToFirst()?new JSONTokener(item.getString(0)).nextValue():null;}}
    /**
     * Each item must carry `_archive_id`; if one lacks it, `getString` throws before
     * `setTransactionSuccessful`, so the whole batch is rolled back. The key is removed from the
     * caller's object before storing. `ordinal` falls back to 0 when `id` is absent or not
     * numeric.
     */
    synchronized void page(String owner,String section,JSONArray values,String seen)throws Exception{SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{for(int index=0;index<values.length();index++){JSONObject item=values.getJSONObject(index);ContentValues row=new ContentValues();row.put("owner",owner);row.put("section",section);row.put("id",item.getString("_archive_id"));item.remove("_archive_id");row.put("value",item.toString());row.put("seen",seen);row.put("business_id",item.optString("id"));row.put("ref",item.optString("conversation_id"));row.put("created",item.optString("created_at"));row.put("ordinal",item.optLong("id",0));db.insertWithOnConflict("archive",null,row,SQLiteDatabase.CONFLICT_REPLACE);}db.setTransactionSuccessful();}finally{db.endTransaction();}}
    /**
     * Run after every `page` call for a section has used the same `seen`. Any row left over from
     * an earlier marker is deleted.
     */
    synchronized void finish(String owner,String section,String seen){getWritableDatabase().delete("archive","owner=? AND section=? AND seen<>?",new String[]{owner,section,seen});}
    /**
     * `id` is TEXT, so the ordering is lexical: "10" sorts before "9".
     */
    synchronized JSONArray rows(String owner,String section)throws Exception{JSONArray result=new JSONArray();try(Cursor cursor=getReadableDatabase().rawQuery("SELECT value FROM archive WHERE owner=? AND section=? ORDER BY id",new String[]{owner,section})){while(cursor.moveToNext())result.put(new JSONObject(cursor.getString(0)));}return result;}
    /**
     * Builds the JSON by writing text pieces straight to the writer, so the archive is never held
     * in memory as one object. Stored record values are already JSON and are written unchanged.
     * The export aborts with `SecurityException` if the session owner changes between sections,
     * and with `IOException` once usable cache space drops under 8388608 bytes. Anything already
     * written stays in the writer.
     */
    synchronized void writeAccount(Context context,String owner,Writer writer)throws Exception{Object profile=read(owner,"/api/auth/me");writer.write("{\"format\":\"fekrhot-phone-backup-v1\",\"owner\":"+JSONObject.quote(owner)+",\"profile\":"+(profile==null?"{}":profile.toString())+",\"records\":{");boolean firstSection=true;try(Cursor sections=getReadableDatabase().rawQuery("SELECT DISTINCT section FROM archive WHERE owner=? ORDER BY section",new String[]{owner})){while(sections.moveToNext()){if(!owner.equals(SessionStore.id(context)))throw new SecurityException("Account changed");String section=sections.getString(0);if(!firstSection)writer.write(',');firstSection=false;writer.write(JSONObject.quote(section)+":[");try(Cursor records=getReadableDatabase().rawQuery("SELECT value FROM archive WHERE owner=? AND section=? ORDER BY id",new String[]{owner,section})){boolean first=true;while(records.moveToNext()){if(context.getCacheDir().getUsableSpace()<8388608L)throw new IOException(L.t("\u0641\u0636\u0627\u06cc \u06a9\u0627\u0641\u06cc \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0641\u0627\u06cc\u0644 \u0646\u06cc\u0633\u062a."));if(!first)writer.write(',');first=false;writer.write(records.getString(0));}}writer.write(']');}}
        // `data` is parsed into an object so that it nests as JSON rather than as a quoted string.
        // The owner check is repeated for each row, and "]}" closes both the array and the
        // document.
        writer.write("},\"phone_workspace\":[");boolean firstWorkspace=true;try(Cursor workspace=OfflineStore.get(context).getReadableDatabase().rawQuery("SELECT kind,data,status,deleted FROM entries WHERE owner=? ORDER BY rowid",new String[]{owner})){while(workspace.moveToNext()){if(!owner.equals(SessionStore.id(context)))throw new SecurityException("Account changed");if(!firstWorkspace)writer.write(',');firstWorkspace=false;writer.write(new JSONObject().put("kind",workspace.getString(0)).put("data",new JSONObject(workspace.getString(1))).put("status",workspace.getString(2)).put("deleted",workspace.getInt(3)).toString());}}writer.write("]}");}
    // Pages messages newest first; "before" is an opaque "phone:" cursor holding (created_at, id).
    synchronized JSONObject conversation(String owner,String id,String before)throws Exception{JSONObject entity=null;try(Cursor cursor=getReadableDatabase().rawQuery("SELECT value FROM archive WHERE owner=? AND section='conversations' AND business_id=?",new String[]{owner,id})){if(cursor.moveToFirst())entity=new JSONObject(cursor.getString(0));}if(entity==null)return null;String beforeDate="9999";String beforeId="9223372036854775807";if(!before.isEmpty()){if(!before.startsWith("phone:")||before.length()>2048)return null;JSONArray cursorValue=new JSONArray(new String(Base64.decode(before.substring(6),Base64.URL_SAFE|Base64.NO_WRAP),"UTF-8"));beforeDate=cursorValue.getString(0);beforeId=cursorValue.getString(1);}JSONArray messages=new JSONArray();try(Cursor cursor=getReadableDatabase().rawQuery("SELECT value FROM archive WHERE owner=? AND section='messages' AND ref=? AND (created<? OR (created=? AND ordinal<CAST(? AS INTEGER))) ORDER BY created DESC,ordinal DESC LIMIT 101",new String[]{owner,id,beforeDate,beforeDate,beforeId})){while(cursor.moveToNext())messages.put(new JSONObject(cursor.getString(0)));}boolean hasMore=messages.length()>100;int take=Math.min(100,messages.length());JSONArray page=new JSONArray();for(int index=take-1;index>=0;--index)page.put(messages.get(index));String nextBefore="";if(hasMore&&take>0){JSONObject oldest=messages.getJSONObject(take-1);JSONArray value=new JSONArray().put(oldest.optString("created_at")).put(oldest.optString("id"));nextBefore="phone:"+Base64.encodeToString(value.toString().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);}return entity.put("messages",page).put("message_page",new JSONObject().put("has_more",hasMore).put("before",hasMore?nextBefore:JSONObject.NULL));}
    /**
     * `REPLACE` deletes and reinserts the row, so `name` falls back to '' and `mediaName` must be
     * called after this.
     */
    synchronized void media(String owner,String path,String file,String mime,long bytes){ContentValues row=new ContentValues();row.put("owner",owner);row.put("path",path);row.put("file",file);row.put("mime",mime);row.put("bytes",bytes);getWritableDatabase().insertWithOnConflict("media",null,row,SQLiteDatabase.CONFLICT_REPLACE);}
    /**
     * Backslash, slash, CR and LF become underscores, so "a/b\nc" is stored as "a_b_c". The call
     * does nothing when no row exists yet.
     */
    synchronized void mediaName(String owner,String path,String name){ContentValues update=new ContentValues();update.put("name",name.replaceAll("[\\\\/\\r\\n]","_"));getWritableDatabase().update("media",update,"owner=? AND path=?",new String[]{owner,path});}
    /**
     * Returns the first record of the section whose stored `id` matches, or null.
     */
    synchronized JSONObject record(String owner,String section,String id)throws Exception{try(Cursor cursor=getReadableDatabase().rawQuery("SELECT value FROM archive WHERE owner=? AND section=? AND business_id=? LIMIT 1",new String[]{owner,section,id})){return cursor.moveToFirst()?new JSONObject(cursor.getString(0)):null;}}
    /**
     * Returns null when no file has been recorded for the path.
     */
    synchronized JSONObject media(String owner,String path)throws Exception{try(Cursor cursor=getReadableDatabase().rawQuery("SELECT file,mime,bytes,name FROM media WHERE owner=? AND path=?",new String[]{owner,path})){return cursor.moveToFirst()?new JSONObject().put("file",cursor.getString(0)).put("mime",cursor.getString(1)).put("bytes",cursor.getLong(2)).put("name",cursor.getString(3)):null;}}
}
