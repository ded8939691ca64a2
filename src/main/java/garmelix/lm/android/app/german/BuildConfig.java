package garmelix.lm.android.app.german;

public final class BuildConfig {
}
