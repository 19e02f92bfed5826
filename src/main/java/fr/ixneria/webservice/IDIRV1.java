/*
 * Builds a JAX-WS Service from the WSDL resource and hands out typed IDIRService ports for it.
 */
package fr.ixneria.webservice;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;

/**
 * Client of the IDIR service, in SOAP 1.2, described by insi.wsdl on the classpath. The caller sets
 * the endpoint address.
 */
public class IDIRV1 {

    private static final QName PORT = new QName("http://www.ixneria.fr/webservice", "IDIRService");

    /**
     * The path is absolute, so insi.wsdl must sit at the classpath root; the WSDL is read once for
     * each IDIRV1 object.
     */
    private final Service service = Service.create(IDIRV1.class.getResource("/insi.wsdl"),
            new QName("http://www.ixneria.fr/webservice", "IDIRV1"));

    public IDIRService getIDIRService(WebServiceFeature... features) {
        return service.getPort(PORT, IDIRService.class, features);
    }
}
