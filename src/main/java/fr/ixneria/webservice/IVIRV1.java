/*
 * Builds a JAX-WS Service from the WSDL resource and hands out typed IVIRService ports for it.
 */
package fr.ixneria.webservice;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;

/**
 * Client of the IVIR service, in SOAP 1.2, described by insi.wsdl on the classpath. The caller sets
 * the endpoint address.
 */
public class IVIRV1 {

    private static final QName PORT = new QName("http://www.ixneria.fr/webservice", "IVIRService");

    /**
     * The path is absolute, so insi.wsdl must sit at the classpath root; the WSDL is read once for
     * each IVIRV1 object.
     */
    private final Service service = Service.create(IVIRV1.class.getResource("/insi.wsdl"),
            new QName("http://www.ixneria.fr/webservice", "IVIRV1"));

    public IVIRService getIVIRService(WebServiceFeature... features) {
        return service.getPort(PORT, IVIRService.class, features);
    }
}
