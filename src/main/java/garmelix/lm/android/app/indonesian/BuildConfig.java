package garmelix.lm.android.app.indonesian;

public final class BuildConfig {
}
