/*
 * Keeps the phone's offline store in step with the server. Local edits wait in OfflineStore as
 * operations, and pushPending posts them one at a time under a shared lock. sync first checks the
 * account, then pushes pending edits, then pages down reminder and note snapshots whose server
 * version changed. changed() is the entry point after a local edit: it stamps a change time,
 * redraws widget task data and enqueues WorkManager jobs, while pushSoon starts an immediate
 * best-effort push on a single background thread. Each network step re-checks that the signed-in
 * owner still matches and returns quietly if the account switched mid-run.
 */
package ir.teldelor.next;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

final class OfflineSync {
  /**
   * Makes pushes from pushSoon's thread and from worker-driven sync run one at a time, so two
   * loops never claim operations from the store concurrently.
   */
  private static final Object writeLock = new Object();
  private static final java.util.concurrent.ExecutorService urgent =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * True while an urgent push is queued or running, so extra pushSoon calls in that window are
   * dropped rather than stacked. The finally block clears it even when the push throws.
   */
  private static final java.util.concurrent.atomic.AtomicBoolean urgentQueued =
      new java.util.concurrent.atomic.AtomicBoolean();

  static void pushSoon(Context context) {
    // The application context is used because the queued task outlives the caller.
    Context app = context.getApplicationContext();
    if (urgentQueued.compareAndSet(false, true)) {
      urgent.execute(
          () -> {
            // Errors are discarded here, so this push is best-effort only.
            try {
              String owner = SessionStore.id(app);
              if (!owner.isEmpty()) {
                pushPending(app, owner, SessionStore.read(app).optString("token"));
              }
            } catch (Exception ignored) {
            } finally {
              urgentQueued.set(false);
            }
          });
    }
  }

  /**
   * KEEP leaves an already queued one-shot sync job in place instead of restarting it.
   */
  static void schedule(Context context) {
    schedule(context, androidx.work.ExistingWorkPolicy.KEEP);
  }

