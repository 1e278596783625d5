// Replacement, in stubs/, for the Errore class of the MyBox client library, which no registry serves:
// one error of a MyBox answer.
package it.regioneveneto.mybox.domain;

public class Errore {
}
