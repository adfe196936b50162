/*
 * The field rules the registration screens build their forms from: each validator's accepted and
 * rejected values and the message it shows.
 */
package com.valraren.gamesdk.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valraren.gamesdk.utils.Constants;
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator;
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator;
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator;
import com.valraren.gamesdk.validator.validatorimport.PhoneValidator;
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator;
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator;
import com.valraren.gamesdk.validatorimport.AbstractValidator;
import com.valraren.gamesdk.validatorimport.ValidatorException;
import com.valraren.splay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorRulesTest {
    /**
     * Validators resolve their messages from this context, and check compares those messages
     * against c.getString of the same resource.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void userNameRules() throws Exception {
        // A value of blanks only counts as empty, just as "" does.
        check(new NotEmptyValidator(c), R.string.validator_empty, new String[]{"a"}, "", "  ");
        // The examples pin the length to 4..30: "abcd" (4) and the 30-character name pass, while
        // "abc" (3) and the 31-character one fail. Underscore, space and a non-ASCII letter are
        // rejected too.
        check(regExp(R.string.validator_user_name_string_length, Constants.REGEX_USERNAME),
                R.string.validator_user_name_string_length,
                new String[]{"abcd", "User2024", "a23456789012345678901234567890"},
                "abc", "a234567890123456789012345678901", "ab_cd", "ab cd", "tên123");
        // The lookahead rejects a name made only of digits, and a single letter anywhere is enough
        // to pass.
        check(regExp(R.string.validator_user_name_only_number, "(?!^\\d+$)^.+$"),
                R.string.validator_user_name_only_number, new String[]{"user1", "1234a"}, "12345");
        // A single repeated character ("aaaa") and straight runs up or down ("1234", "abcd",
        // "DCBA", "fedcba") fail. One break in the run ("abce", "aaab") passes.
        check(new SimplePasswordValidator(c, R.string.validator_simple_user), R.string.validator_simple_user,
                new String[]{"abce", "user1", "aaab"}, "aaaa", "1234", "abcd", "DCBA", "fedcba");
        // The comparison is case sensitive, so "ABC123" passes against "abc123".
        check(new NotEqualValidator(c, "abc123", R.string.validator_username_different_from_pass),
                R.string.validator_username_different_from_pass, new String[]{"abc124", "ABC123"}, "abc123");
        // With a null value to compare against, any input passes.
        assertTrue(new NotEqualValidator(c, null, R.string.validator_username_different_from_pass).isValid("x"));
    }

    @Test
    public void passwordAndPhoneRules() throws Exception {
        // Passwords of 6..32 characters that hold both a letter and a digit pass. Letters or
        // digits alone, 4 characters, 33 characters or a space fail, and the listed symbols are
        // allowed.
        check(regExp(R.string.validator_password_length, Constants.REGEX_PW), R.string.validator_password_length,
                new String[]{"abc123", "a1!@#$%&*()_+", "abcdefghij1234567890abcdefghij12"},
                "abcdef", "123456", "ab12", "abcdefghij1234567890abcdefghij123", "abc 123");
        // A tab and a leading space count as whitespace too.
        check(new PasswordContainWhiteSpaceValidator(c), R.string.validator_password_whitespace,
                new String[]{"abc123"}, "abc 123", "abc\t123", " abc123");
        // Nine or ten digits are accepted, with or without the leading 0. A short number, a plus
        // prefix, spaces or letters are rejected.
        check(new PhoneValidator(c), R.string.validator_phone, new String[]{"0912345678", "912345678"},
                "0912", "+84912345678", "0912 345 678", "09123abc78");
        // Without setPattern, isValid throws ValidatorException instead of returning false. The
        // AssertionError is not caught by this catch, so it fails the test if no exception comes.
        try {
            new RegExpValidator(c, R.string.validator_password_length).isValid("abc123");
            throw new AssertionError("a validator without a pattern must not pass");
        } catch (ValidatorException expected) {
        }
    }

    /**
     * setPattern has to run before isValid, since an unset pattern throws.
     */
    private RegExpValidator regExp(int message, String pattern) {
        RegExpValidator v = new RegExpValidator(c, message);
        v.setPattern(pattern);
        return v;
    }

    /**
     * The message is checked first, then each accepted value must pass and each rejected one fail.
     * Each value is passed as the assertion message, so a failure names the input.
     */
    private void check(AbstractValidator v, int message, String[] accepted, String... rejected) throws Exception {
        assertEquals(c.getString(message), v.getMessage());
        for (String value : accepted) {
            assertTrue(value, v.isValid(value));
        }
        for (String value : rejected) {
            assertFalse(value, v.isValid(value));
        }
    }
}
