// Replacement, in stubs/, for the MyBoxClient class of the MyBox client library, which no registry
// serves. It posts the client key and secret, form encoded, to the service endpoint with
// HttpURLConnection (so the JVM's http.proxyHost/http.proxyPort apply) and builds the answer from the
// server's: the token on status 200, one Errore on any other status.
package it.regioneveneto.mybox.client;

import it.regioneveneto.mybox.domain.Errore;
import it.regioneveneto.mybox.domain.MyBoxAuthorize;
import it.regioneveneto.mybox.domain.MyBoxAuthorizeRisposta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class MyBoxClient {

	private String myBoxPortEndpointURL;

	public void setMyBoxPortEndpointURL(String myBoxPortEndpointURL) {
		this.myBoxPortEndpointURL = myBoxPortEndpointURL;
	}

	public MyBoxAuthorizeRisposta myBoxAuthorize(MyBoxAuthorize authorize) throws IOException {
		String body = new StringBuilder("clientKey=").append(URLEncoder.encode(authorize.getClientKey(), "UTF-8"))
				.append("&clientSecret=").append(URLEncoder.encode(authorize.getClientSecret(), "UTF-8")).toString();

		HttpURLConnection connection = (HttpURLConnection) new URL(myBoxPortEndpointURL).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body.getBytes("UTF-8"));
		} finally {
			out.close();
		}

		MyBoxAuthorizeRisposta risposta = new MyBoxAuthorizeRisposta();
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream in = connection.getInputStream();
			try {
				risposta.setTokenRisposta(IOUtils.toString(in, "UTF-8"));
			} finally {
				in.close();
			}
		} else {
			risposta.getIntestazioneRisposta().getErrori().add(new Errore());
		}
		connection.disconnect();
		return risposta;
	}
}
