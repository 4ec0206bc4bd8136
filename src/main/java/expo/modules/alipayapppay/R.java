package expo.modules.alipayapppay;

public final class R {
  private R() {}
}
