/*
 * Adds two new TextViews to the container, title then description, giving the description a top
 * padding equal to the title's line height.
 */
package binder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class NativeAdBinder {

    public void bindAd(ViewGroup container, String title, String desc) {
        Context context = container.getContext();
        TextView titleView = new TextView(context);
        titleView.setText(title);
        container.addView(titleView);
        TextView descView = new TextView(context);
        descView.setText(desc);
        descView.setPadding(0, titleView.getLineHeight(), 0, 0);
        container.addView(descView);
    }
}
