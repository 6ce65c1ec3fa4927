/*
 * Shows banner_main through BannerAd.showBanner twice, each time with a fresh server and activity.
 * With no fill, the banner container stays empty after load_fail. With fill, it holds one
 * WMBannerView whose first child is the network's text view, shown on screen.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.velrilio.sdk.banner.WMBannerView;

import org.junit.Test;

import java.util.concurrent.Callable;

import app.ads.BannerAd;

public class BannerAdTest extends AdTestBase {

    private AppActivity show(String fill) throws Exception {
        // One source on channel 13; fill is put into its options, so "0" gives the no-fill case.
        startServer("{'banner_main':{'load_timeout':3,'sources':[{'channel_id':13,'name':'net','adapter_class':"
                + "'standin.NetworkAdapter','app_id':'a','placement_id':'p','ecpm':30,'options':{'fill':'" + fill + "'}}]}}");
        AppActivity activity = launch();
        BannerAd.showBanner(activity, activity.bannerContainer);
        return activity;
    }

    @Test
    public void showBannerPutsTheNetworkBannerInTheContainer() throws Exception {
        // no fill: the listener's error branch leaves the container empty
        final AppActivity empty = show("0");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.events) {
                    for (int i = 0; i < server.events.size(); i++) {
                        if ("load_fail".equals(server.events.get(i).optString("ac_type"))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // A further 100 ms of idling lets any late main-looper work run before the empty container
        // is checked.
        idleFor(100);
        assertEquals(0, empty.bannerContainer.getChildCount());

        final AppActivity activity = show("1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both levels are required: the banner view in the container and at least one
                // child the adapter drew inside it.
                return activity.bannerContainer.getChildCount() > 0
                        && ((WMBannerView) activity.bannerContainer.getChildAt(0)).getChildCount() > 0;
            }
        });
        assertEquals(1, activity.bannerContainer.getChildCount());
        WMBannerView banner = (WMBannerView) activity.bannerContainer.getChildAt(0);
        assertEquals("net ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertTrue(banner.isShown());
    }
}
