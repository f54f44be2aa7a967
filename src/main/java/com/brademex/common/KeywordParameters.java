package com.brademex.common;

import android.text.TextUtils;

/**
 * The keywords an app gives for an ad request; toString() is what the request sends.
 */
public class KeywordParameters {
    private final String[] keywords;

    public KeywordParameters(String... keywords) {
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        // Bare comma, e.g. ("a", "b") gives "a,b"; no keywords give "".
        return TextUtils.join(",", keywords);
    }
}
