/*
 * Lets shared push code look up Android string resources through a Context held by this wrapper.
 */
package com.talvator.pushconnection;

import android.content.Context;

import com.talvator.common.pushconnection.IApplicationContextStringWrapper;

// A wrapper class that contains application context
public class ApplicationContextStringWrapper implements IApplicationContextStringWrapper{
    private Context applicationContext;

    public ApplicationContextStringWrapper(Context context) {
        this.applicationContext = context;
    }

    @Override
    public String getString(int id) {
        // Throws Resources.NotFoundException for an unknown id.
        return this.applicationContext.getString(id);
    }
}
