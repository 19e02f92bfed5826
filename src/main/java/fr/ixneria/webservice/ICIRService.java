/*
 * Declares the JAX-WS endpoint interface for the two INSi identity searches: one by identity
 * traits and one by carte Vitale. A port built from it, as ICIRV1 does, turns each call into a
 * SOAP request. Because the parameter style is BARE, each body parameter is the whole SOAP body
 * element, RECSANSVITALE or RECVITALE, and the RESULTAT element comes back as the return value.
 * The other four parameters travel as SOAP headers, so the caller must build Security,
 * ContexteLPS, MessageID and ContexteBAM before every call.
 */
package fr.ixneria.webservice;

import fr.ixneria.insirecsans.TraitsDIdentite;
import fr.ixneria.insirecvit.Beneficiaire;
import fr.ixneria.insiresultat.Resultat;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;

import siram.bam.ctxbam.ContexteBAM;
import siram.lps.ctxlps.ContexteLPS;

/**
 * Every generated ObjectFactory is listed here so that the JAXB context of the port also binds
 * types that the method signatures reach only indirectly, such as the SAML assertion and the XML
 * signature inside the Security header.
 */
@WebService(targetNamespace = "http://www.ixneria.fr/webservice", name = "ICIRService")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({fr.ixneria.insirecsans.ObjectFactory.class, fr.ixneria.insirecvit.ObjectFactory.class, fr.ixneria.insiresultat.ObjectFactory.class, oasis.names.tc.saml._2_0.assertion.ObjectFactory.class, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory.class, org.w3._2000._09.xmldsig.ObjectFactory.class, org.w3._2001._04.xmlenc.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._08.addressing.ObjectFactory.class, siram.ObjectFactory.class, siram.bam.ctxbam.ObjectFactory.class, siram.lps.ctxlps.ObjectFactory.class})
public interface ICIRService {

    // Both searches send the same four headers; the carte Vitale search also carries the Vitale
    // assertion in the Security header.
    @WebMethod(action = "urn:ServiceIdentiteCertifiee:1.0.0:rechercherInsAvecTraitsIdentite")
    @WebResult(name = "RESULTAT", targetNamespace = "http://www.ixneria.fr/INSiResultat", partName = "rechercherInsAvecTraitsIdentiteResponse")
    public Resultat rechercherInsAvecTraitsIdentite(

            @WebParam(partName = "rechercherInsAvecTraitsIdentite", name = "RECSANSVITALE", targetNamespace = "http://www.ixneria.fr/INSiRecSans")
            TraitsDIdentite traitsDIdentite,

            @WebParam(partName = "NO1_Security", name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true)
            TypeSecurity typeSecurity,

            @WebParam(partName = "NO1_ContexteLPS", name = "ContexteLPS", targetNamespace = "urn:siram:lps:ctxlps", header = true)
            ContexteLPS contexteLPS,

            @WebParam(partName = "NO1_MessageID", name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true)
            AttributedURIType attribute,

            @WebParam(partName = "NO1_ContexteBAM", name = "ContexteBAM", targetNamespace = "urn:siram:bam:ctxbam", header = true)
            ContexteBAM contexteBAM)

            throws Erreur;

    // This operation differs from the traits search only by its action URI and its RECVITALE body
    // element. The response has the same RESULTAT element and Resultat type, so one routine can
    // read the result of either search.
    @WebMethod(action = "urn:ServiceIdentiteCertifiee:1.0.0:rechercherInsAvecCarteVitale")
    @WebResult(name = "RESULTAT", targetNamespace = "http://www.ixneria.fr/INSiResultat", partName = "rechercherInsAvecCarteVitaleResponse")
    public Resultat rechercherInsAvecCarteVitale(

            @WebParam(partName = "rechercherInsAvecCarteVitale", name = "RECVITALE", targetNamespace = "http://www.ixneria.fr/INSiRecVit")
            Beneficiaire beneficiaire,

            @WebParam(partName = "NO1_Security", name = "Security", targetNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", header = true)
            TypeSecurity typeSecurity,

            @WebParam(partName = "NO1_ContexteLPS", name = "ContexteLPS", targetNamespace = "urn:siram:lps:ctxlps", header = true)
            ContexteLPS contexteLPS,

            @WebParam(partName = "NO1_MessageID", name = "MessageID", targetNamespace = "http://www.w3.org/2005/08/addressing", header = true)
            AttributedURIType attribute,

            @WebParam(partName = "NO1_ContexteBAM", name = "ContexteBAM", targetNamespace = "urn:siram:bam:ctxbam", header = true)
            ContexteBAM contexteBAM)

            throws Erreur;

}
