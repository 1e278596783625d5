// Replacement, in stubs/, for the MyBoxAuthorizeRisposta class of the MyBox client library, which no
// registry serves: the answer to a token request.
package it.regioneveneto.mybox.domain;

public class MyBoxAuthorizeRisposta {

	private final IntestazioneRisposta intestazioneRisposta = new IntestazioneRisposta();
	private String tokenRisposta;

	public IntestazioneRisposta getIntestazioneRisposta() {
		return intestazioneRisposta;
	}

	public String getTokenRisposta() {
		return tokenRisposta;
	}

	public void setTokenRisposta(String tokenRisposta) {
		this.tokenRisposta = tokenRisposta;
	}
}
