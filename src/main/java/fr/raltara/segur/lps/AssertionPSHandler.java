/*
 * Intercepts SOAP messages in a JAX-WS handler chain. On outbound requests it appends an assertion
 * built by AssertionPSBuilder into each Security header element, but only when GetEPrescription or
 * GetINS reports CPS mode. When debug logging is on, it writes the request, response or fault
 * envelope to a fixed XML file in the working directory. Both handler methods catch every
 * exception, log it and return true, so processing always continues along the chain. A separate
 * static helper shows a modal Swing dialog that reads a password of bounded length.
 */
package fr.raltara.segur.lps;

import fr.raltara.segur.lps.GetEPrescription.GetEPrescription;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPHeader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AssertionPSHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger log = Logger.getLogger(AssertionPSHandler.class);

    @Override
    public Set<QName> getHeaders() {
        // A null set declares no header names to the runtime as understood by this handler.
        return null;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Faults are dumped only at debug level, to file names distinct from those in
        // handleMessage, so a fault capture does not overwrite the last normal capture.
        if (log.isDebugEnabled()) {
            try {

                Element requete = context.getMessage().getSOAPPart().getDocumentElement();
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer t = factory.newTransformer();
                // MESSAGE_OUTBOUND_PROPERTY is true for messages leaving this client; a null value
                // falls into the response branch because Boolean.TRUE.equals treats null as not
                // true.
                Boolean isRequest = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

                if (Boolean.TRUE.equals(isRequest)) {
                    log.debug("Requête");
                    t.transform(new DOMSource(requete), new StreamResult(new File("req-faute.xml")));
                } else {
                    log.debug("Réponse");
                    t.transform(new DOMSource(requete), new StreamResult(new File("Response_Error.xml")));
                }

            } catch (Exception e) {
                log.error("", e);
            }
        }

        // Returning true lets the runtime continue fault processing with the remaining handlers.
        return true;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        try {
            Boolean isRequest = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            if (Boolean.TRUE.equals(isRequest)) {
                log.debug("Requête");
                // The assertion is added only in CPS mode; otherwise the request leaves unchanged
                // apart from the debug dump.
                if (GetEPrescription.isCPS() || GetINS.isCPS()) {
                    SOAPHeader header = context.getMessage().getSOAPPart().getEnvelope().getHeader();

                    NodeList listeHeaders = header.getChildNodes();
                    // Every direct child of the SOAP header is inspected, and each one whose local
                    // name is Security receives its own assertion.
                    for (int i = 0; i < listeHeaders.getLength(); i++) {
                        Element elHeader = (Element) listeHeaders.item(i);
                        log.debug("Elément " + elHeader.getLocalName());
                        if (elHeader.getLocalName().equals("Security")) {
                            log.debug("Ajout assertion PS");
                            // GetEPrescription's codePorteur takes precedence; GetINS's is used
                            // only when the first is empty, and when both are empty nothing is
                            // appended.
                            if (!"".equals(GetEPrescription.codePorteur)) {
                                Node elAssertionPS = new AssertionPSBuilder().buildAssertionPSFromWSDLObjects(GetEPrescription.codePorteur);
                                // DOM appendChild accepts only nodes owned by the same document,
                                // so the built node is first imported into the message's document
                                // with its whole subtree.
                                elHeader.appendChild(context.getMessage().getSOAPPart().importNode(elAssertionPS, true));
                            } else if (!"".equals(GetINS.codePorteur)) {
                                Node elAssertionPS = new AssertionPSBuilder().buildAssertionPSFromWSDLObjects(GetINS.codePorteur);
                                elHeader.appendChild(context.getMessage().getSOAPPart().importNode(elAssertionPS, true));
                            }
                        }
                    }

                }
                // The dump is taken after the assertion is added, so req.xml shows the request as
                // this handler passes it on.
                if (log.isDebugEnabled()) {
                    Element requete = context.getMessage().getSOAPPart().getDocumentElement();
                    TransformerFactory factory = TransformerFactory.newInstance();
                    Transformer t = factory.newTransformer();
                    t.transform(new DOMSource(requete), new StreamResult(new File("req.xml")));

                }

            } else {
                log.debug("Réponse");
                if (log.isDebugEnabled()) {
                    Element reponse = context.getMessage().getSOAPPart().getDocumentElement();
                    TransformerFactory factory = TransformerFactory.newInstance();
                    Transformer t = factory.newTransformer();
                    t.transform(new DOMSource(reponse), new StreamResult(new File("Response.xml")));

                }
            }

        } catch (Exception e) {
            // Any failure, including one while building the assertion, is logged and swallowed;
            // the true returned below still lets the message proceed.
            log.error("", e);
        }

        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    /**
     * Shows a modal, always-on-top question dialog holding the message and a password field, and
     * returns the typed characters when OK is chosen, otherwise null. passwordLength sets both the
     * field's column count and the maximum number of characters accepted from typing.
     */
    public static char[] inputPassword(String titre, String message, final Integer passwordLength) {
        char[] result = null;

        JPanel panel = new JPanel();

        // JLabel renders HTML only when the text starts with <html>, so newlines become <br/> to
        // keep the line breaks; for example "a\nb" becomes "<html>a<br/>b</html>".
        message = message.replace("\n", "<br/>");
        message = "<html>" + message + "</html>";
        JLabel label = new JLabel(message);

        final JPasswordField pass = new JPasswordField(passwordLength.intValue());
        pass.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
                // Once the field already holds passwordLength characters, further typed keys are
                // consumed; with a length of 4, a fifth keystroke is dropped.
                if (pass.getPassword().length >= passwordLength) {
                    e.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });

        panel.add(label);
        panel.add(pass);

        JOptionPane op = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION);

        JDialog dlg = op.createDialog(titre);

        dlg.setLocationRelativeTo(null);

        dlg.setAlwaysOnTop(true);
        dlg.setIconImage(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("LecteurDMP.png")));

        dlg.addWindowFocusListener(new WindowFocusListener() {

            @Override
            public void windowLostFocus(WindowEvent event) {
            }

            @Override
            public void windowGainedFocus(WindowEvent event) {
                // Keyboard focus moves into the password field each time the dialog gains focus,
                // so the user can type at once instead of starting on the button.
                pass.requestFocusInWindow();
            }
        });
        // setVisible blocks here until the modal dialog is closed, so op.getValue() below already
        // holds the user's choice.
        dlg.setVisible(true);

        // Only a value equal to OK_OPTION returns the password; a null value or any other choice
        // leaves result null.
        if ((op.getValue() != null) && (op.getValue().equals(JOptionPane.OK_OPTION))) {
            result = pass.getPassword();
        }
        dlg.dispose();
        return result;
    }

}
