package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.control.SplashAdLoader;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;

import org.junit.Test;

import java.util.concurrent.Callable;

public class SplashAdLoaderTest extends AdTestBase {

    private String loaded;
    private boolean presented;
    private boolean clicked;
    private boolean closed;
    private AppActivity activity;

    private SplashAdLoader loader(String id, String title) {
        startServer("{'" + id + "':{'load_timeout':3,'sources':[{'channel_id':15,'name':'net','adapter_class':"
                + "'standin.NetworkAdapter','app_id':'a','placement_id':'p','ecpm':50,'options':{'play_ms':'1000'}}]}}");
        activity = launch();
        WMSplashAdRequest request = new WMSplashAdRequest(id, "u", null, title, title == null ? null : "Fun", false);
        return new SplashAdLoader(activity, request, new SplashAdLoader.SplashAdListener() {
            @Override
            public void onSplashAdSuccessPresent(AdInfo adInfo) {
                presented = true;
            }

            @Override
            public void onSplashAdSuccessLoad(String placementId) {
                loaded = placementId;
            }

            @Override
            public void onSplashAdFailToLoad(WindMillError error, String placementId) {
            }

            @Override
            public void onSplashAdClicked(AdInfo adInfo) {
                clicked = true;
            }

            @Override
            public void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd splashEyeAd) {
                closed = true;
            }
        });
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Callable<Boolean> flag(final int which) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return which == 0 ? loaded != null : which == 1 ? presented : closed;
            }
        };
    }

    @Test
    public void loadAdThenShowAdInGivenContainer() throws Exception {
        SplashAdLoader loader = loader("splash_a", null);
        FrameLayout box = new FrameLayout(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(box);
        loader.loadAd();
        waitFor(flag(0));
        assertEquals("splash_a", loaded);
        idleFor(100);
        assertFalse(presented);
        assertNull(find(box, "net ad"));
        loader.showAd(box);
        waitFor(flag(1));
        assertTrue(find(box, "net ad").isShown());
    }

    @Test
    public void loadAdIntoShowsTitleBarClicksAndClosesAndResets() throws Exception {
        SplashAdLoader loader = loader("splash_b", "Game");
        View decor = activity.getWindow().getDecorView();
        loader.loadAdInto(null);
        waitFor(flag(1));
        assertTrue(find(decor, "Game").isShown());
        assertTrue(find(decor, "Fun").isShown());
        find(decor, "net ad").performClick();
        assertTrue(clicked);
        waitFor(flag(2));
        assertFalse(loader.isReady());
        assertNull(find(decor, "net ad"));
        assertFalse(find(decor, "Game").isShown());
    }
}
