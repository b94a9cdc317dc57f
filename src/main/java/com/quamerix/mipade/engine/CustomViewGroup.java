/*
 * Contract for a view group set to single or paired pages.
 */
package com.quamerix.mipade.engine;

import android.view.View;

public interface CustomViewGroup {
    void setSingle(boolean single);

    void setPageNumber(int pageNumber);
    View findViewById(int id);
}
