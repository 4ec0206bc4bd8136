package expo.modules.umenguappandroid;

public final class R {
  private R() {}
}
