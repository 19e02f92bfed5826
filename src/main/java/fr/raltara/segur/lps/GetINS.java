/*
 * Runs one identity-service SOAP call from the command line and logs the result. init reads
 * Request.xml for the endpoint, the card holder code and the default menu choice. dnIssuer then
 * reads the signing certificate from the smart card over PKCS#11 and takes its CN, and the handle*
 * methods write that CN into the context XML files. Those files are then unmarshalled with JAXB
 * and, together with a request body unmarshalled from Request.xml, passed to the operation chosen
 * by a one-letter code. Before each call an operation sets useCPS and then calls setUpProxySSL,
 * which rebuilds the JVM-wide TLS socket factory for that mode.
 */
package fr.raltara.segur.lps;

import fr.ixneria.insilot2.arl.ArlLot;
import fr.ixneria.insilot2.repunitaire.Resultat;
import fr.ixneria.insilot2.requetelot.LotDemandesReq;
import fr.ixneria.insilot2.requeteunitaire.Requete;
import fr.ixneria.insirecsans.ObjectFactory;
import fr.ixneria.insirecsans.TraitsDIdentite;
import fr.ixneria.insirecvit.Beneficiaire;
import fr.ixneria.mra.communlot.LotDemandes;
import fr.ixneria.webservice.Erreur;
import fr.ixneria.webservice.ICIRService;
import fr.ixneria.webservice.ICIRV1;
import fr.ixneria.webservice.IDIRService;
import fr.ixneria.webservice.IDIRV1;
import fr.ixneria.webservice.IVIRService;
import fr.ixneria.webservice.IVIRV1;
import fr.raltara.segur.pkcs12.Pkcs12Impl;
import fr.raltara.segur.util.SSLKeyManagers;
import fr.raltara.segur.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.AddressingFeature;
import javax.xml.ws.soap.SOAPFaultException;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import siram.bam.ctxbam.ContexteBAM;
import siram.lps.ctxlps.ContexteLPS;

/**
 * Every member is static, so the parameters, the provider and the CPS flag are process-wide and
 * last for the whole run.
 */
public class GetINS {

	/** Variables de log **/
	private final static String FAUTE_SOAP_OPERATION_GET_INS = "Faute SOAP operation getINS - ";

	/**
	 * The log label constants below are joined directly to values with no separator, so a log line
	 * reads like "insActif<value>".
	 */
	private final static String LIBELLE_CR = "libelleCR";

	private final static String INS_ACTIF = "insActif";

	private final static String OPERATION_OK = "Operation OK ";

	/** autres constantes */
	private final static String UUID = "uuid:9f31eb3b-e39f-4518-a13f-07fdc262f925";

	/**
	 * This same debug text is logged by the single-request verification and by both batch cases.
	 */
	private static final String APPEL_OPERATION_VERIF_INS_AVEC_TRAIT_IDENTITE = "Appel operation VerifInsAvecTraitIdentite";

	private static final String RESULTAT_INS_REC_SANS_VITALE = "RESULTAT INSRecSansVitale = ";

	private static final String RECHERCHER_INS_AVEC_TRAITS_IDENTITE = "rechercherInsAvecTraitsIdentite";

	private static final String FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException ";

	/**
	 * The same file serves twice: init reads its parameter tags, and each operation unmarshals it
	 * again as the request body. It must therefore hold both the parameter elements and a root
	 * element of the type that operation expects.
	 */
	private final static String REQUEST_XML = "Request.xml";

	/**
	 * The operation name is appended to form the WS-Addressing action; for example this prefix
	 * plus "verifierInsAvecTraitsIdentite" gives
	 * "urn:ServiceIdentiteCertifiee:1.0.0:verifierInsAvecTraitsIdentite".
	 */
	private static final String PREFIXE_ACTION = "urn:ServiceIdentiteCertifiee:1.0.0:";

	private static Logger log = Logger.getLogger(GetINS.class);

	/**
	 * This is resolved once, when the class loads, and becomes the "library=" line of the PKCS#11
	 * configuration built by providerName.
	 */
	private final static String DEFAULT_LIBRARY = SystemUtil.getLibraryPath();

	/**
	 * This is the default menu choice, used when no argument is given. Only its first character is
	 * read, and null or empty falls back to "e".
	 */
	private static String webservice = "";
	/**
	 * This is the endpoint for the CPS search cases a and b. A null value, from a missing tag, or
	 * an empty value is replaced in main by the fixed URL before any call is made.
	 */
	private static String urlSoapServicesINSi = "";
	/**
	 * This is package-visible and is used as the PIN when the PKCS#11 keystore is loaded. If it is
	 * null, the load step in dnIssuer throws and the error reaches main as an AssertionException.
	 */
	static String codePorteur = "";
	/**
	 * This is set by dnIssuer and keeps the configured PKCS#11 provider for the rest of the run.
	 */
	private static Provider provider;
	/**
	 * When false, setUpProxySSL loads a client key from the PKCS#12 file. When true, it passes no
	 * key managers. Each operation sets it just before calling setUpProxySSL.
	 */
	private static boolean useCPS = false;

	/**
	 * Initialise la configuration des logs et charge les paramètres nécessaires
	 * depuis Request.xml.
	 *
	 * @throws FactoryConfigurationError
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private static void init() throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {
	    // Configuration des logs
	    File logConfigFile = new File("./log4J.xml");
	    // If the log configuration fails, the error is only logged and the run continues with
	    // log4j's current configuration.
	    try {
	        DOMConfigurator.configure(logConfigFile.toURI().toURL());
	        log.debug("Configuration des logs initialisée avec succès.");
	    } catch (MalformedURLException | FactoryConfigurationError e) {
	        log.error("Erreur lors du chargement de la configuration des logs.", e);
	    }

	    // Lecture des paramètres depuis Request.xml
	    File parameterFile = new File(REQUEST_XML);
	    // The file is checked up front so a missing file gives a plain IOException instead of a
	    // parser error. main then stops before any card or network access.
	    if (!parameterFile.exists()) {
	        log.error("Le fichier Request.xml est introuvable.");
	        throw new IOException("Fichier Request.xml non trouvé.");
	    }

	    try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document document = db.parse(parameterFile);
	        // Normalizing merges adjacent text nodes, so getTextContent in getTagValue returns
	        // each value as one string.
	        document.getDocumentElement().normalize();

	        // Extraction des valeurs depuis le fichier XML
	        urlSoapServicesINSi = getTagValue(document, "UrlSoapServicesINSi");
	        // A missing tag yields null rather than an error. main supplies defaults for the URL
	        // and the menu choice, but not for the card code.
	        codePorteur = getTagValue(document, "CodePorteur");
	        webservice = getTagValue(document, "Webservice");

	        log.info("Paramètres XML chargés avec succès.");
	    } catch (ParserConfigurationException | SAXException | IOException e) {
	        log.error("Erreur lors de la lecture du fichier Request.xml.", e);
	        // The exception is rethrown after logging so that main's outer catch ends the run.
	        throw e;
	    }
	}

	/**
	 * Récupère la valeur d'une balise spécifique dans un document XML.
	 *
	 * @param document L'objet Document représentant le fichier XML.
	 * @param tagName  Le nom de la balise cible.
	 * @return La valeur textuelle de la balise ou null si absente.
	 */
	private static String getTagValue(Document document, String tagName) {
	    // Only the first matching element in document order is read, at any depth. Because the
	    // factory is not namespace-aware, the name is matched literally, prefix included.
	    Node node = document.getElementsByTagName(tagName).item(0);
	    return (node != null) ? node.getTextContent() : null;
	}