  /**
   * Audio uploads and the two other workers are queued before the owner check; only the sync jobs
   * below need a signed-in owner. The one-shot job name includes the owner, so each account has
   * its own unique queue, and its retries back off exponentially from 30 seconds.
   */
  private static void schedule(Context context, androidx.work.ExistingWorkPolicy policy) {
    audio(context);
    HatiWorker.schedule(context);
    PhoneArchiveWorker.schedule(context);
    String owner = SessionStore.id(context);
    if (owner.isEmpty()) return;
    WorkManager work = WorkManager.getInstance(context);
    Constraints online =
        new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    // KEEP preserves the running 15-minute cadence. This request carries no owner input, so
    // OfflineWorker falls back to the current session id.
    work.enqueueUniquePeriodicWork(
        "phone-periodic",
        ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(OfflineWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(online)
            .build());
    work.enqueueUniqueWork(
        "phone-sync-" + owner,
        policy,
        new OneTimeWorkRequest.Builder(OfflineWorker.class)
            .setInputData(new Data.Builder().putString("owner", owner).build())
            .setConstraints(online)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build());
  }

  /**
   * Enqueues one upload job per recording that OfflineAudioWorker accepts for this owner. Naming
   * the job by item id with KEEP means repeated calls never add a second job for a recording that
   * is already queued.
   */
  static void audio(Context context) {
    String owner = SessionStore.id(context);
    if (owner.isEmpty()) return;
    for (org.json.JSONObject item : RecordStore.list(context)) {
      if (!OfflineAudioWorker.eligible(item, owner)) continue;
      androidx.work.Data data =
          new Data.Builder().putString("owner", owner).putString("id", item.optString("id")).build();
      WorkManager.getInstance(context)
          .enqueueUniqueWork(
              "phone-audio-" + item.optString("id"),
              ExistingWorkPolicy.KEEP,
              new OneTimeWorkRequest.Builder(OfflineAudioWorker.class)
                  .setInputData(data)
                  .addTag("phone-owner-" + owner)
                  .setConstraints(
                      new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                  .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                  .build());
    }
  }

  /**
   * Requires a validated network, not just a connected one; null capabilities give false.
   */
  static boolean connected(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    android.net.NetworkCapabilities caps =
        manager.getNetworkCapabilities(manager.getActiveNetwork());
    return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  /**
   * After a local edit, APPEND_OR_REPLACE chains a fresh sync after any in-flight one instead of
   * dropping it as KEEP would.
   */
  static void changed(Context context) {
    pushSoon(context);
    WidgetState.preferences(context)
        .edit()
        .putLong("phone_changed", System.currentTimeMillis())
        .apply();
    // Render and reminder errors are swallowed so the scheduling and widget refresh below still
    // run.
    try {
      renderTasks(context);
      PhoneReminders.reconcile(context);
    } catch (Exception ignored) {
    }
    PhoneCalendarWorker.schedule(context);
    schedule(context, ExistingWorkPolicy.APPEND_OR_REPLACE);
    NativeWidgets.refreshAll(context);
  }

  /**
   * Builds the widget task payload from local reminder rows. It copies a fixed field list, adds
   * agenda counts and a digest of agenda_items, then lets WidgetAgenda sort tasks into pages for
   * today in ReminderClock's zone.
   */
  static void renderTasks(Context context) throws Exception {
    String owner = SessionStore.id(context);
    if (owner.isEmpty()) return;
    org.json.JSONArray rows = OfflineStore.get(context).list(owner, "reminder", false);
    org.json.JSONArray tasks = new org.json.JSONArray();
    org.json.JSONArray queues = new org.json.JSONArray();
    String today = java.time.LocalDate.now(ReminderClock.zone()).toString();
    for (int i = 0; i < rows.length(); i++) {
      org.json.JSONObject data = rows.getJSONObject(i).getJSONObject("data");
      if (ReminderClock.hidden(data)) continue;
      org.json.JSONObject task = new org.json.JSONObject();
      for (String key :
          java.util.List.of(
              "id",
              "title",
              "due_date",
              "due_time",
              "has_time",
              "completed",
              "calendar_metadata",
              "calendar_connection_id",
              "calendar_id")) {
        // Absent keys are left out rather than written as null.
        if (data.has(key)) task.put(key, data.get(key));
      }
      task.put("agenda_count", MeetingTopics.items(data).length())
          .put("agenda_discussed", MeetingTopics.discussed(data))
          .put("agenda_version", WidgetRenderPolicy.digest(data.optString("agenda_items")));
      tasks.put(task);
    }
    org.json.JSONObject counts = new org.json.JSONObject();
    int open = 0;
    // counts keeps each page's full size, and total adds up every page except completed, but
    // queues keeps only the first 100 tasks per page. For example, pages of 3, 150 and a completed
    // page of 40 give a total of 153 and 143 queued items.
    for (String page : WidgetAgenda.PAGES) {
      List<org.json.JSONObject> pageTasks = WidgetAgenda.select(tasks, page, today);
      counts.put(page, pageTasks.size());
      if (!page.equals("completed")) open += pageTasks.size();
      for (int i = 0; i < Math.min(100, pageTasks.size()); i++) queues.put(pageTasks.get(i));
    }
    WidgetState.patch(
        context,
        owner,
        "tasks",
        new org.json.JSONObject()
            .put("items", queues)
            .put("counts", counts)
            .put("total", open)
            .put("date", today));
  }

  /**
   * Drains up to 500 claimed operations per call. A 409 stores a conflict with the server's
   * current value, 400, 404 and 422 mark the operation as a problem, and any other failure ends
   * the drain and propagates.
   */
  private static void pushPending(Context context, String owner, String token)
      throws Exception {
    synchronized (writeLock) {
      // Nothing is sent without a token, or once the session belongs to another account.
      if (token.isEmpty() || !owner.equals(SessionStore.id(context))) return;
      OfflineStore store = OfflineStore.get(context);
      store.retryCompletionConflicts(owner);
      for (int i = 0; i < 500; i++) {
        // Re-checked on every pass because the account can change during a long drain.
        if (!owner.equals(SessionStore.id(context))) return;
        org.json.JSONObject op = store.claim(owner);
        if (op == null) break;
        // A delete of an item that never got a remote id is settled locally with a synthetic
        // acceptance and no request.
        if (op.optInt("deleted") == 1 && op.optString("remote_id").isEmpty()) {
          store.accepted(
              owner,
              op,
              new org.json.JSONObject()
                  .put("owner", owner)
                  .put("op_id", op.getString("op_id"))
                  .put("id", op.getString("local_id"))
                  .put("deleted", true));
          continue;
        }
        try {
          org.json.JSONObject operation = OfflineStore.operation(op);
          org.json.JSONObject changes = operation.getJSONObject("changes");
          String localPlan = changes.optString("plan_id");
          // A plan_id that points at a local phone_ item is swapped for the parent's remote id.
          // Until the parent has been pushed, this throws an exception that the catch below does
          // not handle, so it ends the drain.
          if (localPlan.startsWith("phone_")) {
            org.json.JSONObject parent = store.find(owner, localPlan);
            String remoteParent = parent == null ? "" : parent.optString("remote_id");
            if (remoteParent.isEmpty()) throw new IllegalStateException("Linked local item is pending");
            changes.put("plan_id", remoteParent);
          }
          org.json.JSONObject result =
              NativeApi.json("/api/mobile/operations", token, "POST", operation);
          // The response is discarded if the account changed while the request was in flight.
          if (!owner.equals(SessionStore.id(context))) return;
          store.accepted(owner, op, result);
          WidgetState.preferences(context)
              .edit()
              .putLong("phone_changed", System.currentTimeMillis())
              .putString("phone_error", "")
              .apply();
        } catch (NativeApi.Failure e) {
          if (e.status == 409) {
            store.conflict(
                owner,
                op,
                e.response == null ? "null" : e.response.optString("current", "null"));
          } else if (e.status == 400 || e.status == 404 || e.status == 422) {
            store.problem(owner, op, e.getMessage());
          } else {
            throw e;
          }
        }
      }
      // The redraw is reached only when the loop ends normally, through an empty queue or the 500
      // cap, not after an early return or an exception.
      renderTasks(context);
      NativeWidgets.refreshAll(context);
    }
  }

  /**
   * Runs a full sync for owner. It is synchronized on the class so overlapping worker runs queue
   * up. A missing token or a mismatched account throws SecurityException. Pending local edits are
   * pushed before any snapshot is pulled.
   */
  static synchronized void sync(Context context, String owner) throws Exception {
    org.json.JSONObject session = SessionStore.read(context);
    if (!owner.equals(session.optString("id")))
      return;
    String token = session.optString("token");
    if (token.isEmpty()) throw new SecurityException("Login needed");
    org.json.JSONObject me = NativeApi.json("/api/auth/me", token, "GET", null);
    if (!owner.equals(me.optString("id")))
      throw new SecurityException("Wrong account");
    PhoneCache.get(context).put(owner, "/api/auth/me", me);
    OfflineStore store = OfflineStore.get(context);
    pushPending(context, owner, token);
    org.json.JSONObject versions =
        NativeApi.json("/api/mobile/versions", token, "GET", null);
    if (!owner.equals(versions.optString("owner")))
      throw new SecurityException("Wrong snapshot owner");
    for (String kind : new String[] {"reminder", "note"}) {
      String key = "phone_version:" + owner + ":" + kind;
      // A kind is skipped only when its server version is non-empty and equals the last stored
      // one; an empty version always forces a download.
      if (!versions.optString(kind).isEmpty()
          && versions.optString(kind).equals(WidgetState.preferences(context).getString(key, "")))
        continue;
      // The store epoch and a fresh snapshot id tag every page. A false result from snapshotAt or
      // finishAt stops the sync without an error.
      long epoch = store.epoch();
      String next = "", snapshot = java.util.UUID.randomUUID().toString();
      boolean complete = false;
      // Follows the next cursor for at most 2000 pages. A page that is neither complete nor gives
      // a cursor throws, and so does using up the page limit.
      for (int page = 0; page < 2000; page++) {
        org.json.JSONObject body =
            NativeApi.json(
                "/api/mobile/snapshot?kind=" + kind + "&after=" + Uri.encode(next), token, "GET", null);
        if (!owner.equals(SessionStore.id(context)) || !owner.equals(body.optString("owner")))
          return;
        if (!store.snapshotAt(owner, kind, body.getJSONArray("items"), snapshot, epoch))
          return;
        next = body.optString("next");
        if (body.optBoolean("complete")) {
          complete = true;
          break;
        }
        if (next.isEmpty()) throw new IllegalStateException("Incomplete snapshot");
      }
      if (!complete) throw new IllegalStateException("Snapshot too large");
      if (!store.finishAt(owner, kind, snapshot, epoch)) return;
      // The version is stored only after finishAt succeeds, so an interrupted download is fetched
      // again next time.
      WidgetState.preferences(context).edit().putString(key, versions.optString(kind)).apply();
    }
    if (!owner.equals(SessionStore.id(context)))
      return;
    WidgetState.preferences(context)
        .edit()
        .putLong("phone_synced", System.currentTimeMillis())
        .putString("phone_synced_owner", owner)
        .putString("phone_error", "")
        .putBoolean("phone_auth_needed", false)
        .apply();
    // Local views are refreshed only after every kind is fetched and the owner still matches.
    renderTasks(context);
    PhoneReminders.reconcile(context);
    PhoneCalendarWorker.schedule(context);
    audio(context);
    NativeWidgets.refreshAll(context);
  }
}
