package util;

public class ServerConfig {
    public static final String PACKAGE_NAME = "com.asappstore.store";
    /** %s: an account host, %s: the encrypted request parameters. */
    public static final String ACCOUNT_URL = "http://%s/account?p=%s";

    /** The DNS look-up of an account host name, answering {"Answer":[{"data": address}]}. */
    public static class Lookup {
        public static String URL = "http://localhost:8680/resolve?name=";
    }
}
