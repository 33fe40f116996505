package kz.synevik.ncamodule.core.utils;

/**
 * Класс для записи политики безопасности использования сертификата:
 *  - SIGN - запись "подписывать документы с помощью сертификата разрешено"
 *  - AUTH - запись "авторизация с помощью сертификата разрешена"
 */
public enum CertificatePolicy {
    /**
     * Checks switch on the constant itself; the string value only serves toString.
     */
    AUTH("AUTH"),
    SIGN("SIGN");

    private final String value;

    CertificatePolicy(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
