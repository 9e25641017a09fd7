// Plain stand-in for Instreamatic Adman's BaseAdmanView (audio-ad SDK, not obtainable here); no ad logic.
package com.instreamatic.adman.view.core;

import android.app.Activity;

import com.instreamatic.adman.view.IAdmanViewBundleFactory;

/**
 * Ad view bound to an activity; subclasses hand out the factory of its views.
 */
public abstract class BaseAdmanView {
    protected final Activity activity;

    public BaseAdmanView(Activity activity) {
        this.activity = activity;
    }

    public abstract IAdmanViewBundleFactory factory();
}