	/**
	 * Gère les modifications dans le fichier XML ContexteLPS.xml.
	 * Elle remplace la valeur de l'élément 'ns9:Emetteur' par le DN passé en paramètre.
	 * Le fichier ContexteLPS.xml est mis à jour sur le disque.
	 *
	 * @param dnIssuer Le DN à utiliser pour remplacer la valeur actuelle.
	 * @throws ParserConfigurationException En cas d'erreur de configuration du parser XML.
	 * @throws TransformerException         En cas d'erreur lors de la transformation XML.
	 */
	private static void handleContexteLPS(String dnIssuer) throws ParserConfigurationException, TransformerException, IOException {
	    // The path is relative, so the file is resolved against the working directory, as are all
	    // the other files this class reads and writes.
	    File contexteLPS = new File("ContexteLPS.xml");
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();

	    try {
	        Document document = db.parse(contexteLPS);

	        // Localisation de l'élément ns9:Emetteur
	        Element emetteur = (Element) document.getElementsByTagName("ns9:Emetteur").item(0);

	        // The prefixed name "ns9:Emetteur" must appear exactly as written in the file; another
	        // prefix finds nothing. The IllegalArgumentException raised here is unchecked, so it
	        // is not wrapped into an IOException by the catches below.
	        if (emetteur == null) {
	            throw new IllegalArgumentException("L'élément 'ns9:Emetteur' est introuvable dans le fichier XML.");
	        }

	        // Remplacement de la valeur
	        emetteur.setTextContent(dnIssuer);

	        // Sauvegarde du fichier mis à jour
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        // The default Transformer makes an identity copy. Because the whole document was
	        // parsed first, it can safely overwrite the same file it came from. If dnIssuer is
	        // null, setTextContent empties the element.
	        Transformer transformer = transformerFactory.newTransformer();
	        DOMSource source = new DOMSource(document);
	        StreamResult resultat = new StreamResult(contexteLPS);
	        transformer.transform(source, resultat);

	    } catch (SAXException e) {
	        // Parse errors are wrapped in IOException, so callers see one checked type that names
	        // the file.
	        throw new IOException("Erreur lors du parsing du fichier XML ContexteLPS.xml : " + e.getMessage(), e);
	    } catch (IOException e) {
	        throw new IOException("Erreur d'accès au fichier ContexteLPS.xml : " + e.getMessage(), e);
	    }
	}

	/**
	 * Gère les modifications dans le fichier XML ContexteBAM.xml.
	 * Elle remplace la valeur de l'élément 'ctxbam:Emetteur' par le DN passé en paramètre.
	 * Le fichier ContexteBAM.xml est mis à jour sur le disque.
	 *
	 * @param dnIssuer Le DN à utiliser pour remplacer la valeur actuelle.
	 * @throws ParserConfigurationException En cas d'erreur de configuration du parser XML.
	 * @throws TransformerException         En cas d'erreur lors de la transformation XML.
	 */
	private static void handleContexteBAM(String dnIssuer) throws ParserConfigurationException, TransformerException, IOException {
	    // This follows the same steps as handleContexteLPS on ContexteBAM.xml; only the literal
	    // tag name differs.
	    File contexteBAM = new File("ContexteBAM.xml");
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();

	    try {
	        Document document = db.parse(contexteBAM);

	        // Localisation de l'élément ctxbam:Emetteur
	        Element emetteur = (Element) document.getElementsByTagName("ctxbam:Emetteur").item(0);

	        // Only the "ctxbam" prefix is matched, for the same non-namespace-aware reason as in
	        // handleContexteLPS.
	        if (emetteur == null) {
	            throw new IllegalArgumentException("L'élément 'ctxbam:Emetteur' est introuvable dans le fichier XML.");
	        }

	        // Remplacement de la valeur
	        emetteur.setTextContent(dnIssuer);

	        // Sauvegarde du fichier mis à jour
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	        DOMSource source = new DOMSource(document);
	        StreamResult resultat = new StreamResult(contexteBAM);
	        transformer.transform(source, resultat);

	    } catch (SAXException e) {
	        throw new IOException("Erreur lors du parsing du fichier XML ContexteBAM.xml : " + e.getMessage(), e);
	    } catch (IOException e) {
	        throw new IOException("Erreur d'accès au fichier ContexteBAM.xml : " + e.getMessage(), e);
	    }
	}

