/*
 * Integration tests of the module's hardware-token paths: reading key info from a token, signing
 * with its PIN, and asking for a storage type that no reader holds. The tokens are the files
 * NcaServices writes into the tokens folder that TestHost points kalkan.tokens.dir at. The first
 * test starts its request through send, which returns a future, so it can answer the device-choice
 * and PIN dialogs with the Screen helpers before answer reads the reply.
 */
package kz.synevik.ncamodule;

import static kz.synevik.ncamodule.Screen.answer;
import static kz.synevik.ncamodule.Screen.dialog;
import static kz.synevik.ncamodule.Screen.find;
import static kz.synevik.ncamodule.Screen.onScreen;
import static kz.synevik.ncamodule.Screen.press;
import static kz.synevik.ncamodule.Screen.send;
import static kz.synevik.ncamodule.Screen.typePassword;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComboBox;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TokenIT {
    /**
     * Both the reader name and the file name; its "AKKaztokenStore-" prefix is what lets
     * TokenDispatcher accept it as a token of that storage type.
     */
    private static final String TOKEN = "AKKaztokenStore-1.p12";

    private static JSONObject signWithToken(String pin) {
        return TestHost.process("sign", "keyType", "token", "tokenName", TOKEN, "password", pin, "filesNames", "doc.txt",
                "dataForSign", "SGVsbG8=");
    }

    @Test
    void getKeyInfoAsksWhichTokenAndItsPin() throws Exception {
        CompletableFuture<JSONObject> request = send("getKeyInfo", "args", new JSONArray().put("AKKaztokenStore"));
        Window choice = dialog("Выбор устройства");
        // Two AKKaztokenStore files exist, so there are two readers to choose from; the predicate
        // accepts the first combo box found, which is set to this token.
        onScreen(() -> find(choice, JComboBox.class, box -> true).setSelectedItem(TOKEN));
        // The OK label is read from UIManager so the press matches the button text of the current
        // look and feel.
        press(choice, UIManager.getString("OptionPane.okButtonText"));
        typePassword("123456", "Подписать");

        JSONObject keyInfo = answer(request).getJSONObject("responseObject");
        assertEquals(TOKEN, keyInfo.getString("path"));
        // This is the subject NcaServices gives AKKaztokenStore-1.p12, with its parts in reverse
        // order.
        assertEquals("C=KZ, SERIALNUMBER=IIN123456789016, CN=Test Token Signer", keyInfo.getString("subjectdn"));
    }

    @Test
    void signsWithATokenAndRefusesAWrongPin() {
        assertEquals("200", signWithToken("123456").getString("code"));
        // This PIN is not the password of the token's PKCS12 file, so loading the token fails.
        assertEquals("WRONG_PASSWORD", signWithToken("000000").getString("message"));
    }

    @Test
    void aStorageWithNoTokenPresentAnswersAnError() {
        // No file in the tokens folder is named with the "AKJaCartaStore-" prefix, so no reader
        // holds a token of this type.
        JSONObject answer = TestHost.process("getKeyInfo", "args", new JSONArray().put("AKJaCartaStore"));
        assertEquals("500", answer.getString("code"));
        assertEquals("TOKEN_NOT_FOUND", answer.getString("message"));
    }
}
