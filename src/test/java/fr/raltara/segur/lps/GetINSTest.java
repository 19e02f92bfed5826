/*
 * Each test writes a Request.xml whose root element, namespaces and Webservice letter choose the
 * operation. It then runs GetINS in a child JVM on a copied run/ folder and checks the captured
 * console output and the files GetINS leaves behind, req.xml and Response.xml. The HTTPS server is
 * started once for the whole class and stopped after it, so lots deposited by one test stay stored
 * for later ones. JUnit creates a new instance for each test, so only a test that sets arguments
 * passes an argument to GetINS.
 */
package fr.raltara.segur.lps;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import insi.InsiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each operation runs as a user would run GetINS: in a fresh copy of run/, with its Request.xml,
 * against the INSi stand-in and the SoftHSM2 card of stubs/setup. The results are read from the log
 * and from the messages that debug logging dumps.
 */
public class GetINSTest {

    /**
     * NIRs of two identities the server knows; GetINS logs them after insActif when a search or
     * check succeeds.
     */
    private static final String DUPONT = "279035121518989";
    private static final String MARTIN = "180017512345635";
    private static final String TRAITS_DUPONT = "<NomNaissance>DUPONT</NomNaissance><Prenom>MARIE</Prenom><Sexe>F</Sexe><DateNaissance>1979-03-12</DateNaissance>";
    private static final String RECSANSVITALE = "xmlns=\"http://www.ixneria.fr/INSiRecSans\"";
    private static final String RECVITALE = "xmlns=\"http://www.ixneria.fr/INSiRecVit\"";
    private static final String REQUETE = "xmlns=\"http://www.ixneria.fr/INSiLot2/REQueteUnitaire\"";

    private static HttpsServer insi;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path work;

    private String[] arguments = {};

    @BeforeClass
    public static void startInsi() throws Exception {
        insi = InsiServer.start();
    }

    @AfterClass
    public static void stopInsi() {
        insi.stop(0);
    }

    @Test
    public void operationASearchesByTraitsWithTheCardWhenTheArgumentSaysSo() throws Exception {
        // The argument "a" asks for the search even though the request's Webservice says e; the
        // test expects the argument to win.
        arguments = new String[] {"a"};
        String log = run(request("e", "RECSANSVITALE", RECSANSVITALE, TRAITS_DUPONT));
        // The log is given as the assertion message, so a failure shows the whole output of
        // GetINS.
        assertTrue(log, log.contains("insActif" + DUPONT));
        assertTrue(log, log.contains("libelleCRIdentite trouvee"));
    }

    @Test
    public void operationBSearchesByCarteVitaleAndPrintsTheSignedAssertionSent() throws Exception {
        String log = run(request("b", "RECVITALE", RECVITALE, "<DateNaissance>1979-03-12</DateNaissance>"));
        assertTrue(log, log.contains("insActif" + DUPONT));
        // The pattern captures the ID of an Assertion printed in the log that is followed by a
        // SignatureValue. The same ID must then appear in req.xml, which shows the printed
        // assertion is the one sent.
        Matcher printed = Pattern.compile("<Assertion [^>]*ID=\"(_[^\"]+)\".*<SignatureValue>").matcher(log);
        assertTrue(log, printed.find());
        assertTrue(read("req.xml").contains("ID=\"" + printed.group(1) + "\""));
    }

    @Test
    public void operationCSearchesByTraitsWithTheClientCertificate() throws Exception {
        String log = run(request("c", "RECSANSVITALE", RECSANSVITALE,
                "<NomNaissance>MARTIN</NomNaissance><Prenom>PIERRE</Prenom><Sexe>M</Sexe><DateNaissance>1980-01-30</DateNaissance>"));
        assertTrue(log, log.contains("insActif" + MARTIN));
        // Operation c authenticates with the client certificate alone, so no Assertion may appear
        // in the request sent.
        assertFalse(read("req.xml").contains("Assertion"));
    }

    @Test
    public void operationDSearchesByCarteVitaleWithTheClientCertificate() throws Exception {
        // The assertion file from run/ is reused with the DUPONT NIR replaced by MARTIN's, then
        // written into the work copy as an extra file. The search by birth date therefore returns
        // MARTIN.
        String assertion = Files.readString(Paths.get("run/AssertionVitale.xml")).replace(DUPONT, MARTIN);
        String log = run(request("d", "RECVITALE", RECVITALE, "<DateNaissance>1980-01-30</DateNaissance>"), "AssertionVitale.xml", assertion);
        assertTrue(log, log.contains("insActif" + MARTIN));
    }

    @Test
    public void operationEVerifiesAnInsByTraits() throws Exception {
        // Verification sends the NIR together with the traits; "confirmee" in the log means the
        // server matched both.
        String log = run(request("e", "Requete", REQUETE, "<NumIdentifiant>" + DUPONT + "</NumIdentifiant>" + TRAITS_DUPONT));
        assertTrue(log, log.contains("insActif" + DUPONT));
        assertTrue(log, log.contains("libelleCRIdentite confirmee"));
    }

