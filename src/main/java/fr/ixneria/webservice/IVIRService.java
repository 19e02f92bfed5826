/*
 * A JAX-WS endpoint interface declaring two SOAP operations: one takes a batch of requests and
 * answers with an ArlLot, the other takes a LotDemandes and answers with a ResultatGlobal. Both
 * read the same three SOAP headers (WS-Security, ContexteLPS and the WS-Addressing MessageID)
 * alongside a single body element, and both declare Erreur, which JAX-WS maps to a WSDL fault.
 */
package fr.ixneria.webservice;

import fr.ixneria.insilot2.arl.ArlLot;
import fr.ixneria.insilot2.iresultatlot.ResultatGlobal;
import fr.ixneria.insilot2.requetelot.LotDemandesReq;
import fr.ixneria.mra.communlot.LotDemandes;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;

import siram.lps.ctxlps.ContexteLPS;

/**
 * With BARE style, the body parameter is itself the body element, with no operation wrapper, so
 * each method may have only one non-header parameter. XmlSeeAlso registers these ObjectFactory
 * classes in the JAXB context, so types that appear only inside headers, such as SAML, signature
 * and encryption elements, can still be bound.
 */
@WebService(targetNamespace = "http://www.ixneria.fr/webservice", name = "IVIRService")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({fr.ixneria.insilot2.arl.ObjectFactory.class, fr.ixneria.insilot2.requetelot.ObjectFactory.class, oasis.names.tc.saml._2_0.assertion.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory.class, org.w3._2000._09.xmldsig.ObjectFactory.class, org.w3._2001._04.xmlenc.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._08.addressing.ObjectFactory.class, siram.ObjectFactory.class, siram.bam.ctxbam.ObjectFactory.class, siram.lps.ctxlps.ObjectFactory.class})
public interface IVIRService {


    // The SOAPAction value selects this operation. Namespaces are matched as exact strings, so the
    // different casing between the request namespace and the result namespace here is significant.
    @WebMethod(action = "urn:ServiceVerificationIdentiteCertifieeLot:1.0.0:verifierInsLotDepot")
    @WebResult(name = "ArlDuLotDemandes", targetNamespace = "http://www.ixneria.fr/INSiLOt2/ARL", partName = "verifierInsLotArl")
    public ArlLot verifierInsLotDepot(

            @WebParam(partName = "verifierInsLotDepot", name = "LotDeRequetes", targetNamespace = "http://www.ixneria.fr/INSiLot2/RequeteLot")
            LotDemandesReq lotDemandes,

            @WebParam(partName = "NO1_Security", name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true)
            TypeSecurity typeSecurity,

            @WebParam(partName = "NO1_ContexteLPS", name = "ContexteLPS", targetNamespace = "urn:siram:lps:ctxlps", header = true)
            ContexteLPS contexteLPS,

            @WebParam(partName = "NO1_MessageID", name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true)
            AttributedURIType attribute)

            throws Erreur;

    // The headers are declared exactly as in verifierInsLotDepot. The body element is RappelIdLot
    // in the Retrait namespace, and the result is returned as LeResultatDuLot.
    @WebMethod(action = "urn:ServiceVerificationIdentiteCertifieeLot:1.0.0:verifierInsLotRetrait")
    @WebResult(name = "LeResultatDuLot", targetNamespace = "http://www.ixneria.fr/INSiLOt2/iResultatLot", partName = "verifierInsLotResponse")
    public ResultatGlobal verifierInsLotRetrait(

            @WebParam(partName = "verifierInsLotRetrait", name = "RappelIdLot", targetNamespace = "http://www.ixneria.fr/INSiLot2/Retrait")
            LotDemandes lotDemandes,

            @WebParam(partName = "NO1_Security", name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true)
            TypeSecurity typeSecurity,

            @WebParam(partName = "NO1_ContexteLPS", name = "ContexteLPS", targetNamespace = "urn:siram:lps:ctxlps", header = true)
            ContexteLPS contexteLPS,

            @WebParam(partName = "NO1_MessageID", name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true)
            AttributedURIType attribute)
            throws Erreur;

}
