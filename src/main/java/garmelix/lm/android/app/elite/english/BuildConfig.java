package garmelix.lm.android.app.elite.english;

public final class BuildConfig {
}
