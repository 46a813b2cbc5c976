/*
 * Builds each list row in code as a vertical layout with a title above a horizontal product strip,
 * and fills it per widget. onCreateViewHolder creates these views once and keeps them in
 * WidgetHolder. onBindViewHolder sets the title, feeds the widget's products to the strip and
 * installs a click listener that opens the tapped product through Navigator with the adapter's
 * source tag.
 */
package com.qualaro.robin.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.utils.Navigator;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.model.Constants;
import app.core.model.Product;

/**
 * Lists product widgets: each row is the widget's title over a horizontal strip of its products.
 * A product click opens that product, tagged with the source screen.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.WidgetHolder> {

    private final Context context;
    /**
     * Kept by reference, not copied; changes to the caller's list show up only once the adapter is
     * notified.
     */
    private final ArrayList<Product.Widget> widgets;
    private final String source;

    public WidgetAdapter(Context context, ArrayList<Product.Widget> widgets, String source) {
        this.context = context;
        this.widgets = widgets;
        this.source = source;
    }

    static class WidgetHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final HorizontalRecyclerView products;

        WidgetHolder(LinearLayout row, TextView title, HorizontalRecyclerView products) {
            super(row);
            this.title = title;
            this.products = products;
        }
    }

    @NonNull
    @Override
    public WidgetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 8dp in pixels for the current density; at density 2.0 this is 16, and the cast drops any
        // fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // The row gets RecyclerView.LayoutParams, the type the RecyclerView uses for its direct
        // children, filling the width.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setPadding(padding, padding, padding, 0);
        if (Constants.TYPEFACE_DEFAULT != null) title.setTypeface(Constants.TYPEFACE_DEFAULT);
        HorizontalRecyclerView products = new HorizontalRecyclerView(context);
        // Nested scrolling is off so the inner strip does not pass its scrolls up to the outer
        // list.
        products.setNestedScrollingEnabled(false);
        row.addView(title);
        row.addView(products, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new WidgetHolder(row, title, products);
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetHolder holder, int position) {
        Product.Widget widget = widgets.get(position);
        holder.title.setText(widget.title);
        // A widget without products shows an empty strip; the click handler reads this same list,
        // so tapped positions match what is shown.
        final List<Product> products = widget.products != null ? widget.products : new ArrayList<>();
        holder.products.setItems(products, ResourcesCompat.ID_NULL);
        // A new listener replaces the old one on every bind, so a recycled row never opens
        // products of the widget it showed before.
        holder.products.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {
            @Override
            public void onItemClicked(int at) {
                // Navigation needs an Activity; with any other context the tap is ignored.
                if (context instanceof Activity) {
                    Navigator.openProduct((Activity) context, products.get(at).getProductID(), source);
                }
            }

            @Override
            public void onItemShown(int at) {
            }

            @Override
            public void onQuantityChanged(Product product, boolean isQuantityIncrease) {
            }

            @Override
            public void onAddToCart(Product product) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }
}
