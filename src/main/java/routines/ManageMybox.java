/*
 * Gets an access token from the MyBox service and moves files to and from it over HTTP, logging
 * each step. requestAutorizationToken sends the client key and secret through MyBoxClient and
 * returns the token. The caller must put that token into the authorizationToken query parameter of
 * the transfer URL, as main does, before calling a transfer method. retriveFile and downloadFile
 * save a remote file locally, and uploadFile posts a local file as a multipart form. Each URL or
 * request line passes through nascondiToken before it is logged, so the token never appears in
 * clear.
 */
package routines;

import it.regioneveneto.mybox.client.MyBoxClient;
import it.regioneveneto.mybox.domain.Errore;
import it.regioneveneto.mybox.domain.IntestazioneRisposta;
import it.regioneveneto.mybox.domain.MyBoxAuthorize;
import it.regioneveneto.mybox.domain.MyBoxAuthorizeRisposta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ManageMybox {

	/**
	 * Instance logger named after the runtime class, so a subclass would log under its own name.
	 */
	Logger log = Logger.getLogger(this.getClass());

	public static void main(String[] args) throws Exception {
		ManageMybox manageMybox = new ManageMybox();

		// The token comes first because the download URL below carries it as a query parameter.
		String authorizationToken = manageMybox.requestAutorizationToken("CLIENT_KEY_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", "http://mybox.example/mybox/services/MyBox");
		
		String url = new StringBuilder("http://mybox.example/mybox/rest/download.html?").append("authorizationToken=").append(authorizationToken).append("&fileName=/AVVISATURA_DIGITALE/IN/80007580279_80015770235_20161128_03_AV_ACK.zip").toString();
		
		String filePath = "D:/E45/DATA/AVVISATURA_DIGITALE/C_D530/AV_ACK_FROM_AGID//80007580279_80015770235_20161128_03_AV_ACK.zip";
		
		manageMybox.retriveFile(url, filePath); 
	}


	/**
	 * Returns the URL or request line with the value of authorizationToken shown as asterisks, as
	 * the token is logged.
	 */
	private static String nascondiToken(Object url) {
		// Keeps the parameter name and replaces only its value, up to the next ampersand or
		// whitespace, so later parameters stay readable: "x?authorizationToken=abc&fileName=f"
		// becomes "x?authorizationToken=****&fileName=f". String.valueOf lets this take a
		// RequestLine as well as a String.
		return String.valueOf(url).replaceAll("(authorizationToken=)[^&\\s]*", "$1****");
	}


	/**
	 * Fetches the URL through java.net and writes the whole body to the file, replacing any
	 * existing file. A malformed URL or a failed read surfaces as an IOException.
	 */
	public void retriveFile(String urlString, String fileString) throws IOException{

		log.info("Init retriveFile ");
		log.info("Parametri: ");
		log.info(new StringBuilder("urlString ").append(nascondiToken(urlString)).toString());
		log.info(new StringBuilder("fileString ").append(fileString).toString());


		URL url = new URL(urlString);
		File file = new File(fileString);

		// Copies all bytes from the URL to the file
		FileUtils.copyURLToFile(url, file);
	}


	/**
	 * Sends a POST with no body and treats only status 200 as success. The body is then streamed
	 * into filePath. Any other status has its body consumed, the response and client closed, and
	 * an Exception thrown that carries the status code and reason phrase.
	 */
	public void downloadFile(String url, String filePath) throws Exception {

		log.info("Init downloadFile ");
		log.info("Parametri: ");
		log.info(new StringBuilder("url ").append(nascondiToken(url)).toString());
		log.info(new StringBuilder("filePath ").append(filePath).toString());

		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httppost = new HttpPost(url);
		log.info((new StringBuilder("executing request ")).append(nascondiToken(httppost.getRequestLine())).toString());
		CloseableHttpResponse response = httpclient.execute(httppost);

		HttpEntity entity = response.getEntity();

		// Statuses such as 201 or 204 also take the error branch.
		if (response.getStatusLine().getStatusCode() == 200) {
			log.info(new StringBuilder("Chiamata a mybox ha ritornato codice: ").append(response.getStatusLine().getStatusCode()).toString());
			log.info(new StringBuilder("Chiamata a mybox ha ritornato descrizione: ").append(response.getStatusLine().getReasonPhrase()).toString());


			InputStream instream = entity.getContent();
			BufferedOutputStream bos = null;
			try {

				// Reads from a stream and buffers the input
				BufferedInputStream bis = new BufferedInputStream(instream);
				// Read bytes to the output

				//Writes to a stream and buffers the output 
				bos = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
				// Copies one byte at a time, with both streams buffered so that most reads and
				// writes touch memory rather than the socket or the disk.
				int inByte;
				while((inByte = bis.read()) != -1)
					bos.write(inByte);
				bis.close();
				bos.close();
				log.info(new StringBuilder("File : ").append(filePath).append(" created!").toString());

			} finally {
				// Runs even if the copy fails, so the file handle and the response stream are
				// released on every path.
				if (bos != null) {
					bos.close();
				}
				instream.close();
			}

			httpclient.close();
		} else {

			//required to consume the data
			EntityUtils.consume(entity);

			log.error(new StringBuilder("Chiamata a mybox ha ritornato codice: ").append(response.getStatusLine().getStatusCode()).toString());
			log.error(new StringBuilder("Chiamata a mybox ha ritornato descrizione: ").append(response.getStatusLine().getReasonPhrase()).toString());

			//caso di errore

			response.close();
			httpclient.close();
			throw new Exception(new StringBuilder("Errore :: Chiamata a mybox ha ritornato codice: ").append(response.getStatusLine().getStatusCode()).append(",  descrizione: ").append(response.getStatusLine().getReasonPhrase()).toString());
		}
	}


	/**
	 * Wraps the key and secret in a MyBoxAuthorize request and sends it to the given endpoint. The
	 * header of the reply is checked first: any entry in its error list makes the call throw,
	 * whatever token came back. The key is logged, but the secret and the token appear only as
	 * asterisks.
	 */
	public String requestAutorizationToken(String myboxClientKey,String myboxClientSecret, String myBoxPortEndpointURL) throws Exception{

		log.info("Init requestAutorizationToken ");
		log.info("Parametri: ");
		log.info(new StringBuilder("myboxClientKey ").append(myboxClientKey).toString());
		log.info("myboxClientSecret ****");
		log.info(new StringBuilder("myBoxPortEndpointURL ").append(myBoxPortEndpointURL).toString());


		MyBoxAuthorize authorize = new MyBoxAuthorize();
		authorize.setClientKey(myboxClientKey);
		authorize.setClientSecret(myboxClientSecret);
		
		MyBoxClient myBoxClient = new MyBoxClient();
		myBoxClient.setMyBoxPortEndpointURL(myBoxPortEndpointURL);


		MyBoxAuthorizeRisposta risposta = myBoxClient.myBoxAuthorize(authorize);
		IntestazioneRisposta intestazioneRisposta = risposta.getIntestazioneRisposta();
	

		//Verifica se c'è qualche errore
		List<Errore> errori = intestazioneRisposta.getErrori();

		// One error in the list is enough to fail.
		if(!errori.isEmpty()){
			throw new Exception("Errore :: Probabilmente l'ente non pu\u00f2 contattare mybox");
		}
		
		log.info("Valore Token Risposta ****");

		return risposta.getTokenRisposta();
	}


	/**
	 * Posts the file as a multipart form with a single part named "bin". The method returns true
	 * on status 200 and throws on any other status, so a call that returns always yields true.
	 */
	public boolean uploadFile(String file, String url) throws Exception{

		log.info("Init uploadFile ");
		log.info("Parametri: ");
		log.info(new StringBuilder("file ").append(file).toString());
		log.info(new StringBuilder("url ").append(nascondiToken(url)).toString());

		boolean result = false;

		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			HttpPost httppost = new HttpPost(url);

			// The file is read when the request is sent, not here.
			FileBody bin = new FileBody(new File(file));

			HttpEntity reqEntity = MultipartEntityBuilder.create()
					.addPart("bin", bin)
					.build();


			httppost.setEntity(reqEntity);

			log.info((new StringBuilder("executing request ")).append(nascondiToken(httppost.getRequestLine())).toString());
			CloseableHttpResponse response = httpclient.execute(httppost);
			try {
				log.info(response.getStatusLine());
				HttpEntity resEntity = response.getEntity();

				//required to consume the data
				EntityUtils.consume(resEntity);

				log.info(new StringBuilder("Chiamata a mybox ha ritornato codice: ").append(response.getStatusLine().getStatusCode()).toString());
				log.info(new StringBuilder("Chiamata a mybox ha ritornato descrizione: ").append(response.getStatusLine().getReasonPhrase()).toString());

				if(response.getStatusLine().getStatusCode() == 200){
					 result = true;
				}else{
					throw new Exception(new StringBuilder("Errore :: Chiamata a mybox ha ritornato codice: ").append(response.getStatusLine().getStatusCode()).append(",  descrizione: ").append(response.getStatusLine().getReasonPhrase()).toString());
				}

			} finally {
				// Closed before the client in the outer finally, even when the status check
				// throws.
				response.close();
			}
		} finally {
			httpclient.close();
		}

		return result;
	}

}
