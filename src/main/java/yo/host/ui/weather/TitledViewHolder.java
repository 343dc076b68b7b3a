/*
 * Base holder for rows showing a TitledItem's title and optional summary, looking up both views by
 * id on every access. bind checks the item type and delegates to bindDetails, which subclasses can
 * override to draw more fields.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.TextView;

import lib.base.android.ui.view.ViewUtils;

import yo.app.R;

public class TitledViewHolder extends BaseViewHolder {
    public TitledViewHolder(View view) {
        super(view);
    }

    protected final TextView getSummaryView() {
        return this.itemView.findViewById(R.id.summary);
    }

    protected final TextView getTitleView() {
        return this.itemView.findViewById(R.id.title);
    }

    @Override
    public void bind(int position, ListItem listItem) {
        // Rows of this holder must carry a TitledItem; anything else throws.
        if (listItem instanceof TitledItem) {
            bindDetails(position, (TitledItem) listItem);
            return;
        }
        throw new IllegalStateException("Check failed.");
    }

    public void bindDetails(int position, TitledItem titledItem) {
        getTitleView().setText(titledItem.getTitle());
        CharSequence summary = titledItem.getSummary();
        boolean hasSummary = true;
        // Null and empty summaries are both treated as absent and hide the summary view.
        if (summary == null || summary.length() <= 0) {
            hasSummary = false;
        }
        TextView summaryView = getSummaryView();
        ViewUtils.setVisible(summaryView, hasSummary);
        CharSequence summaryText = titledItem.getSummary();
        // Writes an empty string for a null summary so a recycled row does not keep the previous
        // item's text.
        summaryView.setText(summaryText != null ? summaryText : "");
    }
}
