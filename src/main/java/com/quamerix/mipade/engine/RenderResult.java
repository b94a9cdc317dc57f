/*
 * Holds the output of one BackgroundRenderAsyncTask: for each of up to two pages of a spread, the
 * open Page, the PDF matrix it was drawn with and its annotation count, indexed by position in the
 * spread.
 */
package com.quamerix.mipade.engine;

import android.util.Log;

import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class RenderResult {
    private static final String TAG = RenderResult.class.getName();
    private Matrix[] matrixArray;
    private Page[] pageArray;
    private int[] annotCountArray;

    public RenderResult() {
        this.matrixArray = new Matrix[2];
        this.pageArray = new Page[2];
        this.annotCountArray = new int[2];
    }

    /**
     * Closes both slots; a null slot, as in single-page mode, throws inside its own try and is
     * only logged, so the other slot is still closed.
     */
    public void release() {
        try {
            pageArray[0].Close();
        } catch (Exception e) {
            Log.d(TAG, "Cannot close page 0.");
        }
        try {
            pageArray[1].Close();
        } catch (Exception e) {
            Log.d(TAG, "Cannot close page 1.");
        }
    }

    public Matrix[] getMatrixArray() {
        return matrixArray;
    }

    public void setMatrixArray(Matrix[] matrixArray) {
        this.matrixArray = matrixArray;
    }

    public Page[] getPageArray() {
        return pageArray;
    }

    public void setPageArray(Page[] pageArray) {
        this.pageArray = pageArray;
    }

    public int[] getAnnotCountArray() {
        return annotCountArray;
    }

    public void setAnnotCountArray(int[] annotCountArray) {
        this.annotCountArray = annotCountArray;
    }

}
