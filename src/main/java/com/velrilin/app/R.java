package com.velrilin.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131165328;
    public static int ic_launcher_foreground = 2131165329;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131689500;
  }
  public static final class style {
    private style() {}
    public static int Theme_Velrilin = 2131755636;
  }
  public static final class xml {
    private xml() {}
    public static int file_paths = 2131886080;
  }
}
