package garmelix.lm.android.app.elite.portuguese;

public final class BuildConfig {
}
