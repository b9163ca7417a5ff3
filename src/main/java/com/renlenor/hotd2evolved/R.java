package com.renlenor.hotd2evolved;

public final class R {
  private R() {}

  public static final class array {
    public static int launcher_formats = 2130771968;
    public static int launcher_graphics_modes = 2130771969;
    public static int launcher_resolutions = 2130771970;

    private array() {}
  }

  public static final class color {
    public static int launcher_icon_background = 2130837504;

    private color() {}
  }

  public static final class drawable {
    public static int ic_game_continue = 2130903040;
    public static int ic_game_pause = 2130903041;
    public static int ic_game_reload = 2130903042;
    public static int ic_launcher_online = 2130903043;
    public static int launcher_art = 2130903044;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130968576;

    private mipmap() {}
  }

  public static final class string {
    public static int driver_crashed = 2131034112;
    public static int driver_failed = 2131034113;
    public static int driver_failed_title = 2131034114;
    public static int driver_gpu = 2131034115;
    public static int driver_gpu_unknown = 2131034116;
    public static int driver_help = 2131034117;
    public static int driver_install = 2131034118;
    public static int driver_installed = 2131034119;
    public static int driver_installing = 2131034120;
    public static int driver_invalid_package = 2131034121;
    public static int driver_label = 2131034122;
    public static int driver_remove = 2131034123;
    public static int driver_remove_confirm = 2131034124;
    public static int driver_system = 2131034125;
    public static int driver_unreadable = 2131034126;
    public static int driver_wrong_arch = 2131034127;
    public static int import_exists = 2131034128;
    public static int import_invalid_header = 2131034129;
    public static int import_invalid_name = 2131034130;
    public static int import_invalid_offset = 2131034131;
    public static int import_invalid_signature = 2131034132;
    public static int import_missing_exe = 2131034133;
    public static int import_missing_folder = 2131034134;
    public static int import_missing_sound = 2131034135;
    public static int import_unreadable_file = 2131034136;
    public static int import_unreadable_folder = 2131034137;
    public static int import_wrong_arch = 2131034138;
    public static int launcher_code_help = 2131034139;
    public static int launcher_code_title = 2131034140;
    public static int launcher_copied = 2131034141;
    public static int launcher_copying = 2131034142;
    public static int launcher_data = 2131034143;
    public static int launcher_format = 2131034144;
    public static int launcher_graphics_mode = 2131034145;
    public static int launcher_import = 2131034146;
    public static int launcher_import_error = 2131034147;
    public static int launcher_language = 2131034148;
    public static int launcher_needs_data = 2131034149;
    public static int launcher_no_picker = 2131034150;
    public static int launcher_ok = 2131034151;
    public static int launcher_online = 2131034152;
    public static int launcher_online_help = 2131034153;
    public static int launcher_play = 2131034154;
    public static int launcher_ready = 2131034155;
    public static int launcher_resolution = 2131034156;
    public static int launcher_scene_error = 2131034157;
    public static int launcher_settings = 2131034158;
    public static int launcher_sound = 2131034159;
    public static int report_copied = 2131034160;
    public static int report_copy = 2131034161;
    public static int report_instruction = 2131034162;
    public static int report_issue_intro = 2131034163;
    public static int report_issue_title = 2131034164;
    public static int report_no_browser = 2131034165;
    public static int report_open = 2131034166;
    public static int report_option = 2131034167;
    public static int report_title = 2131034168;

    private string() {}
  }

  public static final class xml {
    public static int game_mode_config = 2131099648;

    private xml() {}
  }
}
