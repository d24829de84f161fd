package hba.run_10_20_30.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows the rows of an adapter side by side, scrolling sideways when they do not fit.
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout row;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setFillViewport(true);
    }

    /**
     * Replaces the shown rows with one view per adapter item, in adapter order.
     */
    public void setAdapter(ListAdapter adapter) {
        row.removeAllViews();
        for (int position = 0; position < adapter.getCount(); position++) {
            row.addView(adapter.getView(position, null, row),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
}
