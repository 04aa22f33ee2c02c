package jp.ralnovio.abook.abv.bl.acms.type;

/**
 * Lists the authentication error codes as enum constants; the sequence skips L011.
 */
public enum AcmsAuthenticationErrorCode {
    L001,
    L002,
    L003,
    L004,
    L005,
    L006,
    L007,
    L008,
    L009,
    L010,
    L012,
}
