// Replacement, in stubs/, for the IntestazioneRisposta class of the MyBox client library, which no
// registry serves: the header of a MyBox answer, with its errors (never null).
package it.regioneveneto.mybox.domain;

import java.util.ArrayList;
import java.util.List;

public class IntestazioneRisposta {

	private final List<Errore> errori = new ArrayList<Errore>();

	public List<Errore> getErrori() {
		return errori;
	}
}
