/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView: a vertical
 * android.widget.LinearLayout holding one row per adapter item, created and bound by the adapter
 * and bound again whenever the adapter reports a change.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The rows are laid out in full whatever they add up to, so no relayout is saved: nothing to do. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Binds one row per item, keeping the holder already at a position. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        List<ViewHolder> old = new ArrayList<>(holders);
        holders.clear();
        removeAllViews();
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int position = 0; position < count; position++) {
            ViewHolder holder = position < old.size() ? old.get(position) : adapter.onCreateViewHolder(this, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            addView(holder.itemView);
        }
        old.removeAll(holders);
        for (ViewHolder holder : old) {
            holder.position = NO_POSITION;
        }
    }

    /** The rows keep their own heights, beyond this view's bottom if need be; scrolling shows the rest. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutManager != null) {
            layoutManager.onLayout();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item's position in the adapter, or NO_POSITION once the row is gone. */
        public final int getAdapterPosition() {
            return position;
        }
    }
}
