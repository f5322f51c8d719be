/* Stand-in for the Google Mobile Ads SDK's internal request data that an AdRequest carries (the SDK is not served here): type only. */
package adsinternal;

public final class RequestData {
}
