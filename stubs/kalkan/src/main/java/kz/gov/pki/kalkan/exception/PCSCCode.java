/*
 * Stand-in for KalkanCrypt's smart card error codes: those the module and the token stand-in name.
 */
package kz.gov.pki.kalkan.exception;

public enum PCSCCode {
    WRONG_PIN,
    INVALID_PIN_VALUE,
    BLOCKED_PIN,
    TOKEN_NOT_PRESENT
}
