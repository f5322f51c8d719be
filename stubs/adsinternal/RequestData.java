package adsinternal;

/** Stand-in for the Google Mobile Ads SDK's internal request data (the SDK is not served here): type only. */
public final class RequestData {
}
