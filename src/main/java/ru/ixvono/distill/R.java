package ru.ixvono.distill;

public final class R {
  private R() {
  }

  public static final class color {
    public static int intro_background = 0x7f02000f;
    public static int launcher_pine = 0x7f020010;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_appearance = 0x7f040019;
    public static int ic_launcher = 0x7f040020;
    public static int ic_launcher_calculator = 0x7f040021;
    public static int ic_launcher_calculator_mono = 0x7f040022;
    public static int ic_mangal = 0x7f040023;
    public static int mangal_torg = 0x7f040025;
    public static int samogon_yug = 0x7f040033;
    public static int splash_poster = 0x7f040034;

    private drawable() {
    }
  }

  public static final class style {
    public static int Theme_Mangal_Starting = 0x7f0a0010;

    private style() {
    }
  }
}
