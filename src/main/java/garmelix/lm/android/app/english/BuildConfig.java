package garmelix.lm.android.app.english;

public final class BuildConfig {
}
