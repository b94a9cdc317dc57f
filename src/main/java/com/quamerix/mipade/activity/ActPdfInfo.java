/*
 * Shows the metadata and outline of a PDF named by intent extras, using the Radaee library.
 * onCreate initialises the library and opens the file with an optional password. It then fills the
 * content LinearLayout with name/value rows and indented outline entries, and finally swaps the
 * progress view for the content. A failed open shows only an error text instead of the rows. The
 * Document opened here is read by every row-building method and closed in onDestroy.
 */
package com.quamerix.mipade.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamerix.mipade.R;
import com.quamerix.mipade.util.Debug;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class ActPdfInfo extends ActBase1 {

    private static final String TAG = "ActPdfInfo";
    private Document document;
    private View progressContainter;
    private View contentContainer;
    /**
     * Tracks which of the two containers is visible. It starts false, so the first
     * setContentShown(true, ...) call performs the swap and later calls with the same value return
     * at once.
     */
    private boolean contentShow;
    private LinearLayout content;
    private TextView contentText;

    /**
     * Extra keys read by getPdfFile and getPdfPassword; a caller must put the path under pdf_path
     * for onCreate to open anything.
     */
    private static final String ARG_PDF_FILE = "pdf_path";
    private static final String ARG_PDF_PASS = "pdf_password";

    private String getPdfFile() {
        return getIntent().getStringExtra(ARG_PDF_FILE);
    }
    private String getPdfPassword() {
        return getIntent().getStringExtra(ARG_PDF_PASS);
    }


    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pdf_info);
        progressContainter = findViewById(R.id.progress_container);
        contentContainer = findViewById(R.id.content_container);
        content = (LinearLayout) contentContainer.findViewById(R.id.content);
        contentText = (TextView) contentContainer.findViewById(R.id.content_text);

        String password = null;
        String pdfFile = getIntent().getStringExtra("pdfFile");

        document = new Document();
        Debug.measure("Global.Init - start");
        // Global.Init is called with this activity before the document is opened; each
        // Debug.measure pair only brackets a step for timing.
        Global.Init(this);
        Debug.measure("Global.Init - end");

        // When the document is not yet open, the path and password come from the pdf_path and
        // pdf_password extras; a missing path throws IllegalArgumentException out of onCreate.
        if(!document.IsOpened()) {
            pdfFile = getPdfFile();
            password = getPdfPassword();
            if (pdfFile != null) {
                Debug.measure("Document.Open - start");
                // A null password is passed as an empty string; Open returning 0 means success,
                // and any other code is handled as a failure.
                int pdfOpenResult = document.Open(pdfFile, password == null ? "" : password);
                Debug.measure("Document.Open - end");
                // On failure the content is shown with only the error text and initContent is
                // skipped, so no rows or outline appear.
                if (pdfOpenResult != 0) {
                    setContentShown(true, true);
                    setContentText("cant open pdf");
                    return;
                }
            } else {
                throw new IllegalArgumentException("No PDF specified");
            }
        }

        Debug.measure("initContent - start");
        initContent(savedInstanceState);
        Debug.measure("initContent - end");

        setContentShown(true, true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The document is closed and nulled only when open; the views and the shown flag are reset
        // in every case.
        if (document.IsOpened()) {
            Debug.measure("Document.Close - start");
            document.Close();
            Debug.measure("Document.Close - end");
            document = null;
        }
        progressContainter = null;
        contentContainer = null;
        contentShow = false;
    }

    // View

    private void initContent(Bundle savedInstanceState) {

        Debug.measure("initContent - rows - start");
        // Each value is read by its standard PDF info key and shown exactly as GetMeta returns it.
        addRow("Title", document.GetMeta("Title"));
        addRow("Author", document.GetMeta("Author"));
        addRow("Subject", document.GetMeta("Subject"));
        addRow("Keywords", document.GetMeta("Keywords"));
        addRow("Creator", document.GetMeta("Creator"));
        addRow("Producer", document.GetMeta("Producer"));
        addRow("CreationDate", document.GetMeta("CreationDate"));
        addRow("ModDate", document.GetMeta("ModDate"));

        // Separator between the metadata and the document facts, built as an ordinary name/value
        // row.
        addRow("----- -----", "----- ----- ----- -----");

        // The empty-string concatenation turns the int and booleans into text, e.g. a 12-page file
        // shows "12".
        addRow("Page Count", ""+document.GetPageCount());
        addRow("Is opened", ""+document.IsOpened());
        addRow("Is encrypted", ""+document.IsEncrypted());

        Debug.measure("initContent - rows - end");

        Debug.measure("initContent - TOC - start");
        // The outline is appended after all rows, starting at level 0 from the first top-level
        // entry.
        processTOC(document, document.GetOutlines(), 0);
        Debug.measure("initContent - TOC - end");

    }

    /**
     * With animate, the outgoing container fades out and the incoming one fades in; without it,
     * pending animations are cleared. Visibility is set in both cases, so the end state does not
     * depend on animate.
     */
    public void setContentShown(boolean shown, boolean animate) {
        if (contentShow == shown) {
            return;
        }
        contentShow = shown;
        if (shown) {
            if (animate) {
                progressContainter.startAnimation(AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_out));
                contentContainer.startAnimation(AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_in));
            } else {
                progressContainter.clearAnimation();
                contentContainer.clearAnimation();
            }
            progressContainter.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainter.startAnimation(AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_in));
                contentContainer.startAnimation(AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_out));
            } else {
                progressContainter.clearAnimation();
                contentContainer.clearAnimation();
            }
            progressContainter.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rows come out in depth-first order: an entry, then its whole subtree, then its next sibling.
     * Each reads "title [page:dest]", and the level grows by one per nesting step, e.g. a
     * grandchild at level 2 gets a 40 px margin. Recursion depth equals the outline's nesting
     * depth.
     */
    public void processTOC(Document doc, Document.Outline ol, int level) {
        if(ol == null) return;
        // walk the siblings, descending into each one's children
        Document.Outline entry = ol;
        do {
            String pg = String.format("%s [page:%s]", entry.GetTitle(), entry.GetDest());
            addRowToC(pg, level);
            Document.Outline child = entry.GetChild();
            if(child != null) processTOC(doc, child, level + 1);
            entry = entry.GetNext();
        } while (entry != null);
    }

    // Content
    private void setContentText(CharSequence text) {
        contentText.setText(text);
    }
    /**
     * Builds one horizontal row of two zero-width TextViews weighted 2 and 8. The right-aligned
     * name therefore takes a fifth of the row and the left-aligned value the other four fifths.
     */
    private void addRow(String name, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView n = new TextView(this);
        TextView v = new TextView(this);
        n.setTextAppearance(this, android.R.style.TextAppearance_Holo_Large_Inverse);
        v.setTextAppearance(this, android.R.style.TextAppearance_Holo_Large_Inverse);

        n.setText(name);
        v.setText(value);

        n.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        nlp.weight = 2.0f;
        nlp.leftMargin = 50;
        row.addView(n, nlp);

        v.setGravity(Gravity.LEFT);
        // The copy keeps the zero width and the 50 px left margin, so the value column gets the
        // same margin; only the weight changes.
        nlp = new LinearLayout.LayoutParams(nlp);
        nlp.weight = 8.0f;
        row.addView(v, nlp);

        this.content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds one outline entry as a single small TextView directly to content, indented by level *
     * 20 px.
     */
    private void addRowToC(String name, int level) {
        TextView n = new TextView(this);
        n.setTextAppearance(this, android.R.style.TextAppearance_Holo_Small_Inverse);
        n.setText(name);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nlp.leftMargin = level * 20;
        this.content.addView(n, nlp);
    }



}
