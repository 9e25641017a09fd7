package ru.zaltalia.tv;

import com.instreamatic.adman.view.IAdmanViewBundleFactory;

/**
 * The factory of the views CustomAdmanViewBaner hands to Adman. The Adman stand-in asks it for
 * nothing, so it has no members of its own.
 */
public class CustomAdmanViewBindFactory implements IAdmanViewBundleFactory {
}
