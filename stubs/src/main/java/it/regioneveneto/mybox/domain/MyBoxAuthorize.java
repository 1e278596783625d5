// Replacement, in stubs/, for the MyBoxAuthorize class of the MyBox client library, which no registry
// serves: the client key and secret of a token request.
package it.regioneveneto.mybox.domain;

public class MyBoxAuthorize {

	private String clientKey;
	private String clientSecret;

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
}
