package cz.dorvezo.softphone.registration.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The country picker's rows: section letters and countries.
 */
public class CountryListAdapter extends BaseAdapter {
    public static abstract class Row {
    }

    public static final class Section extends Row {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    public static final class Item extends Row {
        public final CountryData countryData;

        public Item(CountryData countryData) {
            this.countryData = countryData;
        }
    }

    private final List<Row> mRows;
    private final Context mContext;

    public CountryListAdapter(List<Row> rows, Context context) {
        mRows = rows;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position) instanceof Item ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        Row row = mRows.get(position);
        if (row instanceof Section) {
            TextView letter = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
            letter.setText(((Section) row).text);
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            letter.setTextColor(Color.WHITE);
            letter.setBackgroundColor(Color.GRAY);
            letter.setPadding(padding, padding / 4, padding, padding / 4);
            return letter;
        }
        // an Item: flag, name, call code
        LinearLayout line = (LinearLayout) convertView;
        if (line == null) {
            line = new LinearLayout(mContext);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(padding, padding, padding, padding);
            line.addView(new ImageView(mContext), new LinearLayout.LayoutParams(3 * padding, 2 * padding));
            line.addView(new TextView(mContext), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            line.addView(new TextView(mContext));
            line.getChildAt(1).setPadding(padding, 0, padding, 0);
        }
        CountryData data = ((Item) row).countryData;
        ((ImageView) line.getChildAt(0)).setImageDrawable(PhoneVerification.getDrawableForFlag(data.mCountryCode3Digit));
        ((TextView) line.getChildAt(1)).setText(data.mCountryName);
        ((TextView) line.getChildAt(2)).setText(data.mCountryCallCode);
        return line;
    }
}
