/*
 * Supplies an Adman banner view whose factory() returns the one CustomAdmanViewBindFactory created
 * with each instance, so repeated calls on an instance give the same object.
 */
package ru.zaltalia.tv;

import android.app.Activity;

import com.instreamatic.adman.view.IAdmanViewBundleFactory;
import com.instreamatic.adman.view.core.BaseAdmanView;

public class CustomAdmanViewBaner extends BaseAdmanView {
    private IAdmanViewBundleFactory factory = new CustomAdmanViewBindFactory();

    public CustomAdmanViewBaner(Activity mContext) {
        super(mContext);
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }
}
