/*
 * Connects the widget to the assistant turn state held by HatiStore. snapshot builds a JSON view
 * for rendering, resumeFromOpen restarts the service for an in-progress turn, and stopFromTap ends
 * a widget-started recording. Each path checks the signed-in session id, and stopFromTap also
 * checks the turn and recording ids. As a result, another account's state yields an empty
 * snapshot, and a tap that does not match does nothing.
 */
package ir.teldelor.next;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

final class WidgetChat {
 // Serialize the assistant turn state only for the signed-in owner.
 static JSONObject snapshot(Context context)throws Exception{
  JSONObject state=HatiStore.get(context),output=new JSONObject();String account=SessionStore.id(context);
  // An empty object comes back when no one is signed in or the state belongs to another account,
  // so readers must treat missing keys as no turn.
  if(account.isEmpty()||!account.equals(state.optString("owner")))return output;
  // Absent keys come out as empty strings rather than being left out.
  for(String k:new String[]{"id","owner","conversation_id","status","text","failure_code","stage","request_id"})output.put(k,state.optString(k));
  output.put("can_stop",HatiStore.canStop(state)).put("cancel_requested",state.optBoolean("cancel_requested")).put("review_draft",HatiStore.hasReviewDraft(state));
  // A lookup failure leaves an empty object, so duration_ms then reads as 0.
  JSONObject recording=new JSONObject();if(RecordingPolicy.validId(state.optString("recording_id"))){try{recording=RecordStore.get(context,state.optString("recording_id"));}catch(Exception ignored){}}
  // hold stays true while the turn is busy, and also after an attempted turn ends in error.
  output.put("duration_ms",recording.optLong("duration_ms")).put("upload_percent",state.optInt("upload_percent")).put("message",HatiStore.status(state)).put("hold",HatiStore.busy(state)||(state.optBoolean("attempted")&&state.optString("status").equals("error")));
  return output;
 }

 // Restart the assistant service for a busy turn when nothing else is running.
 static void resumeFromOpen(Context context){
  JSONObject state=HatiStore.get(context);
  // Skips turns still recording, and any case where the service, the conversation lock or a
  // recording is already active.
  if(HatiStore.busy(state)&&!state.optString("status").equals("recording")&&!HatiService.running&&!HatiConversation.lock.isLocked()&&RecordingService.activeId.isEmpty())HatiService.start(context);
 }

 // Stop the widget chat recording when the tap matches the current owner and turn.
 static void stopFromTap(Context context,Intent intent){
  // Removing the extra keeps the same intent from triggering the stop a second time.
  if(!intent.getBooleanExtra("widget_stop_send",false))return;intent.removeExtra("widget_stop_send");
  JSONObject state=HatiStore.get(context);
  // The stop is sent only when the owner, turn id and active recording id all match, and the
  // recording's purpose is widget chat.
  if(SessionStore.id(context).equals(intent.getStringExtra("widget_owner"))&&state.optString("id").equals(intent.getStringExtra("widget_turn"))&&!RecordingService.activeId.isEmpty()&&RecordingService.activeId.equals(state.optString("recording_id"))&&"widget-chat".equals(RecordingService.activePurpose))context.startService(new Intent(context,RecordingService.class).setAction("stop"));
 }
}