	/**
	 * Met à jour l'élément <Issuer> dans le fichier AssertionVitale.xml
	 * en remplaçant son contenu par le DN fourni. Le fichier est mis à jour sur le disque.
	 *
	 * @param dnIssuer Le DN à utiliser pour remplacer la valeur actuelle.
	 * @throws ParserConfigurationException En cas d'erreur de configuration du parser XML.
	 * @throws TransformerException         En cas d'erreur lors de la transformation XML.
	 * @throws IOException                  En cas de problème avec le fichier ou le parsing XML.
	 */
	private static void handleAssertionVitale(String dnIssuer) throws ParserConfigurationException, TransformerException, IOException {
	    // This is called only for cases b and d, just before the assertion file is unmarshalled.
	    // That way the assertion sent carries the current card's CN.
	    File assertionVitale = new File("AssertionVitale.xml");
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();

	    try {
	        Document document = db.parse(assertionVitale);

	        // Localisation de l'élément <Issuer>
	        Element issuerElement = (Element) document.getElementsByTagName("ns6:Issuer").item(0);

	        // The literal "ns6:Issuer" must match the prefix used in the file. Otherwise an
	        // unchecked IllegalArgumentException ends the chosen case.
	        if (issuerElement == null) {
	            throw new IllegalArgumentException("L'élément 'ns6:Issuer' est introuvable dans le fichier XML.");
	        }

	        // Remplacement de la valeur
	        issuerElement.setTextContent(dnIssuer);

	        // Sauvegarde du fichier mis à jour
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	        DOMSource source = new DOMSource(document);
	        StreamResult resultat = new StreamResult(assertionVitale);
	        transformer.transform(source, resultat);

	    } catch (SAXException e) {
	        throw new IOException("Erreur lors du parsing du fichier XML AssertionVitale.xml : " + e.getMessage(), e);
	    } catch (IOException e) {
	        throw new IOException("Erreur d'accès au fichier AssertionVitale.xml : " + e.getMessage(), e);
	    }
	}

	/**
	 * The SSL setup here is global. Setting the default socket factory affects every later
	 * HttpsURLConnection in the JVM, so the mode flag must be set before this is called.
	 * useSystemProxies is set as a system property.
	 */
	private static void setUpProxySSL() throws Exception {
	    // Activer l'utilisation des proxys système
	    System.setProperty("java.net.useSystemProxies", "true");

	    // Initialiser les KeyManagers si nécessaire
	    KeyManager[] keyManagers = null;

	    // In CPS mode the key managers stay null, and SSLContext.init then falls back to the
	    // default key manager factory. Otherwise the client key comes from the PKCS#12 file at a
	    // path relative to the working directory.
	    if (!isCPS()) {
	        keyManagers = initializeKeyManagers("Certificates/INSI-AUTO/certificat.p12", "password");
	    }

	    // Initialiser le TrustManager
	    TrustManager[] trustManagers = new TrustManager[] {
	            new MyTrustManager()
	    };

	    // Configurer le contexte SSL
	    try {
	        // A third argument of null makes init use the default SecureRandom.
	        SSLContext sslContext = SSLContext.getInstance("TLS");
	        sslContext.init(keyManagers, trustManagers, null);
	        // This replaces the JVM default factory, so any earlier setting is lost.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	    } catch (Exception e) {
	        log.error("Erreur lors de la configuration du contexte SSL", e);
	        // The exception is rethrown so that main's inner catch logs it and no call is sent.
	        throw e; // Remonter l'erreur pour un traitement global
	    }
	}

	/**
	 * This opens the PKCS#12 container through Pkcs12Impl and takes its certificate and private
	 * key. It wraps them in one SSLKeyManagers. The chain always has exactly one certificate and
	 * no intermediates, and any failure propagates to setUpProxySSL.
	 */
	private static KeyManager[] initializeKeyManagers(String certFilePath, String password) throws Exception {
	    KeyManager[] keyManagers = new KeyManager[1];
	    Pkcs12Impl pkcs12 = new Pkcs12Impl();
	    pkcs12.login(certFilePath, password);

	    // Récupérer le certificat
	    X509Certificate[] certificateChain = new X509Certificate[1];
	    certificateChain[0] = pkcs12.getCertificate();

	    keyManagers[0] = new SSLKeyManagers(certificateChain, pkcs12.getKey());
	    return keyManagers;
	}

	// Journalise le détail d'une faute SOAP dans les logs
	private static void logSoapFault(SOAPFaultException e) {
	    // The null guard lets callers pass whatever they caught without checking it first.
	    if (e == null) {
	        log.warn("SOAPFaultException est null et ne peut pas être journalisée.");
	        return;
	    }

	    // Any exception while walking the fault is caught at the end and logged. Logging therefore
	    // never replaces the original SOAPFaultException, which the caller also logs.
	    try {
	        SOAPFault fault = e.getFault();

	        // Journaliser les détails de base de la faute SOAP
	        if (fault.getFaultRole() != null) {
	            log.debug("Role : " + fault.getFaultRole());
	        }
	        if (fault.getFaultCode() != null) {
	            log.debug("Code : " + fault.getFaultCode());
	        }
	        if (fault.getFaultString() != null) {
	            log.debug("Texte : " + fault.getFaultString());
	        }

	        // Journaliser les sous-codes
	        Iterator<?> subCodeList = fault.getFaultSubcodes();
	        // With SAAJ, getFaultSubcodes on a SOAP 1.1 fault throws
	        // UnsupportedOperationException. The catch below logs it, and the detail entries that
	        // follow are then not logged.
	        while (subCodeList.hasNext()) {
	            QName subCode = (QName) subCodeList.next();
	            log.debug("SubCode : " + subCode);
	        }

	        // Journaliser les détails (DetailEntry)
	        if (fault.getDetail() != null && fault.getDetail().hasChildNodes()) {
	            Iterator<?> detailEntries = fault.getDetail().getDetailEntries();
	            while (detailEntries.hasNext()) {
	                DetailEntry detailEntry = (DetailEntry) detailEntries.next();
	                log.debug("DetailEntry : " + detailEntry.getElementName().getLocalName());

	                // Si le détail est de type 'Erreur', journaliser plus de détails
	                if ("Erreur".equals(detailEntry.getElementName().getLocalName())) {
	                    String code = detailEntry.getAttributeValue(new QName("code"));
	                    String messageID = detailEntry.getAttributeValue(new QName("messageID"));
	                    String severite = detailEntry.getAttributeValue(new QName("severite"));
	                    String value = detailEntry.getValue();
	                    log.debug("Erreur Details - Code : " + code + ", MessageID : " + messageID
	                            + ", Sévérité : " + severite + ", Valeur : " + value);
	                }
	            }
	        }

	        // Journaliser la cause racine si disponible
	        if (e.getCause() != null) {
	            log.debug("Cause : " + e.getCause());
	        }

	    } catch (Exception ex) {
	        log.error("Erreur lors de la journalisation des détails de la faute SOAP.", ex);
	    }
	}

