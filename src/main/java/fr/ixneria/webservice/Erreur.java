/*
 * A checked exception that carries only a message; the service interface methods declare it in
 * their throws clauses as their SOAP fault.
 */
package fr.ixneria.webservice;

/**
 * Fault that the INSi operations declare. It maps no fault detail, so a refusal from the service,
 * whose detail is a siram Erreur element, reaches the caller as a SOAPFaultException.
 */
public class Erreur extends Exception {

    private static final long serialVersionUID = 1L;

    public Erreur(String message) {
        super(message);
    }
}
