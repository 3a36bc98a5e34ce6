// Stand-in for the support library's LinearLayoutManager: the rows of the stand-in RecyclerView
// stand one below the other, so it only scrolls and reports what is in view.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToRow(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView.firstCompletelyVisibleRow();
    }
}
