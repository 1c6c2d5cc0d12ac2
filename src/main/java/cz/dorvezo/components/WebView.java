package cz.dorvezo.components;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView that shows a PDF one page at a time (an open parameter "#page=N" of the file's URL)
 * and reports the page shown and the page count.
 */
public class WebView extends android.webkit.WebView {
    public interface OnPdfPageChangeListener {
        void onPageChanged(int pageNum, int pageCount);
    }

    /** A page object of the document; "/Type /Pages" is the page tree, not a page. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private OnPdfPageChangeListener mListener;
    private Uri mPdf;
    private int mPage;
    private int mPageCount;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the first page of the PDF file. */
    public void loadPdf(File file) throws IOException {
        Matcher pages = PAGE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        int count = 0;
        while (pages.find()) {
            count++;
        }
        // A document whose page objects are compressed out of sight counts as one page.
        mPageCount = Math.max(count, 1);
        mPdf = Uri.fromFile(file);
        showPage(1);
    }

    public void moveBack() {
        showPage(mPage - 1);
    }

    public void moveNext() {
        showPage(mPage + 1);
    }

    public void setOnPdfPageChangeListener(OnPdfPageChangeListener listener) {
        mListener = listener;
    }

    private void showPage(int page) {
        if (mPdf == null || page < 1 || page > mPageCount) {
            return;
        }
        mPage = page;
        loadUrl(mPdf + "#page=" + page);
        if (mListener != null) {
            mListener.onPageChanged(mPage, mPageCount);
        }
    }
}
