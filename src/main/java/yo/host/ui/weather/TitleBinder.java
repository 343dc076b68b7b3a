/*
 * Binds the section title rows of WeatherListAdapter, whose view type 5 creates a bare TextView
 * and passes it here. Each row takes bold text, brand color and the MessageItem's text, with side
 * padding of a double margin. The first row gets a smaller top padding than later titles so the
 * list does not start with a large gap.
 */
package yo.host.ui.weather;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import lib.base.android.ui.view.ViewUtils;
import yo.app.R;

final class TitleBinder extends Lambda<Unit> implements Function3<Integer, ListItem, View, Unit> {
    final ViewGroup parent;
    final TextView titleView;

    TitleBinder(ViewGroup viewGroup, TextView textView) {
        super(3);
        this.parent = viewGroup;
        this.titleView = textView;
    }

    @Override
    public Unit invoke(Integer position, ListItem listItem, View itemView) {
        // Integer is unboxed here, so a null position would throw.
        bindItem(position, listItem, itemView);
        return Unit.INSTANCE;
    }

    public final void bindItem(int position, ListItem listItem, View itemView) {
        TextView textView = (TextView) itemView;
        Context context = this.parent.getContext();
        // Side padding is the same for every title; only the top padding depends on position.
        int sidePadding = context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        // Position 0 is the list's first row: it gets base_content_margin on top, while every
        // later title gets triple_content_margin to separate it from the previous section.
        if (position == 0) {
            int topPadding = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            textView.setPadding(sidePadding, topPadding, sidePadding, 0);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            // Color is resolved through the title view passed at creation, which is the same view
            // being bound.
            textView.setTextColor(ViewUtils.getColor(this.titleView, R.color.yobrand_text_color));
            if (listItem instanceof MessageItem) {
                textView.setText(((MessageItem) listItem).getText());
                return;
            }
            // A title row must carry a MessageItem; any other item type fails here.
            throw new IllegalStateException("Check failed.");
        }
        int topPadding = context.getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
        textView.setPadding(sidePadding, topPadding, sidePadding, 0);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(ViewUtils.getColor(this.titleView, R.color.yobrand_text_color));
        if (listItem instanceof MessageItem) {
            textView.setText(((MessageItem) listItem).getText());
            return;
        }
        throw new IllegalStateException("Check failed.");
    }
}