	/**
	 * This unmarshals the file with a JAXB context for the SAML assertion package. The root must
	 * unmarshal to a JAXBElement, because the cast below is unchecked. A missing file or invalid
	 * XML is logged at debug level and gives null. The AssertionType built first is only a
	 * placeholder that a successful parse replaces. Callers read the result without checking it,
	 * so a null ends the case with a NullPointerException caught in main.
	 */
	private static AssertionType getAssertionType(String fileName) {
		/** Parsing d'une assertion VITALE **/
		log.debug(">>getAssertionType(" + fileName + ")");
		AssertionType assertion = new AssertionType();
		try {
			JAXBContext context = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<AssertionType> jbEl = (JAXBElement<AssertionType>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();

		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("AssertionType : JAXBException " + e);
			assertion = null;

		}
		return assertion;
	}

	/**
	 * This has the same pattern as getAssertionType, reading identity-trait search criteria from
	 * Request.xml. It returns null when the file is missing or unmarshalling fails. The null is
	 * then passed straight to the service call.
	 */
	private static TraitsDIdentite getInsiRecSansVitale(String fileName) {
		/** Parsing d'une requete de traits d'identité **/
		log.debug(">>getInsiRecSansVitale(" + fileName + ")");
		TraitsDIdentite assertion = new ObjectFactory().createTraitsDIdentite();
		try {
			JAXBContext context = JAXBContext.newInstance("fr.ixneria.insirecsans");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<TraitsDIdentite> jbEl = (JAXBElement<TraitsDIdentite>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();

		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("RECSANSVITALE : JAXBException " + e);
			assertion = null;

		}
		log.debug("<<getInsiRecSansVitale");
		return assertion;

	}

	/**
	 * This is called after handleContexteLPS has rewritten the file, so the returned object
	 * already carries the card's CN as its issuer. It returns null on a missing file or invalid
	 * XML.
	 */
	private static ContexteLPS getContexteLPS(String fileName) {
		/** Parsing du contexte LPS **/
		log.debug(">>getContexteLPS(" + fileName + ")");
		ContexteLPS assertion = new ContexteLPS();
		try {
			JAXBContext context = JAXBContext.newInstance("siram.lps.ctxlps");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<ContexteLPS> jbEl = (JAXBElement<ContexteLPS>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();

		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("ContexteLPS : JAXBException " + e);
			assertion = null;

		}
		log.debug("<<getContexteLPS");
		return assertion;

	}

	/**
	 * This is the ContexteBAM counterpart of getContexteLPS, using the same null-on-failure rule.
	 * main does not check the result for null before using it.
	 */
	private static ContexteBAM getContexteBAM(String fileName) {
		/** Parsing du contexte BAM **/
		log.debug(">>getContexteBAM(" + fileName + ")");
		ContexteBAM assertion = new ContexteBAM();
		try {
			JAXBContext context = JAXBContext.newInstance("siram.bam.ctxbam");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<ContexteBAM> jbEl = (JAXBElement<ContexteBAM>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();

		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("ContexteBAM : JAXBException " + e);
			assertion = null;

		}
		log.debug("<<getContexteBAM");
		return assertion;
	}

	/**
	 * This unmarshals the beneficiary request for the card-based searches from Request.xml. It
	 * returns null on failure.
	 */
	private static Beneficiaire getInsRecVitale(String fileName) {
		/** Parsing d'une requete avec carte Vitale **/
		log.debug(">>getInsRecVitale(" + fileName + ")");
		Beneficiaire assertion = new fr.ixneria.insirecvit.ObjectFactory().createBeneficiaire();
		try {
			JAXBContext context = JAXBContext.newInstance("fr.ixneria.insirecvit");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<Beneficiaire> jbEl = (JAXBElement<Beneficiaire>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();

		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("RECVITALE : JAXBException " + e);
			assertion = null;

		}
		log.debug("<<getInsRecVitale");
		return assertion;
	}

	/**
	 * This reads the single-request verification body for case e. Request.xml must then have a
	 * Requete root.
	 */
	private static Requete verifInsTraitIdentite(String fileName) {
		/** Parsing d'une requete de traits d'identité **/
		log.debug(">>verifInsTraitIdentite(" + fileName + ")");
		Requete assertion = new fr.ixneria.insilot2.requeteunitaire.ObjectFactory().createRequete();
		try {
			JAXBContext context = JAXBContext.newInstance("fr.ixneria.insilot2.requeteunitaire");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<Requete> jbEl = (JAXBElement<Requete>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();

		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("Requete Unitaire : JAXBException " + e);
			assertion = null;

		}
		log.debug("<<verifInsTraitIdentite");
		return assertion;
	}

	/**
	 * This reads the batch deposit request for case f with the batch request package context. It
	 * returns null on failure.
	 */
	private static LotDemandesReq verifInsTraitIdentiteLot(String fileName) {
		log.debug(">>verifInsTraitIdentiteLot(" + fileName + ")");
		LotDemandesReq assertion = new fr.ixneria.insilot2.requetelot.ObjectFactory().createLotDemandesReq();
		try {
			JAXBContext context = JAXBContext.newInstance("fr.ixneria.insilot2.requetelot");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<LotDemandesReq> jbEl = (JAXBElement<LotDemandesReq>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();
		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("Requete Lot : JAXBException " + e);
			assertion = null;

		}
		log.debug("<<verifInsTraitIdentiteLot");
		return assertion;
	}

	/**
	 * This reads the batch request for case g. The JAXB context is built for the insilot2.retrait
	 * package, while the placeholder comes from the communlot ObjectFactory.
	 */
	private static LotDemandes verifierInsLotRetrait(String fileName) {
		log.debug(">>verifierInsLotRetrait(" + fileName + ")");
		LotDemandes assertion = new fr.ixneria.mra.communlot.ObjectFactory().createLotDemandes();
		try {
			JAXBContext context = JAXBContext.newInstance("fr.ixneria.insilot2.retrait");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			JAXBElement<LotDemandes> jbEl = (JAXBElement<LotDemandes>) unmarshaller.unmarshal(new FileInputStream(fileName));
			assertion = jbEl.getValue();
		} catch (FileNotFoundException e) {

			log.debug(FILE_NOT_FOUND_EXCEPTION + e);
			assertion = null;

		} catch (JAXBException e) {

			log.debug("Requete Lot Retrait : JAXBException " + e);
			assertion = null;

		}

		log.debug("<<verifierInsLotRetrait");
		return assertion;
	}

	/**
	 * This builds an inline SunPKCS11 configuration. It holds the library path, the name, a
	 * description, a disabledMechanisms block that removes four SHA-2 RSA PKCS mechanisms from
	 * this provider, and showInfo. Every entry ends with a newline except the last. The resulting
	 * provider is named "SunPKCS11-" followed by the given name.
	 */
	private static String providerName(String library, String name) {
		StringBuilder buffer = new StringBuilder();

		buffer.append("library=").append(library).append("\n");
		buffer.append("name=").append(name).append("\n");
		buffer.append("description=").append("CPS Cryptoki Library").append("\n");
		buffer.append("disabledMechanisms = {").append("\n");
		buffer.append("CKM_SHA224_RSA_PKCS").append("\n");
		buffer.append("CKM_SHA256_RSA_PKCS").append("\n");
		buffer.append("CKM_SHA384_RSA_PKCS").append("\n");
		buffer.append("CKM_SHA512_RSA_PKCS").append("\n");
		buffer.append("}").append("\n");
		buffer.append("showInfo=true");

		return buffer.toString();
	}

	/**
	 * Configure le provider PKCS#11, charge le keystore, récupère le certificat
	 * de signature et extrait le DN.
	 *
	 * @return Le DN de l'Issuer.
	 * @throws AssertionException En cas de problème avec le certificat de signature.
	 */
	private static String dnIssuer() throws AssertionException {

	    // The keystore can only be read after the provider is registered, and the CN is taken only
	    // after a signing alias is found. Every failure after registration, including the
	    // missing-certificate case, is caught by the Throwable handler. It then reaches the caller
	    // wrapped in an AssertionException with a generic message.
	    log.warn("-DEB- Enregistrement cryptolib");
	    // Enregistrement de la librairie PKCS#11
	    String pname = providerName(DEFAULT_LIBRARY, "pkcs11provider");
	    log.info("Loading Sun PKCS11 security provider...");
	    try {
	        // The "--" prefix tells SunPKCS11.configure that the argument is configuration text,
	        // not a file name. The call returns a new provider instance. It fails with
	        // ProviderException when the native library or the token cannot be used.
	        provider = Security.getProvider("SunPKCS11").configure("--" + pname);
	        // insertion
	        Security.addProvider(provider);
	    } catch (ProviderException e) {
	        log.error("Verifier que la carte CPS est bien inseree ou vérifier la compatibilité JVM (32 bits / 64 bits).");
	        throw new AssertionException("Erreur lors de l'enregistrement du provider PKCS#11", e);
	    }

	    // Imposition de la librairie avec l'id 0
	    if (Security.getProvider(provider.getName()) != null) {
	        Security.removeProvider(provider.getName());
	    }
	    Security.insertProviderAt(provider, 0);
	    log.warn("-FIN- Enregistrement cryptolib");

	    // Preparation du keystore
	    try {
	        log.warn("-DEB- Lecture Keystore CPS");
	        // A PKCS11 keystore is loaded with a null stream, and the char array is used as the
	        // token PIN. An empty code only triggers the warning below and is still tried.
	        KeyStore keystorePkcs11 = KeyStore.getInstance("PKCS11", provider);

	        if (codePorteur == null || codePorteur.isEmpty()) {
	            log.warn("le code porteur de la carte CPS n'est pas renseigné");
	        }

	        keystorePkcs11.load(null, codePorteur.toCharArray());
	        log.warn("-FIN- Lecture Keystore CPS");

	        // Recherche du certificat de signature
	        log.warn("-DEB- Lecture du certificat de signature");
	        String aliasSignature = null;
	        X509Certificate cert = null;
	        Enumeration<String> aliases = keystorePkcs11.aliases();

	        // The loop stops at the first alias whose certificate lists a first extended key usage
	        // OID ending in the character "4". Certificates without extended key usage are
	        // skipped. Because the loop exits right after the match, cert still holds that
	        // matching certificate.
	        while (aliases.hasMoreElements() && aliasSignature == null) {
	            String alias = aliases.nextElement();
	            log.info("#### Alias=" + alias);
	            cert = (X509Certificate) keystorePkcs11.getCertificate(alias);

	            // Vérification de l'usage avancé du certificat
	            if (cert.getExtendedKeyUsage() != null && cert.getExtendedKeyUsage().get(0).endsWith("4")) {
	                log.info("Certificat de signature charge");
	                aliasSignature = alias;
	            }
	        }

	        if (aliasSignature == null) {
	            throw new AssertionException("Certificat de signature CPS absent!");
	        }

	        // Récupération du DN
	        String dn = cert.getSubjectX500Principal().getName("RFC1779");
	        log.info("dn=" + cert.getSubjectDN().getName());
	        try {
	            dn.getBytes("UTF8");
	            log.info("dn=" + dn);
	        } catch (UnsupportedEncodingException e) {
	            log.warn("Erreur d'encodage lors de la récupération du DN", e);
	        }

	        // Extraction de la valeur DnIssuer
	        String dnIssuer = null;
	        // For example, with dn "CN=NOM Prenom, OU=X, O=Y", indexDeb is 0 and becomes 3 after
	        // skipping "CN=". indexFin is the first comma after that, at 14, so dnIssuer is "NOM
	        // Prenom". If CN is the last component and no comma follows, null is returned.
	        if (dn != null) {
	            int indexDeb = dn.indexOf("CN=");
	            if (indexDeb != -1) {
	                indexDeb += 3;
	                int indexFin = dn.indexOf(",", indexDeb);
	                if (indexFin != -1) {
	                    dnIssuer = dn.substring(indexDeb, indexFin);
	                    log.debug(dnIssuer);
	                }
	            }
	        }

	        return dnIssuer;

	    } catch (Throwable e) {
	        log.error("Erreur lors de l'enregistrement ou de la lecture du keystore", e);
	        throw new AssertionException("Erreur lors du traitement du certificat", e);
	    }
	}

	/**
	 * @return the useCPS
	 */
	public static boolean isCPS() {
		// This flag is read by setUpProxySSL to choose between no client key (true) and the
		// PKCS#12 file key (false).
		return useCPS;
	}

	/**
	 * @param isCPS the useCPS to set
	 */
	public static void setCPS(boolean isCPS) {
		// Every operation calls this right before setUpProxySSL. Calling it anywhere else has no
		// effect on a socket factory that is already installed.
		GetINS.useCPS = isCPS;
	}

	/**
	 * The steps must run in this order. The parameters come first, since dnIssuer needs the card
	 * code. Next come the CN and the rewriting of the context files. The files are then
	 * unmarshalled, so the objects sent carry the new issuer. A card is always read, even for the
	 * cases that later switch to the PKCS#12 key. No exception escapes: everything is logged by
	 * one of the two catches, and the method returns normally.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws AssertionException {

	    log.info("Debut du main INS");
	    String DnIssuer = "";
	    log.debug(">> buildAssertionPS");

	    try {
	        // Initialisation des paramètres depuis Request.xml
	        init();

	        // Génération du DnIssuer
	        DnIssuer = dnIssuer();

	        // Mise à jour des fichiers ContexteLPS.xml et ContexteBAM.xml
	        handleContexteLPS(DnIssuer);
	        handleContexteBAM(DnIssuer);

	        // Chargement des objets depuis les fichiers XML
	        ContexteLPS contextelps = getContexteLPS("ContexteLPS.xml");
	        // A null context is only logged. The following debug lines each swallow
	        // NullPointerException, so a null context or a missing sub-element only drops that log
	        // line, and the null is later passed to the service.
	        if (contextelps == null) {
	            log.error("le contexte LPS est null");
	        }

	        try {
	            log.debug("Id = " + contextelps.getId());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("Temps().toString = " + contextelps.getTemps().toString());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("Emetteur = " + contextelps.getEmetteur());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("Value = " + contextelps.getLPS().getIDAM().getValue());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("Version = " + contextelps.getLPS().getVersion());
	        } catch (NullPointerException npe) {
	        }

	        // No null check is made here. As above, each debug line tolerates a null context or
	        // missing children.
	        ContexteBAM contextebam = getContexteBAM("ContexteBAM.xml");
	        try {
	            log.debug("Id = " + contextebam.getId());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("Temps().toString = " + contextebam.getTemps().toString());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("Emetteur = " + contextebam.getEmetteur());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("GrandRegime = " + contextebam.getCOUVERTURE().getGrandRegime());
	        } catch (NullPointerException npe) {
	        }
	        try {
	            log.debug("Organisme = " + contextebam.getCOUVERTURE().getOrganisme());
	        } catch (NullPointerException npe) {
	        }

	        // Exceptions from the SSL setup, the assertion rewrite and the service calls are
	        // caught by this inner block. The outer block only covers initialization and the card
	        // steps.
	        try {
	            log.debug("argument : " + webservice);

	            // Initialisation des services
	            ICIRV1 monService = new ICIRV1();
	            IDIRV1 monServiceIDIR = new IDIRV1();
	            IVIRV1 monServiceIVIR = new IVIRV1();
	            // One handler list, holding only an AssertionPSHandler, is installed on all three
	            // ports. Each port is created with AddressingFeature enabled.
	            java.util.List<Handler> handlersChain = new java.util.ArrayList<Handler>(2);
	            handlersChain.add(new AssertionPSHandler());
	            ICIRService monInterfaceService = monService.getICIRService(new AddressingFeature());
	            IDIRService monInterfaceServiceIDIR = monServiceIDIR.getIDIRService(new AddressingFeature());
	            IVIRService monInterfaceServiceIVIR = monServiceIVIR.getIVIRService(new AddressingFeature());
	            ((BindingProvider) monInterfaceService).getBinding().setHandlerChain(handlersChain);
	            ((BindingProvider) monInterfaceServiceIDIR).getBinding().setHandlerChain(handlersChain);
	            ((BindingProvider) monInterfaceServiceIVIR).getBinding().setHandlerChain(handlersChain);

	            // These objects are created once and filled in by whichever case runs. The
	            // card-based cases also add an assertion to the security header.
	            TypeSecurity security = new TypeSecurity();
	            AttributedURIType messageId = new AttributedURIType();
	            AttributedURIType action = new AttributedURIType();
	            // The first address is the fallback for urlSoapServicesINSi and the fixed endpoint
	            // of cases e, f and g. The second is used by the mutual TLS cases c and d.
	            String monURL = "https://qualiflps.services-ps.ameli.fr/lps";
	            String monURLmutuelle = "https://qualiflps-services-ps-tlsm.ameli.fr/lps";
	            String argumentSaisi = "";

	            // Switch sur le menu pour choisir un appel webservice
	            if (args.length == 0) {
	                System.out.println("********************************************************");
	                System.out.println("* Veuillez saisir un argument et appuyez sur entree    *");
	                System.out.println("********************************************************");
	                System.out.println("**********************par CPS***************************");
	                System.out.println("Rechercher INS  par Traits d'Identite: tapez a");
	                System.out.println("Rechercher INS  par carte vitale: tapez b");
	                System.out.println("**********************par TLS-Mutuelle******************");
	                System.out.println("Rechercher INS par Traits d'Identite: tapez c");
	                System.out.println("Rechercher INS  par carte vitale: tapez d");
	                System.out.println("********************************************************");
	                System.out.println("Verifier INS  par Trais d'identite: tapez e");
	                System.out.println("********************************************************");
	                System.out.println("Quitter: tapez q");
	                System.out.println("********************************************************");
	                BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
	                argumentSaisi = webservice;
	            } else {
	                argumentSaisi = args[0];
	            }

	            // Without any choice, the run defaults to case e, the single-request verification.
	            if (argumentSaisi == null || argumentSaisi.isEmpty()) {
	                argumentSaisi = "e"; // 'e' comme argument par défaut
	            }

	            // The fallback is applied before the switch, so cases a and b always get an
	            // endpoint.
	            if (urlSoapServicesINSi == null || urlSoapServicesINSi.isEmpty()) {
	                urlSoapServicesINSi = monURL;
	            }

	            // Only the first character counts, so "abc" runs case a. Any character not listed,
	            // uppercase letters included, reaches the default branch and sends nothing.
	            switch (argumentSaisi.charAt(0)) {
	            	case 'a':
	                    rechercheInsAvecTraits(contextelps, contextebam, monInterfaceService, security, messageId, action);
	                    break;

 	                case 'b':
	                    // The issuer in AssertionVitale.xml is rewritten before the card-based
	                    // search reads the assertion.
	                    handleAssertionVitale(DnIssuer);
	                    rechercheInsAvecCarteVitale(contextelps, contextebam, monInterfaceService, security, messageId, action);
	                    break;

	                case 'c':
	                    rechercheInsAvecTraitMutuelle(contextelps, contextebam, monInterfaceService, security, messageId, action, monURLmutuelle);
	                    break;

	                case 'd':
	                    // This is the same rewrite as case b, before the mutual TLS card-based
	                    // search.
	                    handleAssertionVitale(DnIssuer);
	                    rechercheInsAvecCarteVitaleMutuelle(contextelps, contextebam, monInterfaceService, security, messageId, action, monURLmutuelle);
	                    break;

	                case 'e':
	                    verificationInsParTrait(contextelps, contextebam, monInterfaceServiceIDIR, security, messageId, action, monURL);
	                    break;

	                // Cases f and g are not shown in the menu. They use the batch port in CPS mode
	                // against the fixed address.
	                case 'f':
	                    setCPS(true);
	                    setUpProxySSL();
	                    ((BindingProvider) monInterfaceServiceIVIR).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, monURL);
	                    try {
	                    	log.debug(APPEL_OPERATION_VERIF_INS_AVEC_TRAIT_IDENTITE);
	                    	messageId.setValue(UUID);
	                    	action.setValue(PREFIXE_ACTION + "verifierInsLotDepot");

	                    	// A null from an unreadable file is still passed to the service call.
	                    	LotDemandesReq Req = verifInsTraitIdentiteLot(REQUEST_XML);

	                        ArlLot rep = monInterfaceServiceIVIR.verifierInsLotDepot(Req, security, contextelps, messageId);
	                        log.debug(OPERATION_OK);
	                        try {
	                        	log.debug("RESULTAT verifierInsLotDepot = ");
	                        	// The batch identifier is read through two getters, and any
	                        	// missing link only skips this log line.
	                        	log.debug(INS_ACTIF + rep.getRappelIdLot().getIdLot()); 
	                        } catch (NullPointerException e) {
	                        }

	                    } catch (SOAPFaultException se) {
	                    	log.error("Faute SOAP operation verifierInsLotDepot - " + se.toString());
	                        logSoapFault(se);
	                        log.error("", se);
	                    }
	                    break;

	                // This case sets up the same mode and endpoint as case f, then sends the batch
	                // request read by verifierInsLotRetrait.
	                case 'g':
	                	setCPS(true);
	                    setUpProxySSL();
	                    ((BindingProvider) monInterfaceServiceIVIR).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, monURL);
	                    try {
	                    	log.debug(APPEL_OPERATION_VERIF_INS_AVEC_TRAIT_IDENTITE);
	                    	messageId.setValue(UUID);
	                    	action.setValue(PREFIXE_ACTION + "verifierInsLotDepot");

	                    	LotDemandes Req = verifierInsLotRetrait(REQUEST_XML);

	                        // The call's result is not kept, so only success or the SOAP fault is
	                        // logged.
	                        monInterfaceServiceIVIR.verifierInsLotRetrait(Req, security, contextelps, messageId);
	                        log.debug(OPERATION_OK);
	                        try {
	                        	log.debug("RESULTAT verifierInsLotDepot = ");
	                        } catch (NullPointerException e) {
	                        }

	                    } catch (SOAPFaultException se) {
	                    	log.error("Faute SOAP operation verifierInsLotDepot - " + se.toString());
	                        logSoapFault(se);
	                        log.error("", se);
	                    }
	                    break;
	                // An unknown choice ends the run without a call.
	                default:
	                    break;
	            }
	        }

	        catch (Exception e) {
	            log.error("Exception", e);
	        }

	    } catch (Exception e) {
	        log.error("Exception ", e);
	    }

	}

	/**
	 * This runs the single-request verification in CPS mode: no client key, the endpoint given by
	 * the caller, and both contexts sent. Failures other than SOAP faults propagate to main's
	 * inner catch.
	 */
	private static void verificationInsParTrait(ContexteLPS contextelps, ContexteBAM contextebam,
			IDIRService monInterfaceServiceIDIR, TypeSecurity security, AttributedURIType messageId,
			AttributedURIType action, String monURL) throws Exception, Erreur {
		setCPS(true);
		setUpProxySSL();
		((BindingProvider) monInterfaceServiceIDIR).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, monURL);
		try {
			log.debug(APPEL_OPERATION_VERIF_INS_AVEC_TRAIT_IDENTITE);
			messageId.setValue(UUID);
			action.setValue(PREFIXE_ACTION + "verifierInsAvecTraitsIdentite");
			Requete req = verifInsTraitIdentite(REQUEST_XML);

			Resultat rep = monInterfaceServiceIDIR.verifierInsAvecTraitsIdentite(req, security, contextelps, messageId,
					contextebam);
			log.debug(OPERATION_OK);
			try {
				log.debug("RESULTAT verifierInsAvecTraitsIdentite = ");
				// The result path is followed through several getters. Any null along the way only
				// skips the remaining log lines.
				log.debug(INS_ACTIF + rep.getIndividuReq().getIdIndividu().getNumIdentifiant());
				log.debug(LIBELLE_CR + rep.getCrUnitaire().getCR().getLibelle());
			} catch (NullPointerException e) {
			}

		} catch (SOAPFaultException se) {
			log.error("Faute SOAP operation verifierInsAvecTraitsIdentite - " + se.toString());
			logSoapFault(se);
			log.error("", se);
		}
	}

	/**
	 * This is the mutual TLS variant. Setting useCPS to false makes setUpProxySSL present the
	 * PKCS#12 key, and the call goes to the second address. A null assertion fails at the Issuer
	 * log line, with a NullPointerException that reaches main.
	 */
	private static void rechercheInsAvecCarteVitaleMutuelle(ContexteLPS contextelps, ContexteBAM contextebam,
			ICIRService monInterfaceService, TypeSecurity security, AttributedURIType messageId,
			AttributedURIType action, String monURLmutuelle) throws Exception, Erreur {
		setCPS(false);
		setUpProxySSL();
		((BindingProvider) monInterfaceService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, monURLmutuelle);
		try {
			log.debug("Appel operation rechInsAvecTraitIdentite");
			messageId.setValue(UUID);
			action.setValue(PREFIXE_ACTION + "rechercherInsAvecCarteVitale");
			AssertionType AssertionVitale = getAssertionType("AssertionVitale.xml");
			log.debug("AssertionVitale.Issuer.Value = " + AssertionVitale.getIssuer().getValue());
			// The first item of the Subject content must be a JAXBElement holding a NameIDType.
			// Another item type fails with ClassCastException.
			NameIDType NameIdVitale = ((JAXBElement<NameIDType>) AssertionVitale.getSubject().getContent()
					.get(0)).getValue();
			log.debug("AssertionVitale.Subject.NameID = " + NameIdVitale.getValue());
			// The card assertion is added to the shared security header object that the call below
			// sends.
			security.getAssertion().add(AssertionVitale);
			Beneficiaire req = getInsRecVitale(REQUEST_XML);

			fr.ixneria.insiresultat.Resultat rep = monInterfaceService.rechercherInsAvecCarteVitale(req, security,
					contextelps, messageId, contextebam);
			log.debug(OPERATION_OK);
			try {
				log.debug("RESULTAT INSRecVitale = ");
				log.debug(INS_ACTIF + rep.getINDIVIDU().getINSACTIF().getIdIndividu().getNumIdentifiant());
				log.debug(LIBELLE_CR + rep.getCR().getLibelleCR());
			} catch (NullPointerException e) {
			}
		} catch (SOAPFaultException se) {
			log.error(FAUTE_SOAP_OPERATION_GET_INS + se.toString());
			logSoapFault(se);
			log.error("", se);
		}
	}

	/**
	 * This searches by identity traits over mutual TLS, with the PKCS#12 client key and the second
	 * address. The request body is read as TraitsDIdentite from Request.xml.
	 */
	private static void rechercheInsAvecTraitMutuelle(ContexteLPS contextelps, ContexteBAM contextebam,
			ICIRService monInterfaceService, TypeSecurity security, AttributedURIType messageId,
			AttributedURIType action, String monURLmutuelle) throws Exception, Erreur {
		setCPS(false);
		setUpProxySSL();
		((BindingProvider) monInterfaceService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, monURLmutuelle);
		try {
			log.debug("Appel operation rechInsAvecTraitIdentite");
			messageId.setValue(UUID);
			action.setValue(PREFIXE_ACTION + RECHERCHER_INS_AVEC_TRAITS_IDENTITE);
			TraitsDIdentite req = getInsiRecSansVitale(REQUEST_XML);

			fr.ixneria.insiresultat.Resultat rep = monInterfaceService.rechercherInsAvecTraitsIdentite(req, security,
					contextelps, messageId, contextebam);

			log.debug(OPERATION_OK);
			try {
				log.debug(RESULTAT_INS_REC_SANS_VITALE);
				log.debug(INS_ACTIF + rep.getINDIVIDU().getINSACTIF().getIdIndividu().getNumIdentifiant());
				log.debug(LIBELLE_CR + rep.getCR().getLibelleCR());
			} catch (NullPointerException e) {
			}

		} catch (SOAPFaultException se) {
			log.error(FAUTE_SOAP_OPERATION_GET_INS + se.toString());

			logSoapFault(se);
			log.error("", se);
		}
	}

	/**
	 * This is the card-based search in CPS mode, sent to urlSoapServicesINSi. It needs
	 * AssertionVitale.xml with a readable Issuer and a NameID as the first Subject item. main
	 * rewrites that file just before the call.
	 */
	private static void rechercheInsAvecCarteVitale(ContexteLPS contextelps, ContexteBAM contextebam,
			ICIRService monInterfaceService, TypeSecurity security, AttributedURIType messageId,
			AttributedURIType action) throws Exception, Erreur {
		setCPS(true);
		setUpProxySSL();
		((BindingProvider) monInterfaceService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
				urlSoapServicesINSi);
		try {
			log.debug("Appel operation rechInsAvecTraitIdentite");
			messageId.setValue(UUID);
			action.setValue(PREFIXE_ACTION + RECHERCHER_INS_AVEC_TRAITS_IDENTITE);
			AssertionType AssertionVitale = getAssertionType("AssertionVitale.xml");
			log.debug("AssertionVitale.Issuer.Value = " + AssertionVitale.getIssuer().getValue());
			NameIDType NameIdVitale = ((JAXBElement<NameIDType>) AssertionVitale.getSubject().getContent()
					.get(0)).getValue();
			log.debug("AssertionVitale.Subject.NameID = " + NameIdVitale.getValue());
			security.getAssertion().add(AssertionVitale);
			Beneficiaire req = getInsRecVitale(REQUEST_XML);

			fr.ixneria.insiresultat.Resultat rep = monInterfaceService.rechercherInsAvecCarteVitale(req, security,
					contextelps, messageId, contextebam);
			// After the call returns, the current AssertionPSBuilder.assertionPSXml value is
			// printed to standard output.
			System.out.println(AssertionPSBuilder.assertionPSXml);

			log.debug(OPERATION_OK);

			try {
				log.debug(RESULTAT_INS_REC_SANS_VITALE);
				log.debug(INS_ACTIF + rep.getINDIVIDU().getINSACTIF().getIdIndividu().getNumIdentifiant());
				log.debug(LIBELLE_CR + rep.getCR().getLibelleCR());
			} catch (NullPointerException e) {
			}

		} catch (SOAPFaultException se) {
			log.error(FAUTE_SOAP_OPERATION_GET_INS + se.toString());

			logSoapFault(se);

			log.error("", se);
		}
	}

	/**
	 * This is the identity-trait search in CPS mode, sent to urlSoapServicesINSi. It is the
	 * simplest case: no assertion is added, and only the traits from Request.xml and the two
	 * contexts are sent.
	 */
	private static void rechercheInsAvecTraits(ContexteLPS contextelps, ContexteBAM contextebam,
			ICIRService monInterfaceService, TypeSecurity security, AttributedURIType messageId,
			AttributedURIType action) throws Exception, Erreur {
		setCPS(true);
		setUpProxySSL();
		((BindingProvider) monInterfaceService).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
				urlSoapServicesINSi);
		try {
			log.debug("Appel operation rechInsAvecTraitIdentite");
			messageId.setValue(UUID);
			action.setValue(PREFIXE_ACTION + RECHERCHER_INS_AVEC_TRAITS_IDENTITE);

			TraitsDIdentite req = getInsiRecSansVitale(REQUEST_XML);
			

			fr.ixneria.insiresultat.Resultat rep = monInterfaceService.rechercherInsAvecTraitsIdentite(req, security,
					contextelps, messageId, contextebam);			

			log.debug(OPERATION_OK);

			try {
				log.debug(RESULTAT_INS_REC_SANS_VITALE);
				log.debug(INS_ACTIF + rep.getINDIVIDU().getINSACTIF().getIdIndividu().getNumIdentifiant());
				log.debug(LIBELLE_CR + rep.getCR().getLibelleCR());
			} catch (NullPointerException e) {
			}

		} catch (SOAPFaultException se) {
			log.error(FAUTE_SOAP_OPERATION_GET_INS + se.toString());

			logSoapFault(se);
			log.error("", se);
		}

	}

}
