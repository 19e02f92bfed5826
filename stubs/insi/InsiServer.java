/*
 * Stand-in for the INSi teleservice, not the real service: an HTTPS SOAP 1.2 server on
 * 127.0.0.1:443, path /lps, that answers the five operations GetINS calls from the identities of
 * stubs/registre.csv. Start it from the project's root after stubs/setup.
 */
package insi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers INSi searches, verifications and batches from the lines of stubs/registre.csv, read once
 * at start, not from the real service's registry, so an identity exists here only if that file
 * lists it, NIR first and then the five traits in TRAITS order. Each request is parsed as XML and
 * dispatched on the local name of its first Body element; the reply is a SOAP 1.2 body, or a
 * sender fault with HTTP 500 on a Refus. Batches are kept only in this process's memory under a
 * random ID, and their results are computed each time that ID is recalled.
 */
public class InsiServer implements HttpHandler {

    private static final String IXNERIA = "http://www.ixneria.fr/";
    private static final List<String> TRAITS = List.of("NomNaissance", "Prenom", "Sexe", "DateNaissance", "LieuNaissance");

    /** A request that the service refuses, with the code of its Erreur. */
    private static class Refus extends Exception {
        private final String code;

        Refus(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final List<String[]> registre;
    private final Map<String, List<Element>> lots = new ConcurrentHashMap<>();

    private InsiServer(List<String[]> registre) {
        this.registre = registre;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("INSi stand-in on https://127.0.0.1:443/lps");
    }

    /** Starts the server with the certificates of stubs/setup; clients may present a certificate. */
    public static HttpsServer start() throws Exception {
        char[] password = "password".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keystore("stubs/server.p12", password), password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keystore("run/Certificates/INSI-AUTO/certificat.p12", password));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = ssl.getDefaultSSLParameters();
                sslParams.setWantClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        List<String[]> registre = Files.readAllLines(Path.of("stubs/registre.csv")).stream()
                .filter(line -> !line.startsWith("#")).map(line -> line.split(";")).collect(Collectors.toList());
        server.createContext("/lps", new InsiServer(registre));
        server.start();
        return server;
    }

