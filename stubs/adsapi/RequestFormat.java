/* Stand-in for the Google Mobile Ads SDK's ad format (the SDK is not served here): type only. */
package adsapi;

public final class RequestFormat {
}
