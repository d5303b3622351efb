package de.pelnodor.tablet;

public final class R {
  private R() {}

  public static final class drawable {
    public static int smart_friseur_logo = 2130968595;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131427328;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131558400;
    public static int update_file_paths = 2131558401;

    private xml() {}
  }
}