    private static KeyStore keystore(String path, char[] password) throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keystore.load(in, password);
        }
        return keystore;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document request = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
            SOAPMessage response = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
            int status = 200;
            try {
                answer(request, (HttpsExchange) exchange, response.getSOAPBody());
            } catch (Refus refus) {
                status = 500;
                response.getSOAPBody().removeContents();
                SOAPFault fault = response.getSOAPBody().addFault(SOAPConstants.SOAP_SENDER_FAULT, refus.getMessage());
                SOAPElement erreur = fault.addDetail().addDetailEntry(new QName("urn:siram", "Erreur", "siram"));
                erreur.setAttribute("code", refus.code);
                erreur.setAttribute("severite", "erreur");
                erreur.setAttribute("messageID", text(request.getDocumentElement(), "MessageID"));
                erreur.addTextNode(refus.getMessage());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.writeTo(out);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(status, out.size());
            exchange.getResponseBody().write(out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    /** Serves the operation that the body element names, into the response body. */
    private void answer(Document request, HttpsExchange exchange, SOAPElement body) throws Exception {
        if (!hasClientCertificate(exchange) && !hasSignedAssertion(request)) {
            throw new Refus("insi_401", "Ni assertion PS signée ni certificat client");
        }
        Element in = firstChild((Element) request.getElementsByTagNameNS("*", "Body").item(0));
        switch (in.getLocalName()) {
        case "RECSANSVITALE":
            recherche(body, find(null, complete(in), TRAITS));
            break;
        case "RECVITALE":
            String nir = text((Element) request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0), "NameID");
            recherche(body, find(nir, in, List.of("DateNaissance")));
            break;
        case "Requete":
            verification(add(body, IXNERIA + "INSiLOt2/RepUnitaire", "Resultat", null), complete(in));
            break;
        case "LotDeRequetes":
            List<Element> requetes = new ArrayList<>();
            for (Node n = in.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("Requete".equals(n.getLocalName())) {
                    requetes.add(complete((Element) n));
                }
            }
            String idLot = UUID.randomUUID().toString();
            lots.put(idLot, requetes);
            SOAPElement arl = add(body, IXNERIA + "INSiLOt2/ARL", "ArlDuLotDemandes", null);
            add(add(arl, null, "RappelIdLot", null), IXNERIA + "MRA/CommunLot", "IdLot", idLot);
            break;
        case "RappelIdLot":
            String lot = text(in, "IdLot");
            if (!lots.containsKey(lot)) {
                throw new Refus("insi_404", "Lot inconnu : " + lot);
            }
            SOAPElement global = add(body, IXNERIA + "INSiLOt2/iResultatLot", "LeResultatDuLot", null);
            add(add(global, null, "RappelIdLot", null), IXNERIA + "MRA/CommunLot", "IdLot", lot);
            for (Element requete : lots.get(lot)) {
                verification(add(global, null, "Resultat", null), requete);
            }
            break;
        default:
            throw new Refus("insi_400", "Opération inconnue : " + in.getLocalName());
        }
    }

    /** The answer to a search: found or not found, and the identity found. */
    private static void recherche(SOAPElement body, String[] identite) throws SOAPException {
        SOAPElement resultat = add(body, IXNERIA + "INSiResultat", "RESULTAT", null);
        SOAPElement cr = add(resultat, null, "CR", null);
        add(cr, null, "CodeCR", identite == null ? "01" : "00");
        add(cr, null, "LibelleCR", identite == null ? "Aucune identite trouvee" : "Identite trouvee");
        if (identite != null) {
            SOAPElement individu = add(resultat, null, "INDIVIDU", null);
            add(add(add(individu, null, "INSACTIF", null), null, "IdIndividu", null), null, "NumIdentifiant", identite[0]);
            SOAPElement tiq = add(individu, null, "TIQ", null);
            for (int i = 0; i < TRAITS.size(); i++) {
                add(tiq, null, TRAITS.get(i), identite[i + 1]);
            }
        }
    }

    /** The answer to a verification: confirmed when the NIR sent belongs to the traits sent. */
    private void verification(SOAPElement resultat, Element requete) throws SOAPException {
        String nir = text(requete, "NumIdentifiant");
        boolean confirmee = find(nir, requete, TRAITS) != null;
        SOAPElement cr = add(add(resultat, IXNERIA + "INSiLOt2/RepUnitaire", "CrUnitaire", null), null, "CR", null);
        add(cr, null, "Code", confirmee ? "00" : "01");
        add(cr, null, "Libelle", confirmee ? "Identite confirmee" : "Identite non confirmee");
        add(add(add(resultat, IXNERIA + "INSiLOt2/RepUnitaire", "IndividuReq", null), null, "IdIndividu", null), null, "NumIdentifiant", nir);
    }

    /** The registry's identity whose NIR (unless null) and traits match the request's; an empty trait matches all. */
    private String[] find(String nir, Element request, List<String> traits) {
        for (String[] identite : registre) {
            boolean match = nir == null || identite[0].equals(nir);
            for (String trait : traits) {
                String value = text(request, trait);
                match &= value.isEmpty() || identite[1 + TRAITS.indexOf(trait)].equalsIgnoreCase(value);
            }
            if (match) {
                return identite;
            }
        }
        return null;
    }

    /** Refuses traits without a birth name or a birth date. */
    private static Element complete(Element traits) throws Refus {
        if (text(traits, "NomNaissance").isEmpty() || text(traits, "DateNaissance").isEmpty()) {
            throw new Refus("insi_102", "Traits d'identite incomplets");
        }
        return traits;
    }

    private static boolean hasClientCertificate(HttpsExchange exchange) {
        try {
            return exchange.getSSLSession().getPeerCertificates().length > 0;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    /** Whether an Assertion carries an enveloped signature that verifies with the certificate in it. */
    private static boolean hasSignedAssertion(Document request) throws Exception {
        NodeList signatures = request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            Element signature = (Element) signatures.item(i);
            Element assertion = (Element) signature.getParentNode();
            if (!"Assertion".equals(assertion.getLocalName())) {
                continue;
            }
            assertion.setIdAttribute("ID", true);
            byte[] der = Base64.getMimeDecoder().decode(text(signature, "X509Certificate"));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
            if (XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
                return true;
            }
        }
        return false;
    }

    private static Element firstChild(Element parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /** The text of the first descendant of that local name, or "" when there is none. */
    private static String text(Element parent, String localName) {
        Node n = parent.getElementsByTagNameNS("*", localName).item(0);
        return n == null ? "" : n.getTextContent().trim();
    }

    /** Adds a child element, in the parent's namespace unless one is given. */
    private static SOAPElement add(SOAPElement parent, String namespace, String name, String text) throws SOAPException {
        SOAPElement child = parent.addChildElement(new QName(namespace == null ? parent.getNamespaceURI() : namespace, name, "ns"));
        return text == null ? child : child.addTextNode(text);
    }
}
