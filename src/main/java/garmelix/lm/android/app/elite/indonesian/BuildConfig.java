package garmelix.lm.android.app.elite.indonesian;

public final class BuildConfig {
}
