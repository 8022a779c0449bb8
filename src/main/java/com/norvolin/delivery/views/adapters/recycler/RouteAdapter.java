/*
 * Shows one row per Route with its name and keeps selected positions, which onBindViewHolder turns
 * into each row's activated state. Each ViewHolder passes clicks and long clicks with its adapter
 * position to the shared ClickListener. The adapter never toggles on a click itself; the listener
 * decides and calls toggleSelection, which redraws that row. getSelectedItems reads the selection
 * back.
 */
package com.norvolin.delivery.views.adapters.recycler;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.delivery.R;
import com.norvolin.delivery.models.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per route. Taps go to the ClickListener, and a selected row is drawn activated.
 */
public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final List<Route> routes;
    private final ViewHolder.ClickListener clickListener;
    /**
     * Holds only true entries keyed by position, because deselection deletes the key; positions
     * are not shifted when routes are inserted or removed.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public RouteAdapter(Context context, List<Route> routes, ViewHolder.ClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        // The list is kept as given, so later changes to it show only after a notify call.
        this.routes = routes;
        this.clickListener = clickListener;
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Rebinds just this row so its activated state follows the new selection.
        notifyItemChanged(position);
    }

    /**
     * Positions of the selected rows, in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>();
        // SparseBooleanArray keeps keys sorted, so selecting 5 and then 2 returns [2, 5].
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.row_route, parent, false), clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(routes.get(position).getName());
        // Absent positions read false, which also clears the activated state of a recycled view.
        holder.itemView.setActivated(selectedItems.get(position, false));
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private final TextView name;
        private final ClickListener listener;

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.name = itemView.findViewById(R.id.route_name);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is looked up at click time, so it follows rows that moved since
            // binding.
            listener.onItemClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's return value tells the view whether the long click was consumed.
            return listener.onItemLongClicked(getAdapterPosition());
        }
    }
}
