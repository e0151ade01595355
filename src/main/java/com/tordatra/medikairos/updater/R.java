package com.tordatra.medikairos.updater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f040002;
    public static int purple_200 = 0x7f04002f;
    public static int purple_500 = 0x7f040030;
    public static int purple_700 = 0x7f040031;
    public static int teal_200 = 0x7f040032;
    public static int teal_700 = 0x7f040033;
    public static int white = 0x7f040036;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_circle_medikairos = 0x7f060027;
    public static int ic_launcher_background = 0x7f060028;
    public static int ic_launcher_foreground = 0x7f060029;
  }

  public static final class layout {
    private layout() {}

    public static int glance_default_layout = 0x7f0a0156;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_MediKairosUpdater = 0x7f0e0029;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int medikairos_widget_info = 0x7f100002;
  }
}
