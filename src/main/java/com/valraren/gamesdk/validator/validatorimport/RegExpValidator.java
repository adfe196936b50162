/*
 * Accepts a value that the whole of a regular expression matches; the message is the string
 * resource given at construction. The pattern is set after construction, through setPattern or,
 * from Kotlin, the pattern property; a value checked before any pattern was set is an error.
 */
package com.valraren.gamesdk.validator.validatorimport;

import android.content.Context;

import com.valraren.gamesdk.validatorimport.AbstractValidator;
import com.valraren.gamesdk.validatorimport.ValidatorException;

import java.util.regex.Pattern;

public class RegExpValidator extends AbstractValidator {
    private Pattern mPattern;

    public RegExpValidator(Context c, int errorMessageRes) {
        super(c, errorMessageRes);
    }

    public void setPattern(String pattern) {
        mPattern = Pattern.compile(pattern);
    }

    public String getPattern() {
        return mPattern == null ? null : mPattern.pattern();
    }

    @Override
    public boolean isValid(String value) throws ValidatorException {
        if (mPattern == null) {
            throw new ValidatorException("No pattern set");
        }
        return mPattern.matcher(value).matches();
    }
}
