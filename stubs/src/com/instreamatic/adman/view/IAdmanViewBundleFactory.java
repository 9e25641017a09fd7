// Plain stand-in for Instreamatic Adman's IAdmanViewBundleFactory (audio-ad SDK, not obtainable here).
package com.instreamatic.adman.view;

/**
 * Maker of the views an Adman ad view shows. The stand-in has no ad logic, so it asks for nothing.
 */
public interface IAdmanViewBundleFactory {
}
