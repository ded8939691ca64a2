package garmelix.lm.android.app.elite.spanish;

public final class BuildConfig {
}
