/*
 * Lists the card readers that hold a card of a requested storage type and returns their names
 * joined by "<:>". On Windows it first tries to swap the PC/SC context by reflection, and any
 * failure there is only printed. Each reader with a card present is probed by having the Kalkan
 * token dispatcher instantiate a token of the requested type and then remove it; success counts as
 * a match. ID-card readers must also give up their public part.
 */
package kz.synevik.ncamodule.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

public class TokenLoader {

    /**
     * Returns null when no present card matches. Two matching readers A and B give "A<:>B", in the
     * order the factory lists them.
     */
    public static String loadSlotList(String storageName) throws Exception {
        String slotList = null;

        try {
            // Any failure is printed and enumeration goes on with the factory's current context,
            // so newly attached readers may be missing.
            establishNewContext();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        TerminalFactory factory = TerminalFactory.getDefault();

        final List<CardTerminal> readers = factory.terminals().list();

        for (CardTerminal terminal : readers) {
            String tName = terminal.getName();

            System.out.println(tName + " = isPresent = " + terminal.isCardPresent());

            if (terminal.isCardPresent()) {
                if (storageName.equals(Storage.KAZTOKEN.getName())) {
                    if (isSpecifiedToken(tName, Storage.KAZTOKEN.getName())) {
                        slotList = (slotList == null) ? tName : slotList + "<:>" + tName;
                    }
                } else if (storageName.equals(Storage.KZIDCARD.getName())) {
                    // For the other types, readers whose name starts with the KAZTOKEN prefix are
                    // skipped, so they are only listed when KAZTOKEN is requested.
                    if (!tName.startsWith("DigiFlow LLP. KAZTOKEN") && isSpecifiedToken(tName, Storage.KZIDCARD.getName()) && getPublicPartInfo(tName) != null) {
                        slotList = (slotList == null) ? tName : slotList + "<:>" + tName;
                    }
                } else if (storageName.equals(Storage.ETOKEN_72K.getName())) {
                    if (!tName.startsWith("DigiFlow LLP. KAZTOKEN") && isSpecifiedToken(tName, Storage.ETOKEN_72K.getName())) {
                        slotList = (slotList == null) ? tName : slotList + "<:>" + tName;
                    }
                } else if (storageName.equals(Storage.JACARTA.getName())) {
                    if (!tName.startsWith("DigiFlow LLP. KAZTOKEN") && isSpecifiedToken(tName, Storage.JACARTA.getName())) {
                        slotList = (slotList == null) ? tName : slotList + "<:>" + tName;
                    }
                } else if (storageName.equals(Storage.AKEY.getName())) {
                    if (!tName.startsWith("DigiFlow LLP. KAZTOKEN") && isSpecifiedToken(tName, Storage.AKEY.getName())) {
                        slotList = (slotList == null) ? tName : slotList + "<:>" + tName;
                    }
                } else {
                    System.err.println("Smartcard type is unknown!");
                    // This replaces whatever was built so far and is set once per present card. An
                    // unknown type with no card present still returns null.
                    slotList = "UNKNOWN_SMARTCARD";
                }
            }
        }
        return slotList;
    }

    private static String getPublicPartInfo(String terminalName) {
        try {
            // The public part is read through a token of the KAZTOKEN type whatever the requested
            // type. Any exception gives null, and the caller only checks for non-null.
            AKToken token = TokenDispatcher.INSTANCE.instantiateToken(Storage.KAZTOKEN.getName(), terminalName, (String) null);
            TokenDispatcher.INSTANCE.removeToken(token);
            return "IIN" + token.getPublicPartInfo("IIN") + " " + token.getPublicPartInfo("FULLNAME");
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean isSpecifiedToken(String tName, String type) {
        try {
            // Only a KalkanException means the card is not of this type. Any other exception
            // leaves this method and loadSlotList.
            AKToken at = TokenDispatcher.INSTANCE.instantiateToken(type, tName, (String) null);
            TokenDispatcher.INSTANCE.removeToken(at);
            return true;
        } catch (KalkanException ex) {
            return false;
        }
    }

    // On Windows, resets the cached PC/SC context through reflection so that readers attached later are listed.
    private static void establishNewContext() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        String osname = System.getProperty("os.name").toLowerCase();

        // On other systems nothing is reset.
        if (osname.contains("windows")) {
            Class<?> pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");

            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);

            // contextId is static, so the argument to getLong is ignored. A zero context is left
            // alone, and only an existing one is replaced.
            if (contextId.getLong(pcscterminal) != 0L) {
                Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");

                Method SCardEstablishContext = pcsc.
                        getDeclaredMethod("SCardEstablishContext", new Class[]{Integer.TYPE});
                SCardEstablishContext.setAccessible(true);

                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);

                // Establishes a fresh user-scope context and stores its handle in the static
                // field, so later terminal calls use it.
                long newId = ((Long) SCardEstablishContext.invoke(pcsc, new Object[]{Integer.valueOf(SCARD_SCOPE_USER.getInt(pcsc))})).longValue();
                contextId.setLong(pcscterminal, newId);

                TerminalFactory factory = TerminalFactory.getDefault();
                final CardTerminals terminals = factory.terminals();

                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                Class<?> classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                // Clearing the cached terminal map makes reader names get looked up again under
                // the new context instead of reusing stale entries.
                clearMap.invoke(fieldTerminals.get(terminals));

                Field fieldStateMap = pcscterminal.getDeclaredField("stateMap");
                fieldStateMap.setAccessible(true);
                // Card states cached under the old context are also dropped, so presence checks
                // start fresh.
                clearMap.invoke(fieldStateMap.get(terminals));
            }
        }
    }
}
