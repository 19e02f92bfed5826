/*
 * Builds a JAX-WS Service from the WSDL resource and hands out typed ICIRService ports for it.
 */
package fr.ixneria.webservice;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;

/**
 * Client of the ICIR service, in SOAP 1.2, described by insi.wsdl on the classpath. The caller sets
 * the endpoint address.
 */
public class ICIRV1 {

    private static final QName PORT = new QName("http://www.ixneria.fr/webservice", "ICIRService");

    /**
     * The path is absolute, so insi.wsdl must sit at the classpath root; the WSDL is read once for
     * each ICIRV1 object.
     */
    private final Service service = Service.create(ICIRV1.class.getResource("/insi.wsdl"),
            new QName("http://www.ixneria.fr/webservice", "ICIRV1"));

    public ICIRService getICIRService(WebServiceFeature... features) {
        return service.getPort(PORT, ICIRService.class, features);
    }
}
