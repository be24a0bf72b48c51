package invalid.lena.rsend;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int background = 2131034142;
        public static int surface = 2131034199;
        public static int surface_variant = 2131034200;
        public static int accent = 2131034137;
        public static int outline = 2131034184;
        public static int text_primary = 2131034207;
        public static int text_secondary = 2131034208;
        public static int button_primary_bg = 2131034156;
        public static int button_primary_text = 2131034157;
        public static int bar = 2131034147;
    }

    public static final class dimen {
        private dimen() {}

        public static int card_padding = 2131099729;
        public static int radius = 2131099761;
        public static int radius_pill = 2131099762;
        public static int row_min_height = 2131099763;
        public static int space_l = 2131099764;
        public static int space_m = 2131099765;
        public static int space_s = 2131099766;
        public static int stroke = 2131099767;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 2131165265;
        public static int bg_input = 2131165267;
        public static int bg_chip = 2131165266;
        public static int bg_button_primary = 2131165263;
        public static int bg_button_secondary = 2131165264;
        public static int ic_notification = 2131165289;
        public static int dot_on = 2131165277;
        public static int dot_off = 2131165276;
        public static int ic_chevron = 2131165284;
        public static int ic_folder = 2131165285;
        public static int ic_key = 2131165286;
        public static int ic_launcher_background = 2131165287;
        public static int ic_launcher_foreground = 2131165288;
        public static int ic_remote = 2131165290;
        public static int ic_schedule = 2131165291;
    }

    public static final class id {
        private id() {}

        public static int toolbar = 2131230943;
        public static int appRoot = 2131230781;
        public static int syncStatus = 2131230917;
        public static int syncBar = 2131230916;
        public static int btnSync = 2131230794;
        public static int btnAddRemote = 2131230789;
        public static int btnAddFolder = 2131230788;
        public static int icon = 2131230833;
        public static int remoteName = 2131230870;
        public static int user = 2131230951;
        public static int host = 2131230832;
        public static int port = 2131230865;
        public static int remotePath = 2131230871;
        public static int currentPath = 2131230806;
        public static int dirName = 2131230813;
        public static int refresh = 2131230869;
        public static int test = 2131230934;
        public static int use = 2131230949;
        public static int removeRemote = 2131230874;
        public static int removeFolder = 2131230873;
        public static int save = 2131230886;
        public static int cancel = 2131230796;
        public static int enabled = 2131230820;
        public static int rowTitle = 2131230885;
        public static int status = 2131230913;
        public static int appVersion = 2131230782;
        public static int dotNotif = 2131230817;
        public static int local = 2131230848;
        public static int remotes = 2131230872;
        public static int folders = 2131230825;
        public static int logActions = 2131230850;
        public static int btnLog = 2131230793;
        public static int btnImportKey = 2131230792;
        public static int log = 2131230849;

        public static int pickerActions = 2131230864;
        public static int rowSub = 2131230884;
        public static int rowChip = 2131230880;
        public static int rowKey = 2131230881;
        public static int rowNotif = 2131230882;
        public static int rowSchedule = 2131230883;
        public static int keyValue = 2131230841;
        public static int btnGenKey = 2131230791;
        public static int btnCopyKey = 2131230790;
        public static int keyText = 2131230840;
        public static int clear = 2131230802;
        public static int dotBattery = 2131230816;
        public static int dotAllFiles = 2131230815;
        public static int rowBattery = 2131230879;
        public static int rowAllFiles = 2131230878;
        public static int valBattery = 2131230953;
        public static int valNotif = 2131230954;
        public static int valAllFiles = 2131230952;
        public static int list = 2131230845;
        public static int browse = 2131230787;
        public static int interval = 2131230838;
        public static int wifiOnly = 2131230961;
        public static int charging = 2131230798;
        public static int excludes = 2131230822;
        public static int lastSync = 2131230842;
        public static int delete = 2131230811;
        public static int name = 2131230854;
        public static int scheduleValue = 2131230887;
    }

    public static final class layout {
        private layout() {}

        public static int app_toolbar = 2131427362;
        public static int activity_main = 2131427358;
        public static int activity_remote = 2131427360;
        public static int activity_folder = 2131427356;
        public static int activity_log = 2131427357;
        public static int activity_picker = 2131427359;
        public static int item_row = 2131427368;
        public static int item_dir = 2131427367;
        public static int activity_schedule = 2131427361;
        public static int dialog_key = 2131427364;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_Rsend = 2131624207;

        // text appearances
        public static int TextAppearance_Rsend_SectionHeader = 2131624180;
        public static int TextAppearance_Rsend_Title = 2131624181;
        public static int TextAppearance_Rsend_Body = 2131624177;
        public static int TextAppearance_Rsend_Caption = 2131624178;
        public static int TextAppearance_Rsend_Mono = 2131624179;

        // widget styles
        public static int Widget_Rsend_Button_Primary = 2131624292;
        public static int Widget_Rsend_Button_Secondary = 2131624293;
        public static int Widget_Rsend_Card = 2131624294;
        public static int Widget_Rsend_Chip = 2131624295;
        public static int Widget_Rsend_EditText = 2131624296;
        public static int Widget_Rsend_Row = 2131624297;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int backup_rules_legacy = 2131755009;
    }
}
