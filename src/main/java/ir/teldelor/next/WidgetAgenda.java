/*
 * Decides which tasks a paged list shows and how each card's date line reads. select filters a
 * JSON task array by page against a shared today string. It then sorts completed tasks newest
 * first, or passes open tasks to collapse, which orders them by group rank and date and keeps one
 * instance per recurring series. group and rank classify tasks against today, seriesKey builds the
 * series identity, and metadata formats a card's time and date label. Date comparisons assume
 * zero-padded yyyy-MM-dd strings.
 */
package ir.teldelor.next;

import android.icu.util.ULocale;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetAgenda {
    /**
     * Order matters: initialPage returns an index into this array, where 1 is upcoming.
     */
    static final String[] PAGES = {"today", "upcoming", "overdue", "completed"};
    
    //نرمال سازی نام صفحه
    static String scope(String page){
        // Any other value, null included, maps to agenda, since equals on a literal never throws.
        return "all".equals(page) || "today".equals(page) ? page : "agenda";
    }
    
    //تعیین صفحه بعدی
    static String nextScope(String page){
        String scope = scope(page);
        // Steps through a cycle of agenda, today, all, then back to agenda.
        return scope.equals("agenda") ? "today" : (scope.equals("today") ? "all" : "agenda");
    }
    
    //گروه بندی تسک های موعد دار داشبورد
    static String group(JSONObject task, String today){
        String due = task.optString("due_date");
        // optString yields the text null for a JSON null, so both forms mean no due date.
        if(due.isEmpty() || "null".equals(due)) return "someday";
        // Plain string comparison orders zero-padded ISO dates chronologically.
        if(due.compareTo(today) < 0) return "overdue";
        if(due.equals(today)) return "today";
        return "upcoming";
    }
    
    //عنوان دکمه های صفحه بندی
    static String title(String page){
        // Any page other than today, upcoming or overdue, unknown names included, gets the
        // completed title.
        return L.t(page.equals("today") ? "امروز" : page.equals("upcoming") ? "پیش رو" : page.equals("overdue") ? "عقب\u200cافتاده" : "تکمیل\u200cشده");
    }
    
    //انتخاب تسک های مناسب برای هر صفحه ویجت
    static List<JSONObject> select(JSONArray all, String page, String today){
        List<JSONObject> selected = new ArrayList<>();
        if(all != null) for(int index = 0; index < all.length(); index++) {
            JSONObject task = all.optJSONObject(index);
            if(task == null) continue;
            // Only an integer 1 counts as completed; a missing field reads as 0.
            boolean completed = task.optInt("completed") == 1;
            if("completed".equals(page)) {
                if(completed) selected.add(task);
                continue;
            }
            if(completed) continue;
            String group = group(task, today);
            // today and overdue keep only their own group, upcoming also keeps undated someday
            // tasks, agenda drops overdue ones, and any other page such as all keeps every open
            // task.
            if(("today".equals(page) && !group.equals("today")) || ("overdue".equals(page) && !group.equals("overdue")) || ("upcoming".equals(page) && !group.equals("upcoming") && !group.equals("someday")) || ("agenda".equals(page) && group.equals("overdue"))) continue;
            selected.add(task);
        }
        if("completed".equals(page)){
            // Newest first, by date, then time, then id; zero-padded ISO dates and times sort
            // correctly as text, and a longer numeric id is the newer one.
            selected.sort(Comparator.comparing((JSONObject task) -> task.optString("due_date"))
                    .thenComparing(task -> task.optString("due_time"))
                    .thenComparingInt(task -> task.optString("id").length())
                    .thenComparing(task -> task.optString("id")).reversed());
            return selected;
        }
        return collapse(selected, today);
    }
    
    //تعیین اولین صفحه موجود
    static int initialPage(JSONArray all, String today){
        // The upcoming page opens only when today is empty but upcoming is not; otherwise the
        // first page.
        if(select(all, "today", today).isEmpty() && !select(all, "upcoming", today).isEmpty()) return 1;
        return 0;
    }
    
    //تشخیص تکرار ها
    static String seriesKey(JSONObject task){
        JSONObject metadata;
        try{
            // Metadata may arrive as a nested object or as JSON text; unparsable text falls back
            // to an empty object.
            metadata = task.optJSONObject("calendar_metadata");
            if(metadata == null) {
                metadata = new JSONObject(task.optString("calendar_metadata", "{}"));
            }
        }catch (Exception error){
            metadata = new JSONObject();
        }
        String recurringId = metadata.optString("recurringEventId");
        // Non-recurring tasks get an empty key, which collapse treats as always unique.
        if(recurringId.isEmpty()) return "";
        // Top-level connection and calendar ids win; the metadata source fields apply only when
        // those keys are absent.
        String account = task.optString("calendar_connection_id", metadata.optString("source_account"));
        String calendar = task.optString("calendar_id", metadata.optString("source_calendar"));
        return account + "|" + calendar + "|" + recurringId;
    }
    
    //نمایش یک بار برای هر رویداد تکراری
    static List<JSONObject> collapse(List<JSONObject> tasks, String today){
        List<JSONObject> ordered = new ArrayList<>(tasks);
        ordered.sort((Comparator<JSONObject>) (a, b) -> {
            int left = rank(group(a, today));
            int right = rank(group(b, today));
            if(left != right) return Integer.compare(left, right);
            String dateA = a.optString("due_date") + " " + a.optString("due_time");
            String dateB = b.optString("due_date") + " " + b.optString("due_time");
            // Groups run today, upcoming, someday, overdue; within overdue, rank 3, the later date
            // comes first, elsewhere the earlier one does.
            return left == 3 ? dateB.compareTo(dateA) : dateA.compareTo(dateB);
        });
        Set<String> seen = new HashSet<>();
        List<JSONObject> result = new ArrayList<>();
        for(JSONObject task : ordered) {
            String key = seriesKey(task);
            // seen.add returns false for a repeated key, so only the first instance of a series in
            // sorted order survives.
            if(key.isEmpty() || seen.add(key)) result.add(task);
        }
        return result;
    }
    
    //اولویت گروه ها
    static int rank(String group){
        return group.equals("today") ? 0 : (group.equals("upcoming") ? 1 : (group.equals("someday") ? 2 : 3));
    }
    
    //اطلاعات داخل کارت
    static String metadata(JSONObject task, boolean upcoming, String today){
        String rawDate = task.optString("due_date");
        String time = task.optString("due_time");
        // A time is dropped when it is the text null, or when has_time is present, non-empty and
        // equal to 0.
        if("null".equals(time) || task.has("has_time") && !task.isNull("has_time") && !task.optString("has_time").isEmpty() && task.optInt("has_time") == 0) time = "";
        if(rawDate.isEmpty() || rawDate.equals("null")) return L.t("بدون تاریخ");
        // today must be a valid ISO date, since this parse sits outside the try; a date one day
        // after today gets the tomorrow label.
        String label = rawDate.equals(today) ? L.t("امروز") : (rawDate.equals(LocalDate.parse(today).plusDays(1).toString()) ? L.t("فردا") : rawDate);
        try{
            if(label.equals(rawDate)) {
                SimpleDateFormat isoReader = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Strict parsing rejects impossible dates, so the catch below leaves the raw text
                // shown.
                isoReader.setLenient(false);
                Date parsedDate = isoReader.parse(rawDate);
                // English shows a short month name and day; otherwise month/day in the Persian
                // calendar.
                android.icu.text.SimpleDateFormat formatter = L.en() ? new android.icu.text.SimpleDateFormat("MMM d", ULocale.ENGLISH) : new android.icu.text.SimpleDateFormat("M/d", new ULocale("fa_IR@calendar=persian"));
                label = formatter.format(parsedDate);
            }
        }catch (Exception ignored){
            //متن تاریخ بدون تبدیل نمایش داده میشود
        }
        // Outside the upcoming page a known time replaces the date; upcoming cards stack time
        // above date.
        if(!upcoming) return time.isEmpty() ? label : time;
        return time.isEmpty() ? label : time + "\n" + label;
    }

    //عرض متن کارت
    static int metadataWidth(int width){
        return 48;
    }
}
