/*
 * Shows the cart as a ListView whose rows are built in code and reused through a Row holder kept
 * in each row's tag. setItems keeps the caller's list, opens the LocalDatabase on first use and
 * redraws; the adapter's notifyDataSetChanged rebuilds a table of visible indices that skips
 * hidden lines, so list rows and cart indices can differ. The minus and plus buttons go through
 * changeQuantity, which keeps the quantity between 1 and the known stock, writes it to the
 * database and then calls two listener methods. The database is closed when the view detaches, and
 * removing a line is left to the listener.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.translations.OrderTranslations;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.TranslationUtils;

import java.util.ArrayList;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.Product;

/**
 * The cart's lines: name, option, price (the line's total when AppConfig.showLineItemPriceInCart,
 * else the unit price), quantity with - / + and a remove button.
 * Hidden lines ({@link Product#HIDDEN_ATTRIBUTE}, such as shipping protection) are not shown.
 * Quantity changes are written to the cart database and reported to the {@link CartListener}.
 */
public class CartListView extends ListView {

    /** Receives what the shopper does to the cart lines. */
    public interface CartListener {
        /** {@code position} is the product's index in the list given to {@link #setItems}. */
        void onRemoveClicked(Product product, int position);

        void onCartChanged(List<Product> cartItems);

        void onItemClicked(Product product);

        void onCartCleared();

        void onQuantityChanged(List<Product> cartItems);
    }

    private final CartAdapter adapter = new CartAdapter();
    /**
     * changeQuantity edits the Product objects of this list in place and reports this same list
     * back.
     */
    private List<Product> cartItems = new ArrayList<>();
    private CartListener listener;
    /**
     * Created on the first setItems only and closed when the view detaches.
     */
    private LocalDatabase database;

    public CartListView(Context context) {
        this(context, null);
    }

    public CartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /**
     * Shows {@code cartItems} (kept by reference: the changed list is the one reported back) and
     * reports them to the listener's onCartChanged, as a change is.
     */
    public void setItems(List<Product> cartItems, List<Product> storeItems, Activity activity) {
        this.cartItems = cartItems != null ? cartItems : new ArrayList<>();
        // A later setItems keeps the database already open, whatever activity it is given.
        if (database == null) {
            database = new LocalDatabase(activity != null ? activity : getContext());
        }
        refresh();
        if (listener != null) listener.onCartChanged(this.cartItems);
    }

    /** Redraws the lines from the current list. */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void setCartListener(CartListener listener) {
        this.listener = listener;
    }

    /** Inside a scrolling parent (unbounded height) every line is laid out. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In UNSPECIFIED mode a ListView measures about one row; AT_MOST with a huge size makes it
        // measure every row. Integer.MAX_VALUE >> 2 is 536870911, which fits in the size bits of a
        // MeasureSpec, whose top two bits hold the mode.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Null when setItems never ran.
        if (database != null) database.close();
        super.onDetachedFromWindow();
    }

    /** Sets the line's quantity within 1..available stock, stores it and reports the change. */
    private void changeQuantity(Product product, int delta) {
        try {
            // A null quantity counts as 1, so the first + on such a line makes it 2.
            int next = quantityOf(product) + delta;
            Integer available = product.getAvailableQuantity();
            // Going below 1 is refused rather than removing the line: at quantity 1, minus does
            // nothing.
            if (next < 1) return;
            // Stock caps only increases, and only when it is known and positive: with 5 available,
            // + at 5 does nothing, while null or 0 available means no cap. A line already above
            // the stock can still go down.
            if (delta > 0 && available != null && available > 0 && next > available) return;
            product.setQuantity(next);
            // Stored before the redraw and the callbacks, so by the time the listener hears of the
            // change the database already holds it.
            DatabaseHelper.updateQuantity(database, product);
            refresh();
            if (listener != null) {
                listener.onCartChanged(cartItems);
                listener.onQuantityChanged(cartItems);
            }
        } catch (Exception e) {
            // An exception from the stock check, the database write or a listener is logged
            // through logException and does not reach the click handler.
            MyApplicationKt.logException(e, true);
        }
    }

    private static int quantityOf(Product product) {
        Integer quantity = product.getQuantity();
        return quantity == null ? 1 : quantity;
    }

    private static boolean isHidden(Product product) {
        // A line is hidden only when customAttributes holds true under HIDDEN_ATTRIBUTE; no
        // attributes or a missing key means it is shown.
        return product.customAttributes != null && product.customAttributes.optBoolean(Product.HIDDEN_ATTRIBUTE, false);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private TextView text(Context context, float sizeSp) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (Constants.TYPEFACE_DEFAULT != null) view.setTypeface(Constants.TYPEFACE_DEFAULT);
        return view;
    }

