/*
 * Integration tests that drive the module's Swing dialogs while requests run and check the
 * answers. They cover signing with a typed password, cancelling or closing the password dialog,
 * and the saved-keys flow between getKeyInfo and getFilePath. Each request goes through
 * Screen.send on another thread; the test then finds the dialog, acts on it and waits for the
 * answer. Saved keys are cleared before each test, so a key saved by one test does not change
 * which dialog the next one sees.
 */
package kz.synevik.ncamodule;

import static kz.synevik.ncamodule.Screen.SAVED_KEYS_DIALOG;
import static kz.synevik.ncamodule.Screen.answer;
import static kz.synevik.ncamodule.Screen.chooseFile;
import static kz.synevik.ncamodule.Screen.close;
import static kz.synevik.ncamodule.Screen.dialog;
import static kz.synevik.ncamodule.Screen.fileChooser;
import static kz.synevik.ncamodule.Screen.onScreen;
import static kz.synevik.ncamodule.Screen.press;
import static kz.synevik.ncamodule.Screen.send;
import static kz.synevik.ncamodule.Screen.typePassword;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.JList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DialogIT {
    private static final String CANCELLED = "action.cancelled";

    @BeforeEach
    void forgetSavedKeys() throws Exception {
        TestHost.savedKeys().clear();
    }

    /**
     * Saves a key in the host's list as the user does: getKeyInfo, the file chooser, the password.
     */
    private static JSONObject saveKey(String keyFile, String password) throws Exception {
        // PKCS12 sends getKeyInfo down the key-file branch. Callers run this with the saved list
        // empty, so the file chooser opens directly, followed by the password dialog.
        CompletableFuture<JSONObject> request = send("getKeyInfo", "args", new JSONArray().put("PKCS12"));
        chooseFile(TestHost.key(keyFile));
        typePassword(password, "Подписать");
        return answer(request);
    }

    @Test
    void signsWithThePasswordTypedInTheDialog() throws Exception {
        // The request sends no password, so the test has to answer the dialog that asks for it.
        CompletableFuture<JSONObject> request = send("sign", "keyType", "file", "filePath", TestHost.key("sign.p12"),
                "filesNames", "doc.txt", "dataForSign", "SGVsbG8=");
        typePassword("123456", "Подписать");
        assertEquals("200", answer(request).getString("code"));
    }

    @Test
    void cancellingOrClosingThePasswordDialogCancels() throws Exception {
        // Even with a blank password in the request the dialog is expected, because typePassword
        // waits for it and fails if it never appears.
        CompletableFuture<JSONObject> request = send("sign", "keyType", "file", "filePath", TestHost.key("sign.p12"),
                "filesNames", "doc.txt", "dataForSign", "SGVsbG8=", "password", " ");
        typePassword("123456", "Отмена");
        assertEquals(CANCELLED, answer(request).getString("message"));

        request = send("signXml", "keyType", "file", "filePath", TestHost.key("sign.p12"), "xml", "<doc/>");
        // Closing the password dialog through a window-closing event must also be answered as a
        // cancel.
        close(dialog(Screen.PASSWORD_DIALOG));
        assertEquals(CANCELLED, answer(request).getString("message"));
    }

    @Test
    void getKeyInfoSavesTheKeyThatGetFilePathThenOffers() throws Exception {
        JSONObject keyInfo = saveKey("sign.p12", "123456");
        assertEquals("200", keyInfo.getString("code"));
        assertEquals(TestHost.key("sign.p12"), keyInfo.getJSONObject("responseObject").getString("path"));
        // Exactly one key was saved by the successful getKeyInfo.
        assertEquals(1, TestHost.savedKeys().size());

        CompletableFuture<JSONObject> request = send("getFilePath");
        // With a key saved, getFilePath opens the saved-keys list instead of the chooser, and the
        // pressed button answers the only saved key.
        press(dialog(SAVED_KEYS_DIALOG), "Продолжить");
        assertEquals(TestHost.key("sign.p12"), answer(request).getString("responseObject"));

        request = send("getFilePath");
        Window savedKeys = dialog(SAVED_KEYS_DIALOG);
        onScreen(() -> {
            JList<?> list = Screen.find(savedKeys, JList.class, l -> true);
            // A double click (click count 2 at 5,5 inside the list) must pick the key without any
            // button.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2,
                    false));
        });
        assertEquals(TestHost.key("sign.p12"), answer(request).getString("responseObject"));
    }

    @Test
    void getKeyInfoAnswersWrongPasswordAndSavesNothing() throws Exception {
        assertEquals("WRONG_PASSWORD", saveKey("sign.p12", "000000").getString("message"));
        // A failed getKeyInfo saves nothing, because the password is checked before the key is
        // added.
        assertTrue(TestHost.savedKeys().isEmpty());
    }

    @Test
    void savedKeysListRemovesAKeyAndOpensTheChooserForANewOne() throws Exception {
        saveKey("auth.p12", "123456");

        CompletableFuture<JSONObject> request = send("getFilePath");
        Window savedKeys = dialog(SAVED_KEYS_DIALOG);
        press(savedKeys, "Убрать из списка");
        // Removal reaches the host's list right away, while the dialog is still open.
        assertTrue(TestHost.savedKeys().isEmpty());
        // This button falls through to the file chooser, whose chosen path becomes the answer.
        press(savedKeys, "Выбрать новый ключ");
        chooseFile(TestHost.key("org.p12"));
        assertEquals(TestHost.key("org.p12"), answer(request).getString("responseObject"));
    }

    @Test
    void cancellingTheChooserOrTheSavedKeysListCancels() throws Exception {
        CompletableFuture<JSONObject> request = send("getFilePath");
        // With no saved keys getFilePath opens the chooser directly, and cancelling it aborts the
        // request.
        onScreen(fileChooserCancel());
        assertEquals(CANCELLED, answer(request).getString("message"));

        saveKey("sign.p12", "123456");
        request = send("getFilePath");
        // Closing the saved-keys list without choosing aborts too.
        close(dialog(SAVED_KEYS_DIALOG));
        assertEquals(CANCELLED, answer(request).getString("message"));
    }

    private static Runnable fileChooserCancel() throws Exception {
        // The method reference evaluates fileChooser() right away, so the call waits for the
        // chooser before onScreen runs cancelSelection.
        return fileChooser()::cancelSelection;
    }
}
