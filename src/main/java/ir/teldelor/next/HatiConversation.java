/*
 * Drives one stored chat turn through transcription, submission to the chat API, polling and
 * result recording, under a single process-wide lock. process records the running turn id and
 * thread so interruptTransport can cancel its transport from another thread. Between network steps
 * it calls owned, which aborts the turn if the signed-in account, the stored turn, the thread's
 * interrupt flag or a cancel request has changed. Progress and results are written with
 * HatiStore.patch and followed by a widget refresh, and a stop requested mid-run is handed to
 * cancelRequested to confirm with the server. The static helpers find the assistant reply for a
 * request id inside a conversation JSON, fingerprint it and shrink action records before storage.
 */
package ir.teldelor.next;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HatiConversation {
  /**
   * Shared by every caller of process; tryLock means a second caller returns at once instead of
   * waiting, so at most one turn runs at a time.
   */
  static final ReentrantLock lock = new ReentrantLock();
  /**
   * Volatile because interruptTransport reads these two fields from other threads; process sets
   * them after taking the lock and resets them in its finally block before unlocking.
   */
  private static volatile Thread processingThread;
  private static volatile String processingId = "";

  /**
   * Acts only when the id matches the turn now running, so a stop for a queued or finished turn
   * never cancels another turn's transport.
   */
  static void interruptTransport(String id) {
    if (id.equals(processingId)) NativeApi.cancel(processingThread);
  }

  /**
   * Throws SecurityException when the session account differs from the turn owner or the stored
   * turn is no longer this id, InterruptedIOException on interrupt, and StopRequested when the
   * stored turn carries cancel_requested; process's catch sends the cancel case to
   * cancelRequested.
   */
  static void owned(Context context, String id, String owner) throws Exception {
    if (!owner.equals(SessionStore.id(context)) ||
        !HatiStore.matches(context, id)) {
      throw new SecurityException("Account or turn changed");
    }
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    if (HatiStore.get(context).optBoolean("cancel_requested")) {
      throw new HatiStore.StopRequested();
    }
  }

  static void process(Context context, String id) throws Exception {
    // A failed tryLock returns silently, so the caller cannot tell a skipped turn from a finished
    // one.
    if (!lock.tryLock()) return; try {
      processingId = id; processingThread = Thread.currentThread();
      JSONObject turn = HatiStore.get(context); String owner = turn.optString("owner");
      // A turn that HatiStore.busy rejects and whose status is not "error" is left untouched; an
      // errored turn is retried from the start.
      owned(context, id, owner); if (!HatiStore.busy(turn) && !turn.optString("status").equals("error")) return;
      HatiStore.patch(context, id, "stage", "connecting", "status", "connecting", "error", "");
      NativeWidgets.refreshChat(context); String token = SessionStore.read(context).optString("token");
      // The token's account from /api/auth/me must be the turn owner before anything is sent, so a
      // turn is never posted under another account's session.
      if (!owner.equals(NativeApi.json("/api/auth/me", token, "GET", null).optString("id")))
        throw new SecurityException("Wrong API owner");
      owned(context, id, owner);
      // Turns with an operation bypass the chat flow entirely; operate applies or undoes a stored
      // action instead.
      if (!turn.optString("operation").isEmpty()) { operate(context, id, owner, token, turn); return; }
      // Without text the transcript comes from the recording: a ready recording's text is copied,
      // otherwise transcription runs; either way the turn is reloaded because these paths change
      // the store.
      if (turn.optString("text").isEmpty()) {
        String recordingId = turn.optString("recording_id"); if (!RecordingPolicy.validId(recordingId)) return;
        JSONObject recording = RecordStore.get(context, recordingId);
        if (recording.optString("status").equals("ready") && !recording.optString("text").isEmpty()) {
          HatiStore.patch(context, id, "text", recording.getString("text"));
        } else {
          HatiStore.patch(context, id, "status", "transcribing"); NativeWidgets.refreshChat(context);
          RecordingTransfer.perform(context, recordingId);
        }
        turn = HatiStore.get(context);
        owned(context, id, owner);
      }
      if (turn.optString("text").trim().isEmpty()) throw new IOException("Empty transcript");
      // Checked only while no body exists; once a body is stored the request is considered
      // committed and only the later check, which needs no server record, can still stop it.
      if (turn.optString("body").isEmpty() && HatiStore.oldDay(turn.optString("captured_at"))) {
        HatiStore.patch(context, id, "status", "review", "error", L.t("این ویس برای روز دیگری است؛ تاریخ و درخواست را دوباره بگو تا اشتباه ثبت نشود."));
        NativeWidgets.refreshChat(context); return;
      }
      // The body is built once and persisted, so every retry resends the identical payload under
      // the same request_id.
      if (turn.optString("body").isEmpty()) {
        JSONObject body = new JSONObject().put("message", turn.getString("text")).put("capture_mode", "inbox").put("personality", "casual").put("use_all_notes", true).put("image_mode", true);
        if (!turn.optString("conversation_id").isEmpty()) body.put("conversation_id", turn.getString("conversation_id"));
        turn = HatiStore.patch(context, id, "body", body.toString());
      }
      String requestId = turn.getString("request_id");
      JSONObject request;
      if (turn.optBoolean("attempted")) {
        // A missing request on the server means it was never accepted
        try { request = NativeApi.json("/api/chat/requests/" + requestId, token, "GET", null); }
        catch (NativeApi.Failure failure) { if (failure.status != 404) throw failure; request = null; }
      } else request = null;
      // A one-element array lets the streaming lambda hand the done event back, since locals
      // captured by a lambda must be effectively final.
      final JSONObject[] chatResult = {null}; owned(context, id, owner);
      if (request == null && HatiStore.oldDay(turn.optString("captured_at"))) {
        HatiStore.patch(context, id, "status", "review", "error", L.t("این ویس برای روز دیگری است؛ تاریخ و درخواست را دوباره بگو تا اشتباه ثبت نشود."));
        NativeWidgets.refreshChat(context); return;
      }
      // Only a fresh send is checked against the follow-up fingerprint; a request the server
      // already has is just resumed.
      if (request == null && !verifyFollowup(context, id, owner, token, turn)) return;
      // A request the server reports as failed is resent with the same request_id and stored body.
      if (request == null || request.optString("status").equals("failed")) {
        // attempted is persisted before the send, so if the process dies mid-stream the next run
        // asks the server about the request instead of blindly posting again.
        HatiStore.patch(context, id, "stage", "chat", "status", "sending", "attempted", true, "error", "");
        NativeWidgets.refreshChat(context); owned(context, id, owner);
        try {
          JSONObject body = new JSONObject(turn.getString("body"));
          // Each event re-checks ownership, so a cancel or account change aborts the stream; the
          // conversation id is saved as soon as any event reveals it, and a done event counts only
          // if it echoes this requestId and carries both arrays.
          NativeApi.chat(token, requestId, body, (event) -> {
            owned(context, id, owner); String type = event.optString("type");
            if (!event.optString("conversation_id").isEmpty()) HatiStore.patch(context, id, "conversation_id", event.getString("conversation_id"));
            if (type.equals("done") && requestId.equals(event.optString("request_id")) && event.optJSONArray("messages") != null && event.optJSONArray("pending_actions") != null) chatResult[0] = event;
            if (type.equals("error")) throw new IOException("Chat did not complete");
          });
        } catch (NativeApi.Failure failure) { if (failure.status != 409 || !(failure.response == null ? "" : failure.response.optString("code")).equals("CHAT_REQUEST_IN_PROGRESS")) throw failure; }
        catch (IOException ioError) { owned(context, id, owner); NativeApi.json("/api/chat/requests/" + requestId, token, "GET", null); }
        // With a captured done event no status request is needed, so a completed status is
        // synthesized from the event's conversation id.
        owned(context, id, owner); request = chatResult[0] != null ? new JSONObject().put("status", "completed").put("conversation_id", chatResult[0].getString("conversation_id")) : NativeApi.json("/api/chat/requests/" + requestId, token, "GET", null);
      }
      // Polls every 1.5 s for at most 120 s, about 80 polls, until the status becomes completed,
      // cancelled or failed.
      long deadline = SystemClock.elapsedRealtime() + 120000L;
      while (!Arrays.asList("completed", "cancelled", "failed").contains(request.optString("status")) && SystemClock.elapsedRealtime() < deadline) {
        owned(context, id, owner); JSONObject current = HatiStore.get(context);
        // The store is patched only when status or conversation id actually changed, avoiding a
        // widget refresh on every poll.
        if (!current.optString("status").equals("waiting") || !current.optString("conversation_id").equals(request.optString("conversation_id"))) {
          HatiStore.patch(context, id, "status", "waiting", "conversation_id", request.optString("conversation_id")); NativeWidgets.refreshChat(context);
        }
        Thread.sleep(1500); request = NativeApi.json("/api/chat/requests/" + requestId, token, "GET", null);
      }
      owned(context, id, owner);
      // The server's error_code is kept as run_error so the failure reason survives in the thrown
      // Failure.
      if (request.optString("status").equals("failed")) {
        throw new NativeApi.Failure(422, L.t("پاسخ هاتی کامل نشد؛ درخواست محفوظ است."), new JSONObject().put("code", "CHAT_RESPONSE_FAILED").put("run_error", request.optString("error_code")));
      }
      // A cancelled request is still harvested, but only if a persisted reply can be found for
      // this request id.
      if (request.optString("status").equals("completed") || request.optString("status").equals("cancelled")) {
        // The done event already holds messages, so the conversation is fetched only when the
        // result came from polling.
        String conversationId = request.getString("conversation_id"); JSONObject conversation = chatResult[0] != null ? chatResult[0] : NativeApi.json("/api/conversations/" + Uri.encode(conversationId), token, "GET", null);
        owned(context, id, owner); String reply = replyFor(conversation, requestId); if (reply.isEmpty()) throw new IOException("No persisted reply for this turn");
        JSONArray actions = new JSONArray();
        // Actions from both status lists are kept only when they match both this request and this
        // conversation.
        for (String status : new String[] {"applied", "active"}) {
          Object result = NativeApi.readValue("/api/ai-actions?status=" + status, token); owned(context, id, owner);
          if (result instanceof JSONArray) { JSONArray source = (JSONArray) result; for (int pos = 0; pos < source.length(); pos++) { JSONObject action = source.getJSONObject(pos); if (requestId.equals(action.optString("request_id")) && conversationId.equals(action.optString("conversation_id"))) actions.put(compactAction(action)); } }
        }
        JSONObject proposal = proposalFor(conversation, requestId);
        // The reply is capped at 16000 characters plus a localized continuation note;
        // reply_reference stores the reply's fingerprint so a later follow-up can detect that the
        // conversation moved on.
        HatiStore.patch(context, id, "status", "done", "conversation_id", conversationId, "response_completed_at", System.currentTimeMillis(), "reply", reply.length() > 16000 ? reply.substring(0, 16000) + L.t("\nادامه در فکرهات…") : reply, "actions", actions, "reply_reference", new JSONObject().put("fingerprint", fingerprint(assistantFor(conversation, requestId))), "proposal", proposal == null ? JSONObject.NULL : proposal, "error", "");
        NativeWidgets.refreshChat(context); HatiNotice.show(context); OfflineSync.schedule(context); return;
      }
      // Reached only when the deadline passed without a terminal status; the turn is requeued with
      // a message chosen by error_code: the two busy-service codes, an empty code, or any other
      // code.
      String code = request.optString("error_code");
      HatiStore.queue(context, id, L.t(code.equals("AI_RATE_LIMITED") || code.equals("AI_UPSTREAM_UNAVAILABLE") ? "سرویس هوش مصنوعی شلوغ است؛ خودکار دوباره امتحان می‌کنم." : code.isEmpty() ? "پاسخ هاتی طول کشید؛ پیگیری ادامه دارد." : "منتظر اتصال؛ درخواستت محفوظ است."));
    } catch (Exception error) {
      // If the turn was stopped by its own owner, any exception becomes the cancel flow; otherwise
      // the error is rethrown to the caller.
      JSONObject turn = HatiStore.get(context);
      if (HatiStore.matches(context, id) && turn.optBoolean("cancel_requested") && turn.optString("owner").equals(SessionStore.id(context))) cancelRequested(context, id, turn);
      else throw error;
    } finally { processingThread = null; processingId = ""; lock.unlock(); }
  }

  /**
   * Prefers accept_reference over followup_reference; with neither the send proceeds. Otherwise
   * the conversation's latest active assistant message must still match the stored fingerprint,
   * else the turn goes to review with CHAT_CONTEXT_CHANGED and false stops the send.
   */
  private static boolean verifyFollowup(Context context, String id, String owner, String token, JSONObject turn) throws Exception {
    JSONObject reference = turn.optJSONObject("accept_reference");
    if (reference == null) reference = turn.optJSONObject("followup_reference");
    if (reference == null) return true;
    // A 404 is treated as an empty conversation, which fails the fingerprint check and clears the
    // stored conversation id.
    String conversationId = turn.getString("conversation_id"); JSONObject found; try { found = NativeApi.json("/api/conversations/" + Uri.encode(conversationId), token, "GET", null); } catch (NativeApi.Failure failure) { if (failure.status != 404) throw failure; found = new JSONObject(); conversationId = ""; } owned(context, id, owner);
    JSONObject latest = lastAssistant(found);
    if (latest != null && reference.optString("fingerprint").equals(fingerprint(latest))) return true;
    HatiStore.patch(context, id, "status", "review", "conversation_id", conversationId, "failure_code", "CHAT_CONTEXT_CHANGED", "error", L.t(turn.optJSONObject("accept_reference") == null ? "گفتگو تغییر کرده. متن ویس محفوظ است؛ می‌توانی در چت بررسی و ارسالش کنی." : "گفتگو یا پیشنهاد تغییر کرده؛ برای انتخاب پیشنهاد درست، چت هاتی را باز کن."));
    NativeWidgets.refreshChat(context); return false;
  }

  /**
   * A never-attempted turn is cancelled locally; otherwise the server's cancel result must be
   * completed or cancelled, and any other result or error requeues the turn with cancel_requested
   * still set, schedules HatiWorker and rethrows.
   */
  static void cancelRequested(Context context, String id, JSONObject turn) throws Exception {
    String owner = turn.getString("owner"); String token = SessionStore.read(context).optString("token");
    try {
      JSONObject result;
      if (!turn.optBoolean("attempted")) result = new JSONObject().put("status", "cancelled");
      else {
        try { result = NativeApi.json("/api/chat/requests/" + turn.getString("request_id") + "/cancel", token, "POST", new JSONObject()); }
        catch (NativeApi.Failure failure) { if (failure.status != 404) throw failure; result = new JSONObject().put("status", "cancelled").put("conversation_id", ""); }
      }
      // Ownership is re-checked after the network call because the account or turn may have
      // changed meanwhile; a mismatch returns without touching the store.
      if (!owner.equals(SessionStore.id(context)) || !HatiStore.matches(context, id)) return;
      String status = result.optString("status"); if (!Arrays.asList("completed", "cancelled").contains(status)) throw new IOException("Unconfirmed stop");
      // optString falls back to the turn's id only when the key is absent; the 404 branch stores
      // "", so conversationId is empty and no conversation is fetched.
      String conversationId = result.optString("conversation_id", turn.optString("conversation_id")); String reply = L.t(status.equals("completed") ? "پاسخ قبلاً کامل شده؛ نتیجه را در گفتگو ببین." : "پاسخ متوقف شد. تغییرهای قبلی، اگر انجام شده باشند، در گفتگو قابل بررسی‌اند.");
      JSONArray actions = new JSONArray(); JSONObject followup = null, proposal = null, conversation = null;
      if (!conversationId.isEmpty()) { try { conversation = NativeApi.json("/api/conversations/" + Uri.encode(conversationId), token, "GET", null); } catch (NativeApi.Failure failure) { if (failure.status != 404) throw failure; conversationId = ""; conversation = null; } }
      if (conversation != null) {
        String foundReply = replyFor(conversation, turn.getString("request_id")); if (!foundReply.isEmpty()) reply = foundReply;
        JSONObject latest = assistantFor(conversation, turn.getString("request_id")); if (latest != null) followup = new JSONObject().put("fingerprint", fingerprint(latest));
        // A proposal is offered only when the request completed; a stopped reply offers none.
        proposal = status.equals("completed") ? proposalFor(conversation, turn.getString("request_id")) : null;
        // Only applied actions are collected here, unlike process, which also reads active ones.
        Object applied = NativeApi.readValue("/api/ai-actions?status=applied", token);
        if (applied instanceof JSONArray) { JSONArray source = (JSONArray) applied; for (int pos = 0; pos < source.length(); pos++) { JSONObject action = source.getJSONObject(pos); if (turn.getString("request_id").equals(action.optString("request_id")) && conversationId.equals(action.optString("conversation_id"))) actions.put(compactAction(action)); } }
      }
      if (!owner.equals(SessionStore.id(context)) || !HatiStore.matches(context, id)) return;
      // cancel_requested and followup_reference are cleared so the turn is not stopped or verified
      // again.
      HatiStore.patch(context, id, "cancel_requested", false, "status", "done", "conversation_id", conversationId, "reply", reply, "actions", actions, "reply_reference", followup == null ? JSONObject.NULL : followup, "followup_reference", JSONObject.NULL, "proposal", proposal == null ? JSONObject.NULL : proposal, "error", "");
      NativeWidgets.refreshChat(context); OfflineSync.schedule(context);
    } catch (Exception error) {
      if (owner.equals(SessionStore.id(context)) && HatiStore.matches(context, id)) { HatiStore.patch(context, id, "cancel_requested", true, "status", "queued", "error", L.t("توقف هنوز تأیید نشده؛ با اتصال دوباره پیگیری می‌کنم.")); NativeWidgets.refreshChat(context); HatiWorker.schedule(context); }
      throw error;
    }
  }
  /**
   * Both "model" and "assistant" roles count as assistant messages.
   */
  private static boolean assistant(JSONObject message) { return "model".equals(message.optString("role")) || "assistant".equals(message.optString("role")); }
  /**
   * A message outside an alternative group, or whose is_primary is 1 or missing, is the visible
   * version.
   */
  private static boolean activeVersion(JSONObject message) { return message.optString("alt_group").isEmpty() || message.optInt("is_primary", 1) == 1; }
  /**
   * Walks back to the last visible message and returns it only if it is an assistant one; for
   * [assistant, user] the result is null.
   */
  static JSONObject lastAssistant(JSONObject conversation) { JSONArray messages = conversation.optJSONArray("messages"); if (messages == null) return null; for (int pos = messages.length() - 1; pos >= 0; pos--) { JSONObject message = messages.optJSONObject(pos); if (message != null && activeVersion(message)) return assistant(message) ? message : null; } return null; }
  /**
   * Joins id, content and the attachments string with "|" before hashing, so editing any of them
   * changes the fingerprint.
   */
  static String fingerprint(JSONObject message) { return WidgetRenderPolicy.digest(message.optString("id") + "|" + message.optString("content") + "|" + message.optString("attachments")); }
  /**
   * Works only when this request's reply is still the latest assistant message. Qualifying items
   * are a create_plan with non-empty steps, a create_reminder with due_date like 2024-05-01 and
   * due_time like 09:30, or a pending work_schedule_reference; two proposal items, even both
   * valid, give null.
   */
  static JSONObject proposalFor(JSONObject conversation, String requestId) throws Exception { JSONObject latest = lastAssistant(conversation); JSONObject reply = assistantFor(conversation, requestId); if (latest == null || reply == null || !fingerprint(latest).equals(fingerprint(reply))) return null; JSONArray attachments = new JSONArray(latest.optString("attachments", "[]")); JSONObject proposal = null; int actions = 0; for (int pos = 0; pos < attachments.length(); pos++) { JSONObject item = attachments.optJSONObject(pos); if (item == null) continue; if (item.optString("type").equals("inline_action_proposal")) {
      actions++; if ((item.optString("tool_name").equals("create_plan") && item.optJSONObject("arguments") != null && item.getJSONObject("arguments").optJSONArray("steps") != null && item.getJSONObject("arguments").getJSONArray("steps").length() > 0) || (item.optString("tool_name").equals("create_reminder") && item.optJSONObject("arguments") != null && item.getJSONObject("arguments").optString("due_date").matches("\\d{4}-\\d{2}-\\d{2}") && item.getJSONObject("arguments").optString("due_time").matches("\\d{2}:\\d{2}"))) proposal = item;
    } else if (item.optString("type").equals("work_schedule_reference")) { actions++; if (item.optString("status").equals("pending")) proposal = item; } }
    return actions == 1 && proposal != null ? new JSONObject().put("fingerprint", fingerprint(latest)).put("message_id", latest.optString("id")) : null; }
  static String replyFor(JSONObject conversation, String requestId) throws Exception { JSONObject reply = assistantFor(conversation, requestId); return reply == null ? "" : reply.optString("content"); }
  /**
   * The first pass returns the newest visible assistant message tagged with this request id.
   */
  static JSONObject assistantFor(JSONObject conversation, String requestId) throws Exception { JSONArray messages = conversation.optJSONArray("messages"); if (messages == null || requestId.isEmpty()) return null; JSONObject tentative = null; boolean seen = false;
    for (int pos = messages.length() - 1; pos >= 0; pos--) { JSONObject message = messages.optJSONObject(pos); if (message == null || !assistant(message) || !activeVersion(message) || !requestId.equals(messageRequest(message))) continue; return message; }
    // Fall back to the untagged assistant reply that follows the user message carrying this request
    for (int pos = 0; pos < messages.length(); pos++) { JSONObject message = messages.optJSONObject(pos); if (message == null) continue; if ("user".equals(message.optString("role"))) { if (seen) return tentative; seen = requestId.equals(messageRequest(message)); } else if (seen && assistant(message) && activeVersion(message) && messageRequest(message).isEmpty()) tentative = message; }
    // Keeps the last untagged assistant message after the tagged user message, stopping at the
    // next user message; [user R, A1, A2, user] yields A2.
    return tentative; }
  /**
   * Attachments may be a real array or a JSON string; the id of the first chat_request attachment
   * is returned, else "".
   */
  private static String messageRequest(JSONObject message) throws JSONException { JSONArray attachments = message.optJSONArray("attachments"); if (attachments == null) attachments = new JSONArray(message.optString("attachments", "[]")); for (int pos = 0; pos < attachments.length(); pos++) { JSONObject item = attachments.optJSONObject(pos); if (item != null && "chat_request".equals(item.optString("type"))) return item.optString("id"); } return ""; }

  /**
   * The server must report undone for undo and applied for anything else; reply_reference is
   * refreshed only when this request's reply is still the latest message by id, and clearing
   * operation keeps a rerun from posting the action twice.
   */
  static void operate(Context context, String id, String owner, String token, JSONObject turn) throws Exception {
    String operation = turn.getString("operation"); JSONObject result = NativeApi.json("/api/ai-actions/" + Uri.encode(turn.getString("operation_action")) + "/" + operation, token, "POST", new JSONObject()); owned(context, id, owner);
    String expected = operation.equals("undo") ? "undone" : "applied"; if (!expected.equals(result.optString("status"))) throw new IOException("Action outcome not confirmed");
    JSONObject conversation = NativeApi.json("/api/conversations/" + Uri.encode(turn.getString("conversation_id")), token, "GET", null); owned(context, id, owner); JSONObject latest = assistantFor(conversation, turn.getString("request_id")); JSONObject current = lastAssistant(conversation); if (latest != null && current != null && !latest.optString("id").isEmpty() && latest.optString("id").equals(current.optString("id"))) HatiStore.patch(context, id, "reply_reference", new JSONObject().put("fingerprint", fingerprint(current)));
    HatiStore.patch(context, id, "operation", "", "operation_action", "", "status", "done", "actions", new JSONArray().put(compactAction(result)), "reply", operation.equals("undo") ? L.t("تغییر برگردانده شد.") : receipt(result), "error", ""); NativeWidgets.refreshChat(context); HatiNotice.show(context); OfflineSync.schedule(context);
  }
  /**
   * Copies a fixed subset of fields, trims the receipt to 4000 characters, and always includes
   * payload and result, possibly empty.
   */
  static JSONObject compactAction(JSONObject action) throws Exception { JSONObject compact = new JSONObject(), payload = action.optJSONObject("payload"), result = action.optJSONObject("result"); for (String field : new String[] {"id", "type", "status", "request_id", "conversation_id"}) if (action.has(field)) compact.put(field, action.get(field)); JSONObject compactPayload = new JSONObject(), compactResult = new JSONObject(); if (payload != null) for (String field : new String[] {"title", "due_date", "due_time", "duration"}) if (payload.has(field)) compactPayload.put(field, payload.get(field)); if (result != null) { if (!result.optString("receipt").isEmpty()) compactResult.put("receipt", result.optString("receipt").substring(0, Math.min(4000, result.optString("receipt").length()))); JSONObject reminder = result.optJSONObject("reminder"); if (reminder != null) { JSONObject copy = new JSONObject(); for (String field : new String[] {"id", "title", "due_date", "due_time", "duration", "duration_explicit"}) if (reminder.has(field)) copy.put(field, reminder.get(field)); compactResult.put("reminder", copy); } } return compact.put("payload", compactPayload).put("result", compactResult); }
  /**
   * The server's receipt wins; otherwise the title comes from the reminder, else from the payload,
   * and the due date and time come only from the reminder, added on a new line through
   * WidgetArtwork.digits.
   */
  static String receipt(JSONObject result) { JSONObject output = result.optJSONObject("result"); if (output != null && !output.optString("receipt").isEmpty()) return output.optString("receipt"); JSONObject payload = result.optJSONObject("payload"), reminder = output == null ? null : output.optJSONObject("reminder"); String title = reminder != null ? reminder.optString("title") : payload == null ? "" : payload.optString("title"), due = reminder == null ? "" : reminder.optString("due_date") + " " + reminder.optString("due_time"); return L.t("ثبت تأیید شد") + (title.isEmpty() ? "" : L.t("؛ ") + title) + (due.trim().isEmpty() ? "" : "\n" + WidgetArtwork.digits(due)); }
}
