// Stand-in for the browser's cache request: names one URL and, once
// Cache.getInputStream has run, carries what the server said about it.
package netscape.net;

public class CacheRequest {
	String url;
	String mimeHint;
	String contentLength;
	String contentType;
	String lastModified;
	String location;

	public CacheRequest(String url) {
		this.url = url;
	}

	// Content type to report when the server sends none.
	public void setMimeTypeHint(String type) {
		mimeHint = type;
	}

	public String getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getLocation() {
		return location;
	}
}
