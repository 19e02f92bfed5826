/*
 * Drives AssertionPSHandler.inputPassword the way a user would. The blocking call runs on its own
 * thread inside a FutureTask, and the test waits for the dialog to show. It then types into the
 * dialog or closes it on the event dispatch thread, and reads the value the call returned. One
 * test checks that OK gives back the typed characters cut to the length limit; the other checks
 * that closing the window gives null.
 */
package fr.raltara.segur.lps;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The password prompt, on a display (Xvfb under the README's test command).
 */
public class AssertionPSHandlerTest {

    @Test
    public void typedCharactersComeBackOnOkUpToTheLength() throws Exception {
        FutureTask<char[]> prompt = prompt();
        JDialog dialog = dialog();
        JPasswordField field = find(dialog, JPasswordField.class);
        // The key events go through the focus manager on the event dispatch thread, so the field
        // handles them as it would real typing. Six characters are sent to exceed the limit of 4
        // set in prompt().
        SwingUtilities.invokeAndWait(() -> {
            for (char c : "123456".toCharArray()) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(field,
                        new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
            }
            find(dialog, JButton.class).doClick();
        });
        // With 123456 typed against a limit of 4, only 1234 may come back: the characters past the
        // limit are dropped, not the whole input. The ten-second timeout keeps a hung dialog from
        // blocking the build.
        assertArrayEquals("1234".toCharArray(), prompt.get(10, SECONDS));
    }

    @Test
    public void closingTheDialogGivesNull() throws Exception {
        FutureTask<char[]> prompt = prompt();
        JDialog dialog = dialog();
        // WINDOW_CLOSING is what the title bar's close button sends, so this imitates the user
        // dismissing the prompt.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertNull(prompt.get(10, SECONDS));
    }

    private static FutureTask<char[]> prompt() {
        // The call blocks until the dialog closes, so it runs on a new thread while the test
        // thread drives the dialog.
        FutureTask<char[]> prompt = new FutureTask<>(() -> AssertionPSHandler.inputPassword("Carte CPS", "Code porteur\nde la carte", 4));
        new Thread(prompt).start();
        return prompt;
    }

    private static JDialog dialog() throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, for a showing JDialog;
        // any other dialog already on screen would be taken instead.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Pas de dialogue affiché");
    }

    private static <T> T find(Container container, Class<T> type) {
        // Searches the component tree depth first and returns the first match, so the first button
        // laid out is the one clicked as OK.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
