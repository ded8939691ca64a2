package garmelix.lm.android.app.elite;

public final class BuildConfig {
}
