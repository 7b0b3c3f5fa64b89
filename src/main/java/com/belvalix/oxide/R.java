package com.belvalix.oxide;

/**
 * Wrapper class for Android resources.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int ic_launcher_background = 0x7f020005;

    public static int purple_200 = 0x7f020008;

    public static int purple_500 = 0x7f020009;

    public static int purple_700 = 0x7f02000a;

    public static int teal_200 = 0x7f02000b;

    public static int teal_700 = 0x7f02000c;

    public static int white = 0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040008;

    public static int ic_oxide_letters = 0x7f040009;

    public static int ic_oxide_logo = 0x7f04000a;

    public static int ic_oxide_text = 0x7f04000b;

    public static int ic_oxide_triangle = 0x7f04000c;

    public static int oxide_logo_letter_blk_03_nobg = 0x7f04001a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_background = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class raw {
    private raw() {}

    public static int logotextured = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_Oxide = 0x7f0b0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    public static int network_security_config = 0x7f0d0002;
  }
}
