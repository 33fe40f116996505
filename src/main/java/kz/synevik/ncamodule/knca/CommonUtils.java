/*
 * Answers two requests, getFilePath and getKeyInfo, each as the JSON text of a Response. The code
 * starts at 500 and becomes 200 only when the work finishes without an exception. Keys are chosen
 * through Swing dialogs: a saved-keys list or a file chooser for PKCS12 files, an input dialog for
 * token slots, and the password dialog for both. Saved keys come from the function given to
 * setKeyInfoServices, and a newly opened file goes to the one given to setKeyInfoSetterService, so
 * both setters must be called before any request.
 */
package kz.synevik.ncamodule.knca;

import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.synevik.ncamodule.core.exceptions.WrongPasswordException;
import kz.synevik.ncamodule.core.utils.KeyStoreUtil;
import kz.synevik.ncamodule.core.utils.TokenLoader;
import kz.synevik.ncamodule.knca.gui.dialog.ComboDialog;
import kz.synevik.ncamodule.knca.types.KeyInfo;
import kz.synevik.ncamodule.osgi.Constants;
import kz.synevik.ncamodule.osgi.ErrorResponses;
import kz.synevik.ncamodule.osgi.exceptions.AbortException;
import kz.synevik.ncamodule.osgi.responses.Response;
import kz.synevik.ncamodule.osgi.swing.SwingGuiService;

import org.json.JSONObject;

/**
 * The key choice requests: the saved-keys list of the host, the file chooser and the token slots.
 */
public class CommonUtils {
    /**
     * Called with null, and its result is cast to the list of saved keys.
     */
    private Function<Object, Object> keyInfoServices;
    /**
     * Receives each KeyInfo to be added to the saved keys.
     */
    private Function<Object, Object> keyInfoSetterService;

    public void setKeyInfoServices(Function<Object, Object> keyInfoServices) {
        this.keyInfoServices = keyInfoServices;
    }

    public void setKeyInfoSetterService(Function<Object, Object> keyInfoSetterService) {
        this.keyInfoSetterService = keyInfoSetterService;
    }

    /**
     * Puts the chosen path in responseObject. A cancelled dialog answers code 500 with the message
     * action.cancelled.
     */
    public String getFilePath() {
        Response<String> response = new Response<>("500");
        try {
            response.setResponseObject(chooseFilePath());
            response.setCode("200");
        } catch (Exception e) {
            processError(e, response);
        }
        return JSONObject.wrap(response).toString();
    }

    public String getKeyInfo(String storageName) {
        Response<KeyInfo> response = new Response<>("500");
        try {
            // The PKCS12 storage name selects a key file, and every other name is treated as a
            // token storage.
            response.setResponseObject(Storage.PKCS12.getName().equals(storageName) ? getFileKeyInfo()
                    : getTokenKeyInfo(storageName));
            response.setCode("200");
        } catch (Exception e) {
            processError(e, response);
        }
        return JSONObject.wrap(response).toString();
    }

    private KeyInfo getFileKeyInfo() throws Exception {
        String path = chooseFilePath();
        // The password is asked only after a file is chosen, and a wrong password throws here,
        // before anything is saved.
        KeyInfo keyInfo = KeyInfoUtil.getKeyInfo(path, askPassword());
        // Only a path not yet in the saved list is passed on, so picking a saved key again adds no
        // duplicate.
        if (getSavedKeys().stream().noneMatch(saved -> path.equals(saved.getPath()))) {
            keyInfoSetterService.apply(keyInfo);
        }
        return keyInfo;
    }

    private KeyInfo getTokenKeyInfo(String storageName) throws Exception {
        // Slots arrive as one string joined by <:>, and null means no token of that storage was
        // found.
        String slotList = TokenLoader.loadSlotList(storageName);
        if (slotList == null) {
            throw new Exception("TOKEN_NOT_FOUND");
        }
        String[] slots = slotList.split("<:>");
        // A single slot is used without a dialog. With several, the input dialog preselects the
        // first and answers null on cancel, which aborts below.
        String slot = slots.length == 1 ? slots[0] : (String) JOptionPane.showInputDialog(null,
                Constants.UI_CHOOSE_TOKEN_LABEL_TEXT, Constants.UI_CHOOSE_TOKEN_TITLE_TEXT, JOptionPane.QUESTION_MESSAGE,
                null, slots, slots[0]);
        if (slot == null) {
            throw new AbortException();
        }
        Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(Storage.get(storageName), slot,
                askPassword().toCharArray(), BundleProvider.KALKAN.getProvider());
        // Takes the first entry in the map's iteration order that has a certificate, and sets its
        // alias and the slot on the KeyInfo. If no entry has one, it throws KEY_NOT_FOUND.
        for (Map.Entry<String, KeyStoreEntry> entry : entries.entrySet()) {
            if (entry.getValue().getCertificate() != null) {
                KeyInfo keyInfo = new KeyInfo(entry.getValue());
                keyInfo.setAlias(entry.getKey());
                keyInfo.setPath(slot);
                return keyInfo;
            }
        }
        throw new Exception("KEY_NOT_FOUND");
    }

    private String chooseFilePath() throws AbortException {
        List<KeyInfo> savedKeys = getSavedKeys();
        // When there are saved keys, they are offered first. A key picked there is answered
        // directly, asking for the file chooser falls through to it, and any other way of closing
        // aborts.
        if (!savedKeys.isEmpty()) {
            ComboDialog dialog = new ComboDialog(savedKeys);
            dialog.setVisible(true);
            if (dialog.getContainer() != null) {
                return dialog.getContainer();
            }
            if (!dialog.isOpenFileChooser()) {
                throw new AbortException();
            }
        }
        JFileChooser fileChooser = new JFileChooser();
        // Anything but approval in the chooser aborts, whether or not the saved-keys list was
        // shown first.
        if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            throw new AbortException();
        }
        return fileChooser.getSelectedFile().getPath();
    }

    @SuppressWarnings("unchecked")
    private List<KeyInfo> getSavedKeys() {
        return (List<KeyInfo>) keyInfoServices.apply(null);
    }

    private String askPassword() throws AbortException {
        String password = new SwingGuiService().openSignDataDialog();
        if (password == null) {
            throw new AbortException();
        }
        return password;
    }

    /**
     * Every failure is logged, then checked in order: abort first, then both forms of wrong
     * password, then a missing file. In all other cases the exception's own message is answered,
     * which may be null.
     */
    private void processError(Exception e, Response<?> response) {
        BundleLog.LOG.error("Could not process.", e);
        if (e instanceof AbortException) {
            response.setMessage("action.cancelled");
        } else if (e instanceof WrongPasswordException || e instanceof ProviderUtilException
                && ((ProviderUtilException) e).getCode() == ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD) {
            response.setMessage(ErrorResponses.WRONG_PASSWORD);
        } else if (e instanceof NoSuchFileException) {
            response.setMessage("FILE_NOT_FOUND");
        } else {
            response.setMessage(e.getMessage());
        }
    }
}
