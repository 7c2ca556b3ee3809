/*
 * Stand-in for the Support Library's android.support.v7.widget.LinearLayoutManager, which no
 * reachable registry serves. The RecyclerView stand-in always lays its rows out in a vertical list.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
