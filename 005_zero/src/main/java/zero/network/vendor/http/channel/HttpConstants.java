/*
 * Shared HTTP strings: the Content-Type header name and the chunked transfer-encoding value.
 */
package zero.network.vendor.http.channel;

public interface HttpConstants {
	String HDR_CONTENT_TYPE = "Content-Type";
	String TRANSFER_ENCODING_CHUNKED = "chunked";
}
