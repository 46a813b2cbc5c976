/*
 * Shows products as a horizontal row of cards, each built in code with a 124 dp image, a two-line
 * name and a formatted selling price. setItems copies the list and a colour resource into the
 * inner adapter and redraws every card. The adapter makes card views in onCreateViewHolder and
 * fills them in onBindViewHolder. The listener field is read when a click happens and on each
 * bind, so it may be set before or after the items.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.kotlin.utils.ActivityNavigator;
import com.qualaro.utils.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

import app.core.model.Constants;
import app.core.model.Product;

/**
 * A horizontal strip of product cards (image, name, price) that reports clicks and shown cards.
 */
public class HorizontalRecyclerView extends RecyclerView {

    /** Receives what happens to the cards. */
    public interface OnItemClickedListener {
        void onItemClicked(int position);

        void onItemShown(int position);

        void onQuantityChanged(Product product, boolean isQuantityIncrease);

        void onAddToCart(Product product);
    }

    /**
     * Created with the view and attached once in the constructor; setItems only swaps its
     * contents.
     */
    private final ProductAdapter adapter = new ProductAdapter();
    private OnItemClickedListener listener;

    public HorizontalRecyclerView(Context context) {
        this(context, null);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        setAdapter(adapter);
    }

    /** Shows the products on cards of the given colour resource. */
    public void setItems(List<Product> items, int backgroundColorRes) {
        // Copying the list means later edits to the caller's list do not reach the cards until
        // setItems runs again; a null list throws here.
        adapter.items = new ArrayList<>(items);
        adapter.backgroundColorRes = backgroundColorRes;
        // Rebinds every card, so each card on screen reports onItemShown again.
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Truncates to whole pixels: 8 dp is 16 px at density 2.0 and 12 px at density 1.5.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private static class CardHolder extends ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;

        CardHolder(LinearLayout card, ImageView image, TextView name, TextView price) {
            super(card);
            this.image = image;
            this.name = name;
            this.price = price;
        }
    }

    private class ProductAdapter extends Adapter<CardHolder> {
        List<Product> items = new ArrayList<>();
        int backgroundColorRes;

        @NonNull
        @Override
        public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(8), dp(8), dp(8), dp(8));
            // 140 dp wide minus 8 dp padding on each side leaves 124 dp, the size of the square
            // image below.
            card.setLayoutParams(new LayoutParams(dp(140), LayoutParams.WRAP_CONTENT));

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(dp(124), dp(124)));

            TextView name = new TextView(context);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name);

            TextView price = new TextView(context);
            card.addView(price);
            // Without an app typeface the platform default stays on both texts.
            if (Constants.TYPEFACE_DEFAULT != null) {
                name.setTypeface(Constants.TYPEFACE_DEFAULT);
                price.setTypeface(Constants.TYPEFACE_DEFAULT);
            }
            return new CardHolder(card, image, name, price);
        }

        @Override
        public void onBindViewHolder(@NonNull CardHolder holder, int position) {
            Product product = items.get(position);
            Context context = holder.itemView.getContext();
            // With ID_NULL the card keeps whatever background it had, which on a recycled holder
            // is the colour from an earlier bind.
            if (backgroundColorRes != ResourcesCompat.ID_NULL) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
            }
            holder.name.setText(product.getName());
            holder.price.setText(PriceFormatter.format(product.getSellingPrice()));
            String imageUrl = product.getImageUrl();
            // Clearing the drawable stops a recycled card from showing the previous product's
            // picture when this product has no URL.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                ActivityNavigator.INSTANCE.loadImage(holder.image, imageUrl, context);
            } else {
                holder.image.setImageDrawable(null);
            }
            // The position is read when the click happens, so a card that has moved since it was
            // bound reports where it is now; NO_POSITION, for a card being removed, is not
            // reported.
            holder.itemView.setOnClickListener(v -> {
                int at = holder.getAdapterPosition();
                if (listener != null && at != NO_POSITION) listener.onItemClicked(at);
            });
            // Runs on every bind, so a card scrolled out and back reports again.
            if (listener != null) listener.onItemShown(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
