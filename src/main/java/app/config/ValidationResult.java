/*
 * Results of checking login or registration fields: empty, malformed, too short or mismatched
 * input, or Valid.
 */
package app.config;

public enum ValidationResult {
    MailNotValid,
    FieldIsEmpty,
    MailyEmpty,
    PasswordEmpty,
    PasswordTooShort,
    UserFieldLengthZero,
    PassFieldLengthZero,
    PassConfirmFieldLessThanMinimum,
    PassConfirmFieldLengthZero,
    PassDifferentThanConfirm,
    Valid

}
