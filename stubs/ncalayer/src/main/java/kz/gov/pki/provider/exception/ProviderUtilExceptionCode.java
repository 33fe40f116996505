/*
 * Stand-in for NCALayer's provider error codes: those the module names, with their messages.
 */
package kz.gov.pki.provider.exception;

public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD("Неверный пароль"),
    BLOCKED_KEYSTORE_PASSWORD("Пароль заблокирован");

    private final String message;

    ProviderUtilExceptionCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
