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
        // The key must be present, because get returns null for a missing key and toString on that
        // throws. Non-string values are returned in their toString form.
        return bundle.get(key).toString();
    }
}
