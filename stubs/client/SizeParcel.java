/* Stand-in for a parcel type of the Google Mobile Ads SDK (the SDK is not served here): type only. */
package client;

public final class SizeParcel {
}