    @Test
    public void operationsFAndGDepositALotThenRetrieveItsResults() throws Exception {
        String lot = "xmlns:rl=\"http://www.ixneria.fr/INSiLot2/RequeteLot\" " + REQUETE;
        String log = run(request("f", "rl:LotDeRequetes", lot,
                "<Requete><NumIdentifiant>" + DUPONT + "</NumIdentifiant>" + TRAITS_DUPONT + "</Requete>"
                + "<Requete><NumIdentifiant>" + MARTIN + "</NumIdentifiant>" + TRAITS_DUPONT + "</Requete>"));
        // The lot ID is 36 characters of lowercase hex digits and dashes, the UUID form that
        // GetINS logs after insActif for operation f.
        Matcher idLot = Pattern.compile("insActif([0-9a-f-]{36})").matcher(log);
        assertTrue(log, idLot.find());

        // Operation g sends the lot ID back to fetch the results; only Response.xml holds them, so
        // the log of this run is not read.
        run(request("g", "rt:RappelIdLot", "xmlns:rt=\"http://www.ixneria.fr/INSiLot2/Retrait\" xmlns=\"http://www.ixneria.fr/MRA/CommunLot\"",
                "<IdLot>" + idLot.group(1) + "</IdLot>"));
        // Stripping the tags and collapsing whitespace leaves the text values. From the lot ID
        // onward, they must list, in deposit order, code 00 for the first request and 01 for the
        // second, whose NIR does not belong to those traits.
        String results = read("Response.xml").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertEquals(" " + idLot.group(1) + " 00 Identite confirmee " + DUPONT + " 01 Identite non confirmee " + MARTIN + " ",
                results.substring(results.indexOf(" " + idLot.group(1))));
    }

    @Test
    public void failuresAreLoggedAndNothingIsFound() throws Exception {
        String log = run(null);
        assertTrue(log, log.contains("Le fichier Request.xml est introuvable."));

        // A changed first name matches no identity, which gives the not-found answer rather than a
        // fault, so nothing is logged after insActif.
        log = run(request("a", "RECSANSVITALE", RECSANSVITALE, TRAITS_DUPONT.replace("MARIE", "JEANNE")));
        assertFalse(log, log.contains("insActif"));
        assertTrue(read("Response.xml").contains("Aucune identite trouvee"));

        // An empty birth name is refused with a fault, and GetINS logs its code, insi_102.
        log = run(request("a", "RECSANSVITALE", RECSANSVITALE, TRAITS_DUPONT.replace("DUPONT", "")));
        assertTrue(log, log.contains("Erreur Details - Code : insi_102"));

        // 1234 appears only as the CodePorteur value in this request, so the replace changes just
        // the carrier code, and the card then rejects it.
        log = run(request("a", "RECSANSVITALE", RECSANSVITALE, TRAITS_DUPONT).replace("1234", "0000"));
        assertTrue(log, log.contains("CKR_PIN_INCORRECT"));
        assertFalse(log, log.contains("argument :"));
    }

    /** Request.xml: the settings, then the operation's body. */
    private static String request(String webservice, String root, String namespaces, String body) {
        // For example, request("c", "R", "xmlns=\"u\"", "<X/>") gives <R
        // xmlns="u"><CodePorteur>1234</CodePorteur><Webservice>c</Webservice><X/></R>, with no XML
        // declaration and no whitespace.
        return "<" + root + " " + namespaces + "><CodePorteur>1234</CodePorteur><Webservice>" + webservice
                + "</Webservice>" + body + "</" + root + ">";
    }

    /** Runs GetINS with the arguments in a fresh copy of run/ with that Request.xml (none if null) and files, returns its output. */
    private String run(String request, String... files) throws Exception {
        // Each call gets a new temporary folder, so several runs in one test never see each
        // other's req.xml or Response.xml, and read() looks at the latest run.
        work = folder.newFolder().toPath();
        Path run = Paths.get("run");
        try (Stream<Path> paths = Files.walk(run)) {
            // skip(1) leaves out run itself. Files.walk yields a folder before its contents, so
            // each folder is created before the files in it are copied.
            for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
                Files.copy(path, work.resolve(run.relativize(path).toString()));
            }
        }
        // Removes any Request.xml that run/ carries, so the test's own request, or none at all, is
        // used.
        Files.deleteIfExists(work.resolve("Request.xml"));
        if (request != null) {
            Files.writeString(work.resolve("Request.xml"), request);
        }
        // files holds name and content pairs; an odd count makes files[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(work.resolve(files[i]), files[i + 1]);
        }
        // The child JVM resolves only the listed modules, so any use of another JDK module fails
        // there. os.name is fixed so that system detection gives the same result on every build
        // machine, and host names resolve from stubs/hosts.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--limit-modules", "java.se,jdk.crypto.cryptoki,jdk.crypto.ec,jdk.unsupported",
                "-Dos.name=Mac OS X", "-Djdk.net.hosts.file=" + Paths.get("stubs/hosts").toAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), GetINS.class.getName()));
        command.addAll(List.of(arguments));
        Process getINS = new ProcessBuilder(command)
                .directory(work.toFile()).redirectErrorStream(true).start();
        // Standard output and error are merged, and reading to the end before waitFor keeps the
        // child from blocking on a full pipe.
        String log = new String(getINS.getInputStream().readAllBytes(), UTF_8);
        getINS.waitFor();
        return log;
    }

    private String read(String file) throws Exception {
        return Files.readString(work.resolve(file));
    }
}
