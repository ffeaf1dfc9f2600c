package uts.sdk.modules.slvTts;

public final class R {

  private R() {}
}
