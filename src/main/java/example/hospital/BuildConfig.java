package example.hospital;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
