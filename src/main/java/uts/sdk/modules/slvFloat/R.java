package uts.sdk.modules.slvFloat;

public final class R {

  private R() {}
}
