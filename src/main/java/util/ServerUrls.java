package util;

/** The store's servers, tried in order; a run points them at its server. */
public class ServerUrls {
    public static String[] domains = {"localhost:8680"};
    public static String[] authHosts = {"localhost:8680"};

    public static class Templates {
        /** %s: a host of domains. */
        public static final String versionUrl = "http://%s/store/version";
        /** %s: a host of authHosts, %s: the encrypted request parameters. */
        public static final String authUrl = "http://%s/store/auth?p=%s";
    }
}
