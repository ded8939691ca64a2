package garmelix.lm.android.app.portuguese;

public final class BuildConfig {
}
