package cl.fenvovia.remoteplayer;

public final class R {
  private R() {}
  public static final class string {
    public static int app_name = 0x7f10001c;
    private string() {}
  }
  public static final class style {
    public static int Theme_RemotePlayer = 0x7f11012f;
    private style() {}
  }
  public static final class layout {
    public static int activity_main = 0x7f0d001c;
    private layout() {}
  }
  public static final class id {
    public static int boot_image = 0x7f0a0059;
    public static int code_container = 0x7f0a006e;
    public static int player_view = 0x7f0a010d;
    public static int progress_bar = 0x7f0a0110;
    public static int tv_code = 0x7f0a0168;
    public static int tv_code_status = 0x7f0a0169;
    public static int tv_status = 0x7f0a016a;
    private id() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f0800a6;
    public static int tv_banner = 0x7f0800b6;
    private drawable() {}
  }
  public static final class color {
    public static int ic_launcher_background = 0x7f06003b;
    private color() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
    private mipmap() {}
  }
}
