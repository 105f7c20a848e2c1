package cyou.joiplay.runtime.rpgmaker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cyou.joiplay.runtime.rpgmaker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "patreon";
  public static final int VERSION_CODE = 12200;
  public static final String VERSION_NAME = "1.22.00-patreon";
}
