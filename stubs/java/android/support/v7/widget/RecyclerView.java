// Stand-in for the support library's RecyclerView: a vertical, scrolling list that creates one row
// view per adapter position and binds it again whenever the adapter reports a change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows take the height their content needs, so there is nothing to fix. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        // The flag is ignored: existing rows are always dropped and created again.
        rows.removeAllViews();
        holders.clear();
        bindRows();
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    /** Scrolls so that the row at position is at the top, once the rows are laid out. */
    void scrollToRow(final int position) {
        // This puts the row at the top even when it is already in view; the library's
        // LinearLayoutManager scrolls only the minimum needed to make the item visible.
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < holders.size()) {
                    scrollTo(0, holders.get(position).itemView.getTop());
                }
            }
        });
    }

    int firstCompletelyVisibleRow() {
        for (int position = 0; position < holders.size(); position++) {
            View row = holders.get(position).itemView;
            if (row.getHeight() > 0 && row.getTop() >= getScrollY() && row.getBottom() <= getScrollY() + getHeight()) {
                return position;
            }
        }
        return NO_POSITION;
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Every row is rebound at once, during this call; the library only marks the data
                // as changed and rebinds on the next layout pass.
                recyclerView.bindRows();
            }
        }
    }
}
