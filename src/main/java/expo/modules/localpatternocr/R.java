package expo.modules.localpatternocr;

public final class R {
  private R() {}
}
