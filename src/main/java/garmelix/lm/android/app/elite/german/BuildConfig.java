package garmelix.lm.android.app.elite.german;

public final class BuildConfig {
}
