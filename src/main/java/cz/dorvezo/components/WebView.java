package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A WebView that shows a PDF one page at a time.
 */
public class WebView extends android.webkit.WebView {
    public interface OnPdfPageChangeListener {
        void onPageChanged(int pageNum, int pageCount);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void moveBack() {
    }

    public void moveNext() {
    }

    public void setOnPdfPageChangeListener(OnPdfPageChangeListener listener) {
    }
}
