package garmelix.lm.android.app.vietnamese;

public final class BuildConfig {
}
