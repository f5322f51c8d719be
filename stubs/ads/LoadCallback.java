/* Stand-in for the Google Mobile Ads SDK's query-info callback (the SDK is not served here). */
package ads;

public abstract class LoadCallback {
    public abstract void onFailure(String error);
}
