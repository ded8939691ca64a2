package garmelix.lm.android.app.spanish;

public final class BuildConfig {
}
