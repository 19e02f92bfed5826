/*
 * Produces a signed SAML 2.0 Assertion for the health professional. It gets the card's keystore
 * from CartePSWithSunPkcs11 with the carrier code and picks the signature certificate. It then
 * builds the assertion as JAXB objects, with that certificate's subject DN as both Issuer and
 * NameID, marshals it into a new DOM document and signs it in place with XML-DSig. The signed
 * element is returned for insertion into a header, and its text is also kept in the static
 * assertionPSXml, which each call overwrites.
 */
package fr.raltara.segur.lps;

import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.ObjectFactory;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the PS's SAML 2.0 assertion from the JAXB objects and signs it with the signature key of
 * the CPS card.
 */
public class AssertionPSBuilder {

    private static Logger log = Logger.getLogger(AssertionPSBuilder.class);

    private static final String X509_SUBJECT_NAME = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";

    /** The signed assertion last built, as XML text. */
    public static String assertionPSXml;

    /**
     * Reads the card with codePorteur as its PIN and returns the signed Assertion element, which
     * belongs to a document of its own.
     */
    public Node buildAssertionPSFromWSDLObjects(String codePorteur) throws Exception {
        // The keystore is opened again on every call; the same codePorteur is used below as the
        // private key's password.
        KeyStore keystore = new CartePSWithSunPkcs11().getKeystore(codePorteur);

        // The signature certificate is the one whose first extended key usage ends in 4.
        String aliasSignature = null;
        X509Certificate cert = null;
        Enumeration<String> aliases = keystore.aliases();
        // The loop stops at the first match, so cert keeps the matching certificate. When nothing
        // matches, cert holds the last certificate examined, but the check below throws before
        // cert is used.
        while (aliases.hasMoreElements() && aliasSignature == null) {
            String alias = aliases.nextElement();
            cert = (X509Certificate) keystore.getCertificate(alias);
            // A certificate without the extension gives null and is skipped. Only the first usage
            // OID in the list is examined, so a certificate that lists the wanted usage further
            // down is not picked.
            if (cert.getExtendedKeyUsage() != null && cert.getExtendedKeyUsage().get(0).endsWith("4")) {
                aliasSignature = alias;
            }
        }
        // An empty keystore also ends up here, because the loop body never runs.
        if (aliasSignature == null) {
            throw new AssertionException("Certificat de signature CPS absent!");
        }
        // getName() returns the RFC 2253 form of the DN. The same string becomes both the Issuer
        // and the NameID, so the assertion names its own subject as issuer.
        String dn = cert.getSubjectX500Principal().getName();
        log.debug("Assertion PS pour " + dn);

        ObjectFactory factory = new ObjectFactory();
        NameIDType issuer = factory.createNameIDType();
        issuer.setValue(dn);
        NameIDType nameID = factory.createNameIDType();
        nameID.setFormat(X509_SUBJECT_NAME);
        nameID.setValue(dn);
        SubjectType subject = factory.createSubjectType();
        subject.getContent().add(factory.createNameID(nameID));
        AssertionType assertion = factory.createAssertionType();
        // An XML ID must be an NCName, and a UUID may begin with a digit, so the underscore keeps
        // the ID valid; the Reference below points at "#" plus this value.
        assertion.setID("_" + UUID.randomUUID());
        assertion.setVersion("2.0");
        // IssueInstant is the current local time, carrying the default time zone's offset taken
        // from the GregorianCalendar.
        assertion.setIssueInstant(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        assertion.setIssuer(issuer);
        assertion.setSubject(subject);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document document = dbf.newDocumentBuilder().newDocument();
        // Marshalling the JAXBElement returned by createAssertion, rather than the bare
        // AssertionType, gives the root element its Assertion name.
        JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion").createMarshaller()
                .marshal(factory.createAssertion(assertion), document);
        Element element = document.getDocumentElement();
        // Registering ID as an ID attribute lets the "#_…" reference resolve through
        // getElementById while signing. Without it, the signer cannot find the element to digest.
        element.setIdAttribute("ID", true);

        // Enveloped signature of the whole assertion, in exclusive canonical form so that it still
        // verifies once the assertion stands in the SOAP header. It goes before Subject, as SAML
        // orders them.
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
        // The transforms run in list order: the enveloped transform first removes the Signature
        // element from the digested content, then exclusive canonicalization fixes the bytes.
        List<Transform> transforms = List.of(
                signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
        // The digest is SHA-256; the two nulls leave the Reference without Type or Id attributes.
        Reference reference = signatureFactory.newReference("#" + assertion.getID(),
                signatureFactory.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
        SignedInfo signedInfo = signatureFactory.newSignedInfo(
                signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
        // KeyInfo carries the signature certificate itself, so a verifier can take the public key
        // from the message, as hasSignedAssertion in InsiServer does.
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(cert))));
        PrivateKey key = (PrivateKey) keystore.getKey(aliasSignature, codePorteur.toCharArray());
        // Insertion before getLastChild() holds only while Subject is the last child the
        // marshaller writes. Setting an element that comes after Subject in the schema, such as
        // Conditions, would move the Signature behind Subject.
        signatureFactory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, element, element.getLastChild()));

        StringWriter xml = new StringWriter();
        // A Transformer without a stylesheet copies the element to text unchanged, and the XML
        // declaration it adds stays in assertionPSXml. Placing the returned element in another
        // document needs importNode or adoptNode, because DOM refuses a node owned by a different
        // document.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(xml));
        assertionPSXml = xml.toString();
        return element;
    }
}
