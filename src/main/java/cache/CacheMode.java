/*
 * The one cache mode that HttpClient.cache takes as its argument.
 */
package cache;

/** How a request may use a cache: the client keeps none, so every request goes to the network. */
public enum CacheMode {
    NO_CACHE
}
