// Stand-in for an ad network's native ad: an express view with a dislike button, or a title and description bound into the app's container.
package standin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilio.sdk.natives.WMNativeAdContainer;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.AdSource;

import binder.NativeAdBinder;

public class NetworkNativeAdData extends WMNativeAdData {

    private final NetworkAdapter adapter;
    private final Context context;
    private final AdSource source;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DislikeInteractionCallback dislikeCallback;
    private NativeADMediaListener mediaListener;
    private View expressView;
    private WMNativeAdContainer boundContainer;

    NetworkNativeAdData(NetworkAdapter adapter, Context context, AdSource source) {
        this.adapter = adapter;
        this.context = context;
        this.source = source;
    }

    @Override
    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
        dislikeCallback = callback;
    }

    @Override
    public void setMediaListener(NativeADMediaListener listener) {
        mediaListener = listener;
    }

    @Override
    public boolean isExpressAd() {
        return "1".equals(NetworkAdapter.option(source, "express", "0"));
    }

    @Override
    public void render() {
        if (expressView != null) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#4A148C"));
        TextView titleView = new TextView(context);
        titleView.setText(source.getName() + " native ad");
        titleView.setTextColor(Color.WHITE);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.getConnector().adapterDidAdClick(adapter, source);
            }
        });
        layout.addView(titleView);
        TextView dislikeView = new TextView(context);
        dislikeView.setText("dislike");
        dislikeView.setTextColor(Color.WHITE);
        dislikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dislikeCallback != null) {
                    dislikeCallback.onShow();
                    dislikeCallback.onSelected(0, "not interested", false);
                }
            }
        });
        layout.addView(dislikeView);
        expressView = layout;
        onShown();
    }

    @Override
    public View getExpressAdView() {
        return expressView;
    }

    @Override
    public void connectAdToView(Activity activity, WMNativeAdContainer container, NativeAdBinder binder) {
        binder.bindAd(container, source.getName() + " native ad", "an ad from " + source.getName());
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.getConnector().adapterDidAdClick(adapter, source);
            }
        });
        boundContainer = container;
        onShown();
    }

    private void onShown() {
        adapter.markShown(source);
        if ("1".equals(NetworkAdapter.option(source, "video", "0")) && mediaListener != null) {
            mediaListener.onVideoLoad();
            mediaListener.onVideoStart();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaListener != null) {
                        mediaListener.onVideoCompleted();
                    }
                }
            }, NetworkAdapter.playMs(source));
        }
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        NetworkAdapter.removeFromParent(expressView);
        if (boundContainer != null) {
            boundContainer.removeAllViews();
        }
    }
}
