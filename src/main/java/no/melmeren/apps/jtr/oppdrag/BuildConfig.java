package no.melmeren.apps.jtr.oppdrag;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "no.xplorit.zapit.rapportering.staging";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "stagingflavor";

  public static final int VERSION_CODE = 46;

  public static final String VERSION_NAME = "V7.24-staging";
}
