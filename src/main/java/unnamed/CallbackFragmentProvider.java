package unnamed;

/** Constants shared by the app's components. */
public interface CallbackFragmentProvider {

    /** Default of the per-location "notification_setting": "1", a notification with alarm. */
    String DEFAULT_NOTIFICATION_SETTING = "1";

    /** Default of the per-location vibration setting: "1", the first pattern. */
    String DEFAULT_VIBRATION_SETTING = "1";
}
