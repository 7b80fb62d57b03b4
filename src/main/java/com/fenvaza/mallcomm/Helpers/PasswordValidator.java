/*
 * "abcdefg1" passes; "abcdefgh" (no digit) and "abc1" (too short) fail; \p{L} accepts any Unicode
 * letter.
 */
package com.fenvaza.mallcomm.Helpers;

/** The rule R.string.password_complexity states: eight characters or more, with a letter and a digit. */
public class PasswordValidator {

    public static boolean isValid(String password) {
        return password != null && password.length() >= 8 && password.matches(".*\\p{L}.*") && password.matches(".*\\d.*");
    }
}