    private Button button(Context context, String label) {
        Button view = new Button(context);
        view.setText(label);
        view.setAllCaps(false);
        view.setMinWidth(0);
        // setMinWidth(0) clears the TextView minimum and setMinimumWidth sets the View minimum, so
        // these small buttons can be 40 dp instead of the theme's wider button minimum.
        view.setMinimumWidth(dp(40));
        if (Constants.TYPEFACE_DEFAULT != null) view.setTypeface(Constants.TYPEFACE_DEFAULT);
        return view;
    }

    /** The views of one line. */
    private static class Row {
        TextView name, option, price, quantity;
        Button minus, plus, remove;
    }

    /** Lists the visible lines; each row maps back to its index in {@link #cartItems}. */
    private class CartAdapter extends BaseAdapter {
        /**
         * Maps each list row to an index in cartItems: for a cart [A, hidden S, B] it holds [0,
         * 2], so row 1 shows B.
         */
        private final List<Integer> visible = new ArrayList<>();

        @Override
        public void notifyDataSetChanged() {
            // Rebuilt on every notify, so refresh must follow any change to cartItems or to a
            // line's hidden flag, or rows point at stale indices.
            visible.clear();
            for (int i = 0; i < cartItems.size(); i++) {
                if (!isHidden(cartItems.get(i))) visible.add(i);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visible.size();
        }

        @Override
        public Product getItem(int position) {
            return cartItems.get(visible.get(position));
        }

        @Override
        public long getItemId(int position) {
            // The cart index serves as the id, which stays the same only while the cart's order
            // does not change.
            return visible.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows all come from newRow, so the tag is always a Row.
            View rowView = convertView != null ? convertView : newRow(parent.getContext());
            Row row = (Row) rowView.getTag();
            int index = visible.get(position);
            Product product = cartItems.get(index);

            row.name.setText(product.getName());
            String optionTitle = product.getOptionTitle();
            row.option.setText(optionTitle);
            // A null or empty option takes no height; setting VISIBLE explicitly undoes a GONE
            // left on a recycled row.
            row.option.setVisibility(optionTitle == null || optionTitle.isEmpty() ? GONE : VISIBLE);
            float unitPrice = product.getSellingPrice();
            // With line prices on, quantity 3 at 2.50 shows 7.50; otherwise the row shows 2.50
            // whatever the quantity.
            row.price.setText(PriceFormatter.format(AppConfig.showLineItemPriceInCart
                    ? unitPrice * quantityOf(product) : unitPrice));
            row.quantity.setText(String.valueOf(quantityOf(product)));

            // Listeners are set again on every bind, so a recycled row acts on the product it
            // shows now, not the one it was built for.
            rowView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClicked(product);
            });
            row.minus.setOnClickListener(v -> changeQuantity(product, -1));
            row.plus.setOnClickListener(v -> changeQuantity(product, 1));
            row.remove.setOnClickListener(v -> {
                // index is the cart index, not the list row: with [A, hidden S, B], removing B
                // reports 2.
                if (listener != null) listener.onRemoveClicked(product, index);
            });
            return rowView;
        }

        private View newRow(Context context) {
            Row row = new Row();
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(dp(12), dp(8), dp(8), dp(8));

            LinearLayout details = new LinearLayout(context);
            details.setOrientation(LinearLayout.VERTICAL);
            row.name = text(context, 16);
            // Bold on top of the app typeface, since text() has already set the family.
            row.name.setTypeface(row.name.getTypeface(), Typeface.BOLD);
            row.option = text(context, 14);
            row.price = text(context, 14);
            details.addView(row.name);
            details.addView(row.option);
            details.addView(row.price);
            // Zero width with weight 1 gives the details column all the width the buttons leave.
            line.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            row.minus = button(context, "\u2212");
            row.quantity = text(context, 16);
            row.quantity.setGravity(Gravity.CENTER);
            row.quantity.setMinWidth(dp(32));
            row.plus = button(context, "+");
            row.remove = button(context, TranslationUtils.getText(
                    OrderTranslations.INSTANCE.getRemoveButtonTitle(), "Remove"));
            line.addView(row.minus);
            line.addView(row.quantity);
            line.addView(row.plus);
            line.addView(row.remove);
            // The Row is kept in the tag so getView can reuse its views without searching the
            // tree.
            line.setTag(row);
            return line;
        }
    }
}
