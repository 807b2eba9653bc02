package quatezo.android.app;

/**
 * What the server tells of itself.
 */
public class ServerInfo {
    private static volatile String sServerAboutVersion = "";

    /**
     * The server's version text, "" until an answer named it.
     */
    public static String getServerAboutVersion() {
        return sServerAboutVersion;
    }

    public static void setServerAboutVersion(String version) {
        sServerAboutVersion = version;
    }
}
