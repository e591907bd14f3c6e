package galberel.rubyversionrom.gbaemulator;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
