/*
 * Builds the slide-out strip shown beside the floating cat: a horizontal bar with a service item
 * and a mini-games item, and padding on the cat's side so the cat does not hide them. The service
 * item is a frame holding the label plus a small red dot that starts hidden and is toggled by the
 * show and hide methods. The games item opens the configured mini-games address and then asks the
 * cat to restore itself, and updateItem re-reads the config to decide whether that item shows. The
 * cat's width animation drives setWidth, and for a right menu this also shifts the view so its end
 * edge stays fixed.
 */
package com.tellelix.sdk.ui.hover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelix.api.SdkApi;
import com.tellelix.sdk.util.DensityUtils;

/**
 * The menu that slides out beside the floating cat. It holds the service item, which carries the
 * red dot, and the mini-games item, shown while the config has a mini-games address.
 */
public class MidHoverMenu extends LinearLayout {

    // The cat covers this much of the menu on its side
    private static final int CAT_DP = 61;
    /**
     * Width of each item in dp; both items get this width and the full height of the bar.
     */
    private static final int ITEM_DP = 45;

    /**
     * The cat this menu belongs to; a games click calls restoreCat on it after launching the
     * address.
     */
    private final FloatingCatView hoverView;
    // Open width of a right menu, which keeps its end edge in place while its width changes
    private final int openWidth;
    /**
     * Package-private so code in the same package can reach the dot directly; it starts GONE.
     */
    final View cusRedDot;
    final TextView miniGamesItem;

    /**
     * Passes an open width of 0, so setWidth never translates a left menu.
     */
    public static MidHoverMenu createLeftMenu(Context context, View view) {
        return new MidHoverMenu(context, (FloatingCatView) view, false, 0);
    }

    /**
     * The width given here is the fully open width that setWidth measures its offset against.
     */
    public static MidHoverMenu createRightMenu(Context context, View view, int width) {
        return new MidHoverMenu(context, (FloatingCatView) view, true, width);
    }

    /**
     * The factories cast the given view to FloatingCatView, so passing any other view type throws
     * ClassCastException there.
     */
    private MidHoverMenu(Context context, FloatingCatView hoverView, boolean right, int openWidth) {
        super(context);
        this.hoverView = hoverView;
        this.openWidth = openWidth;
        setOrientation(HORIZONTAL);
        // Items are packed toward the cat's side, right next to the padding that reserves the
        // cat's width.
        setGravity((right ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        int catPx = DensityUtils.dp2px(context, CAT_DP);
        // The padding goes on the cat's side only; at density 2.0 it is (int)(61 * 2 + 0.5) = 122
        // px.
        setPadding(right ? 0 : catPx, 0, right ? catPx : 0, 0);
        // ARGB value: alpha 0xCC (204 of 255) over a dark gray.
        setBackgroundColor(0xCC333333);
        int itemPx = DensityUtils.dp2px(context, ITEM_DP);

        FrameLayout cusItem = new FrameLayout(context);
        // The label fills the frame, so the dot added next is drawn over its top-end corner.
        cusItem.addView(createItem(context, "Service"), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        cusRedDot = new View(context);
        cusRedDot.setBackground(dot);
        cusRedDot.setVisibility(GONE);
        // The dot is 8 dp square, for example 16 px at density 2.0.
        int dotPx = DensityUtils.dp2px(context, 8);
        cusItem.addView(cusRedDot, new FrameLayout.LayoutParams(dotPx, dotPx, Gravity.TOP | Gravity.END));
        addView(cusItem, new LinearLayout.LayoutParams(itemPx, ViewGroup.LayoutParams.MATCH_PARENT));

        miniGamesItem = createItem(context, "Games");
        miniGamesItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from the config at click time, not when the menu is built.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SdkApi.getConfig().miniGamesUrl)));
                MidHoverMenu.this.hoverView.restoreCat();
            }
        });
        addView(miniGamesItem, new LinearLayout.LayoutParams(itemPx, ViewGroup.LayoutParams.MATCH_PARENT));
        // Sets the games item's first visibility from the config; if the config changes later,
        // updateItem has to be called again.
        updateItem();
    }

    private static TextView createItem(Context context, String text) {
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(10);
        item.setGravity(Gravity.CENTER);
        return item;
    }

    // Called by the "width" animator of FloatingCatView
    public void setWidth(int width) {
        // getLayoutParams returns null until the menu has been added to a parent, so this must
        // only run after that.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        setLayoutParams(params);
        if (openWidth > 0) {
            // Shrinking the width moves the end edge left, so the view is shifted right by the
            // lost width; with openWidth 300 and width 120 the shift is 180 px.
            setTranslationX(openWidth - width);
        }
    }

    public void updateItem() {
        // A null or empty address hides the item with GONE, so it also takes no space in the bar.
        miniGamesItem.setVisibility(TextUtils.isEmpty(SdkApi.getConfig().miniGamesUrl) ? GONE : VISIBLE);
    }

    public void showCusItemRedDot() {
        cusRedDot.setVisibility(VISIBLE);
    }

    public void hideCusItemRedDot() {
        cusRedDot.setVisibility(GONE);
    }
}
