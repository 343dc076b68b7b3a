/*
 * Holder for the loading row; bind does nothing, so the row shows its inflated layout unchanged.
 */
package yo.host.ui.weather;

import android.view.View;

public final class LoadingViewHolder extends BaseViewHolder {
    LoadingViewHolder(View view, View itemView) {
        super(itemView);
    }

    @Override
    public void bind(int position, ListItem listItem) {
    }
}
