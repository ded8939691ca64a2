package garmelix.lm.android.app.elite.vietnamese;

public final class BuildConfig {
}
