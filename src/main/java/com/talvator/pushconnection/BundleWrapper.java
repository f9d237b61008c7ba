package com.talvator.pushconnection;

import com.talvator.common.pushconnection.IBundleWrapper;

import java.util.Map;

// A wrapper class that contains a bundle
public class BundleWrapper implements IBundleWrapper {
    private Map bundle;

    public BundleWrapper(Map bundle) {
        this.bundle = bundle;
    }

    @Override
    public boolean containsKey(String key) {
        // Checks only whether the key is present; the stored value may still be null.
        return bundle.containsKey(key);
    }

    @Override
    public String getString(String key) {
        // A missing key gives null, which callers test for. Non-string values are returned in
        // their toString form.
        Object value = bundle.get(key);
        return value == null ? null : value.toString();
    }
}
