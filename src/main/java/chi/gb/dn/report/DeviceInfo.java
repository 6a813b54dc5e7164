package chi.gb.dn.report;

/** What a crash trace says of the device and the app; CrashReporter fills it at start. */
public class DeviceInfo {
    public static String versionName = "", packageName = "", filesDir = "", model = "", release = "";
}
