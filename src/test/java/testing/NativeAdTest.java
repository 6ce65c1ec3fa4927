/*
 * Loads native_main through NativeAd.loadNativeAd and checks the one view placed in the activity's
 * native container. With express, it is a view with a dislike button that empties the container
 * when clicked. With video, it is a self-rendered WMNativeAdContainer with title and description
 * that is later removed, its source playing for 500 ms.
 */
package testing;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.natives.WMNativeAdContainer;

import org.junit.Test;

import java.util.concurrent.Callable;

import app.ads.NativeAd;

public class NativeAdTest extends AdTestBase {

    /**
     * options goes inside the source's options object, e.g. 'express':'1'; returns once the
     * container has exactly one child.
     */
    private AppActivity load(String options) throws Exception {
        startServer("{'native_main':{'load_timeout':3,'sources':[{'channel_id':14,'name':'net','adapter_class':"
                + "'standin.NetworkAdapter','app_id':'a','placement_id':'p','ecpm':40,'options':{" + options + "}}]}}");
        final AppActivity activity = launch();
        NativeAd.loadNativeAd(activity, activity.nativeContainer);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.nativeContainer.getChildCount() > 0;
            }
        });
        assertEquals(1, activity.nativeContainer.getChildCount());
        return activity;
    }

    private static String text(ViewGroup group, int index) {
        return ((TextView) group.getChildAt(index)).getText().toString();
    }

    @Test
    public void expressViewInContainerClearedByDislike() throws Exception {
        AppActivity activity = load("'express':'1'");
        ViewGroup view = (ViewGroup) activity.nativeContainer.getChildAt(0);
        assertEquals("net native ad", text(view, 0));
        assertEquals("dislike", text(view, 1));
        // No wait follows the click, so the container must already be empty when performClick
        // returns.
        view.getChildAt(1).performClick();
        assertEquals(0, activity.nativeContainer.getChildCount());
    }

    @Test
    public void selfRenderedContainerBoundAndClearedWhenVideoCompletes() throws Exception {
        final AppActivity activity = load("'video':'1','play_ms':'500'");
        WMNativeAdContainer view = (WMNativeAdContainer) activity.nativeContainer.getChildAt(0);
        assertEquals("net native ad", text(view, 0));
        assertEquals("an ad from net", text(view, 1));
        // Passes only once the container empties, within the base wait's 10 s.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.nativeContainer.getChildCount() == 0;
            }
        });
    }
}
