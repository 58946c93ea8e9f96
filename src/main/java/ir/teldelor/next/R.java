package ir.teldelor.next;

public final class R {
    private R() {
    }

    public static final class color {
        public static int surface = 2131034208;
        public static int widget_preview_acc = 2131034217;
        public static int widget_preview_fg = 2131034218;
        public static int widget_preview_muted = 2131034219;
        public static int widget_preview_on_acc = 2131034220;
        public static int widget_preview_rule = 2131034221;
        public static int widget_preview_surface = 2131034222;

        private color() {
        }
    }

    public static final class dimen {
        public static int hati_widget_min_width = 2131099740;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_mark = 2131165263;
        public static int launcher_foreground = 2131165300;
        public static int notification_icon = 2131165308;
        public static int widget_chat_preview = 2131165317;
        public static int widget_mic = 2131165318;
        public static int widget_preview_box = 2131165319;
        public static int widget_preview_hot = 2131165320;
        public static int widget_preview_surface = 2131165321;
        public static int widget_surface = 2131165322;
        public static int widget_surface_light = 2131165323;
        public static int widget_surface_pro = 2131165324;
        public static int widget_surface_pro_light = 2131165325;
        public static int widget_tasks_preview = 2131165326;
        public static int widget_touch = 2131165327;

        private drawable() {
        }
    }

    public static final class font {
        public static int peyda = 2131230720;
        public static int peyda_semibold = 2131230721;

        private font() {
        }
    }

    public static final class id {
        public static int notification_text = 2131296376;
        public static int widget_chat_action = 2131296451;
        public static int widget_chat_body = 2131296452;
        public static int widget_chat_cancel = 2131296453;
        public static int widget_chat_center = 2131296454;
        public static int widget_chat_header = 2131296455;
        public static int widget_chat_mic = 2131296456;
        public static int widget_chat_progress = 2131296457;
        public static int widget_chat_recording = 2131296458;
        public static int widget_chat_timer = 2131296459;
        public static int widget_chat_wave = 2131296460;
        public static int widget_check_0 = 2131296461;
        public static int widget_check_1 = 2131296462;
        public static int widget_check_2 = 2131296463;
        public static int widget_check_3 = 2131296464;
        public static int widget_check_4 = 2131296465;
        public static int widget_check_5 = 2131296466;
        public static int widget_controls = 2131296467;
        public static int widget_empty = 2131296468;
        public static int widget_image = 2131296469;
        public static int widget_label_0 = 2131296470;
        public static int widget_label_1 = 2131296471;
        public static int widget_label_2 = 2131296472;
        public static int widget_label_3 = 2131296473;
        public static int widget_label_4 = 2131296474;
        public static int widget_label_5 = 2131296475;
        public static int widget_meta_0 = 2131296476;
        public static int widget_meta_1 = 2131296477;
        public static int widget_meta_2 = 2131296478;
        public static int widget_meta_3 = 2131296479;
        public static int widget_meta_4 = 2131296480;
        public static int widget_meta_5 = 2131296481;
        public static int widget_more = 2131296482;
        public static int widget_page_next = 2131296483;
        public static int widget_page_previous = 2131296484;
        public static int widget_pages = 2131296485;
        public static int widget_pause = 2131296486;
        public static int widget_recording = 2131296487;
        public static int widget_root = 2131296488;
        public static int widget_row_0 = 2131296489;
        public static int widget_row_1 = 2131296490;
        public static int widget_row_2 = 2131296491;
        public static int widget_row_3 = 2131296492;
        public static int widget_row_4 = 2131296493;
        public static int widget_row_5 = 2131296494;
        public static int widget_stop = 2131296495;
        public static int widget_task_page = 2131296496;
        public static int widget_timer = 2131296497;
        public static int widget_wave = 2131296498;

        private id() {
        }
    }

    public static final class layout {
        public static int notification_text = 2131492903;
        public static int widget_chat = 2131492908;
        public static int widget_chat_compact = 2131492909;
        public static int widget_chat_preview = 2131492910;
        public static int widget_entry = 2131492911;
        public static int widget_task_page = 2131492912;
        public static int widget_tasks = 2131492913;
        public static int widget_tasks_preview = 2131492914;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int widget_chat = 2131623996;
        public static int widget_chat_description = 2131623997;
        public static int widget_chat_open = 2131623998;
        public static int widget_chat_record = 2131623999;
        public static int widget_preview_count = 2131624000;
        public static int widget_preview_task1 = 2131624001;
        public static int widget_preview_task2 = 2131624002;
        public static int widget_preview_task3 = 2131624003;
        public static int widget_preview_time1 = 2131624004;
        public static int widget_preview_time2 = 2131624005;
        public static int widget_preview_time3 = 2131624006;
        public static int widget_preview_today = 2131624007;
        public static int widget_preview_write = 2131624008;
        public static int widget_record_pause = 2131624009;
        public static int widget_record_start = 2131624010;
        public static int widget_record_stop = 2131624011;
        public static int widget_task_check = 2131624012;
        public static int widget_task_item = 2131624013;
        public static int widget_tasks = 2131624014;
        public static int widget_tasks_all = 2131624015;
        public static int widget_tasks_description = 2131624016;
        public static int widget_tasks_empty = 2131624017;
        public static int widget_tasks_open = 2131624018;
        public static int widget_voice = 2131624019;

        private string() {
        }
    }

    public static final class style {
        public static int AlarmTheme = 2131689472;
        public static int AppTheme = 2131689478;

        private style() {
        }
    }

    public static final class xml {
        public static int camera_paths = 2131820544;
        public static int widget_chat = 2131820546;
        public static int widget_tasks = 2131820547;
        public static int widget_voice = 2131820548;

        private xml() {
        }
    }
}
