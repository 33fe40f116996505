/*
 * Test helpers that find the module's windows by title or content and act on their components.
 * Lookups poll from the test thread until the window shows. Every change to a component goes
 * through onScreen, so it runs on the Swing event thread and has finished by the time the helper
 * returns.
 */
package kz.synevik.ncamodule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Drives the module's dialogs as a user would: finds the window, fills its field, presses its button.
 */
final class Screen {
    /**
     * Dialog titles used for lookup; they must equal the titles the module shows exactly.
     */
    static final String PASSWORD_DIALOG = "Подписание";
    static final String SAVED_KEYS_DIALOG = "Список ключей";

    private Screen() {
    }

    /**
     * Sends a request from another thread, since the module blocks on its modal dialogs.
     */
    static CompletableFuture<JSONObject> send(String method, Object... fields) {
        return CompletableFuture.supplyAsync(() -> TestHost.process(method, fields));
    }

    static JSONObject answer(CompletableFuture<JSONObject> request) throws Exception {
        // Waits at most 60 seconds for the answer, so a dialog left open fails the test rather
        // than hanging it.
        return request.get(60, TimeUnit.SECONDS);
    }

    static Window window(Predicate<Window> predicate) throws InterruptedException {
        // Polls up to 400 times with 50 ms pauses, about 20 seconds, for a showing window that
        // matches, then fails with AssertionError.
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && predicate.test(window)) {
                    return window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No such window is shown");
    }

    static Window dialog(String title) throws InterruptedException {
        return window(window -> window instanceof Dialog && title.equals(((Dialog) window).getTitle()));
    }

    /**
     * Depth-first search of the component tree that answers the first match, or null when there is
     * none.
     */
    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> predicate) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && predicate.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, predicate);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void onScreen(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static void press(Container container, String button) throws Exception {
        // Clicks the first button anywhere in the container whose text equals the label.
        onScreen(() -> find(container, AbstractButton.class, b -> button.equals(b.getText())).doClick());
    }

    static void close(Window window) throws Exception {
        // Sends the same event the title-bar close button does, so the window's own close
        // operation runs.
        onScreen(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /**
     * Types the password into the password dialog and presses the button.
     */
    static void typePassword(String password, String button) throws Exception {
        Window dialog = dialog(PASSWORD_DIALOG);
        // Fills the first password field found in the dialog.
        onScreen(() -> find(dialog, JPasswordField.class, field -> true).setText(password));
        press(dialog, button);
    }

    static JFileChooser fileChooser() throws Exception {
        // The chooser's window is matched by what it contains, not by its title.
        Window window = window(w -> find(w, JFileChooser.class, chooser -> true) != null);
        return find(window, JFileChooser.class, chooser -> true);
    }

    static void chooseFile(String path) throws Exception {
        JFileChooser chooser = fileChooser();
        onScreen(() -> {
            chooser.setSelectedFile(new File(path));
            // Approving closes the chooser as if the user had picked the file.
            chooser.approveSelection();
        });
    }
}
