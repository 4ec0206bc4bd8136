package expo.modules.pindouvisionforeground;

public final class R {
  private R() {}
}
