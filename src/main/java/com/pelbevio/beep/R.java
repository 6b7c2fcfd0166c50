package com.pelbevio.beep;

/**
 * Resource IDs for the app module.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f060064;
  }

  public static final class color {
    private color() {}

    public static int beep_primary = 0x7f040021;
    public static int beep_on_primary = 0x7f040020;
    public static int beep_secondary = 0x7f040022;
    public static int ic_launcher_background = 0x7f040037;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0021;

    public static int home_tagline = 0x7f0d0031;
    public static int room_size_guidance = 0x7f0d0079;
    public static int start_room = 0x7f0d007d;

    public static int option_a_measure = 0x7f0d0073;
    public static int option_a_disclaimer = 0x7f0d0072;
    public static int kit_preferred = 0x7f0d0034;
    public static int no_ms_dq = 0x7f0d006e;
    public static int ar_assist_disclaimer = 0x7f0d0022;
    public static int walk_assist_disclaimer = 0x7f0d0084;

    public static int certified_metres_hint = 0x7f0d002a;
    public static int path_c_coming = 0x7f0d0074;

    public static int certify_course = 0x7f0d002b;

    public static int ritual_walk_certify_watch = 0x7f0d0078;
    public static int ritual_short = 0x7f0d0077;

    public static int stamp_cta = 0x7f0d007c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Beep = 0x7f0e010c;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int optiona_file_paths = 0x7f100002;
  }
}
