/*
 * Declares pause and resume callbacks for a fragment to implement.
 */
package com.quamerix.mipade.engine;

public interface FragmentLifecycle {
    public void onPauseFragment();
    public void onResumeFragment();
}
