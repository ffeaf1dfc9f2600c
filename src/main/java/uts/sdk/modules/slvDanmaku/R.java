package uts.sdk.modules.slvDanmaku;

public final class R {

  private R() {}

  public static final class string {

    public static int slv_danmaku_desc = 2131624259;

    public static int slv_danmaku_label = 2131624260;

    private string() {}
  }

  public static final class xml {

    public static int slv_danmaku_config = 2131820546;

    private xml() {}
  }
}
