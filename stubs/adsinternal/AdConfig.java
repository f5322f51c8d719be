/* Stand-in for the Google Mobile Ads SDK's generated query info (the SDK is not served here): it holds the query. */
package adsinternal;

public final class AdConfig {
    private final String query;

    public AdConfig(String query) {
        this.query = query;
    }

    public String getResponseInfo() {
        return query;
    }
}
