package com.quamerix.mipade.engine;

/**
 * This interface is used for full screen annotation that is needed to process the press on the back button.
 */
public interface FullscreenAnnotation {
    /**
     * Called when the back button is pressed while the annotation is shown full screen.
     */
    void onBackPressed();
}
