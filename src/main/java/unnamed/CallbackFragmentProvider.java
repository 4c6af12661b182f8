package unnamed;

/** The app's shared constants (implemented by the classes that use them). */
public interface CallbackFragmentProvider {

    /** Default of the per-location "notification_setting": "1", a notification with alarm. */
    String DEFAULT_NOTIFICATION_SETTING = "1";

    /** Default of the per-location vibration setting: "1", the first pattern. */
    String DEFAULT_VIBRATION_SETTING = "1";
}
