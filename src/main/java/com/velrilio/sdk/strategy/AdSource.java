/*
 * Wraps one Channel entry of a placement's waterfall: the read-only getters pull each channel
 * field through Wire.get, so unset fields fall back to the Channel defaults, while mutable fields
 * track this source's own loading life. Loaders and the bidding manager flip the pending, started,
 * success and failed flags as a load moves on, and resetStatus clears them for a new round. Price,
 * load id and ready time are set as results arrive. Two option maps exist: a copy made at
 * construction and the channel's own map.
 */
package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.squareup.wire.Wire;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.Channel;

import java.util.HashMap;
import java.util.Map;

public class AdSource
{
    /**
     * The wrapped channel; its options map must be non-null, since the constructor copies it.
     */
    private final Channel channel;
    private final String placementId;
    /**
     * Copy of channel.options taken once; getExtraOptions returns the channel's own map instead,
     * so the two can drift apart if either one is changed.
     */
    private final Map<String, Object> options;
    private Map<String, String> showOptions;

    /**
     * Position assigned by callers through setIndex; it starts at 0.
     */
    private int index;
    /**
     * Both price and bidPrice start as the channel's price and can then be changed independently.
     */
    private String price;
    private String bidPrice;
    private String loadId;
    /**
     * Time in milliseconds when the adapter became ready; zero means unset and disables expiry in
     * isExpired.
     */
    private long adapterReadyTime;

    private boolean preload;
    private boolean preloadPending;
    private boolean backupPending;
    private boolean loadStarted;
    private boolean loadSuccess;
    private boolean loadFailed;
    private boolean shown;
    private WMAdapterError loadError;

    public AdSource(Channel channel, String placementId)
    {
        this.channel = channel;
        this.placementId = placementId;
        this.price = channel.price;
        this.bidPrice = channel.price;
        this.options = new HashMap<String, Object>(channel.options);
    }

    public int getChannelId()
    {
        return Wire.get(channel.channel_id, Channel.DEFAULT_CHANNEL_ID);
    }

    public String getName()
    {
        return Wire.get(channel.name, Channel.DEFAULT_NAME);
    }

    public String getChannelPlacementId()
    {
        return Wire.get(channel.placement_id, Channel.DEFAULT_PLACEMENT_ID);
    }

    public String getThirdAppId()
    {
        return Wire.get(channel.app_id, Channel.DEFAULT_APP_ID);
    }

    /**
     * Key used by BiddingManager for loaded sources; channel id 12 with channel placement id abc
     * gives 12_abc, so two channels that share both values collapse to one entry.
     */
    public String getUniqueKey()
    {
        return getChannelId() + "_" + getChannelPlacementId();
    }

    public String getAdapterClass()
    {
        return Wire.get(channel.adapter_class, Channel.DEFAULT_ADAPTER_CLASS);
    }

    public String getPlacementId()
    {
        return placementId;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getBiddingType()
    {
        return Wire.get(channel.bidding_type, Channel.DEFAULT_BIDDING_TYPE);
    }

    public int getLoadType()
    {
        return Wire.get(channel.load_type, Channel.DEFAULT_LOAD_TYPE);
    }

    public int getBidMode()
    {
        return Wire.get(channel.bid_mode, Channel.DEFAULT_BID_MODE);
    }

    /**
     * Only a bidding type of 1 counts as bidding; any other value is treated as not bidding.
     */
    public boolean isBidding()
    {
        return getBiddingType() == 1;
    }

    public boolean isHeaderBidding()
    {
        return isBidding();
    }

    /**
     * Returns null only when the bid id and the loss URL are both null or empty; if just one of
     * them is set, the other is passed on as it is.
     */
    public BidInfo getBidInfo()
    {
        if (TextUtils.isEmpty(channel.bid_id) && TextUtils.isEmpty(channel.loss_url)) {
            return null;
        }
        return new BidInfo(channel.bid_id, channel.loss_url);
    }

    public String getPrice()
    {
        return price;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public String getBidPrice()
    {
        return bidPrice;
    }

    public void setBidPrice(String bidPrice)
    {
        this.bidPrice = bidPrice;
    }

    public String getCurrency()
    {
        return Wire.get(channel.currency, Channel.DEFAULT_CURRENCY);
    }

    public int getEcpm()
    {
        return Wire.get(channel.ecpm, Channel.DEFAULT_ECPM);
    }

    public int getSubCategory()
    {
        return Wire.get(channel.sub_category, Channel.DEFAULT_SUB_CATEGORY);
    }

    public boolean isPreload()
    {
        return preload;
    }

    public void setPreload(boolean preload)
    {
        this.preload = preload;
    }

    public boolean isPreloadPending()
    {
        return preloadPending;
    }

    public void setPreloadPending(boolean preloadPending)
    {
        this.preloadPending = preloadPending;
    }

    public boolean isBackup()
    {
        return Wire.get(channel.backup, Channel.DEFAULT_BACKUP);
    }

    public boolean isBackupPending()
    {
        return backupPending;
    }

    public void setBackupPending(boolean backupPending)
    {
        this.backupPending = backupPending;
    }

    public boolean isLoadStarted()
    {
        return loadStarted;
    }

    public void setLoadStarted(boolean loadStarted)
    {
        this.loadStarted = loadStarted;
    }

    /**
     * Success and failure are stored apart and never clear each other; only resetStatus clears
     * both.
     */
    public void setLoadSuccess(boolean loadSuccess)
    {
        this.loadSuccess = loadSuccess;
    }

    public void setLoadFailed(boolean loadFailed, WMAdapterError error)
    {
        this.loadFailed = loadFailed;
        this.loadError = error;
    }

    /**
     * Reports the same flag that setLoadSuccess writes, whether or not the load was a preload.
     */
    public boolean isPreloadSuccess()
    {
        return loadSuccess;
    }

    public boolean isPreloadFailed()
    {
        return loadFailed;
    }

    public WMAdapterError getPreloadAdapterError()
    {
        return loadError;
    }

    /**
     * Clears the per-round load state but keeps preload, shown, price, bid price, load id and
     * ready time.
     */
    public void resetStatus()
    {
        loadStarted = false;
        loadSuccess = false;
        loadFailed = false;
        loadError = null;
        preloadPending = false;
        backupPending = false;
    }

    public boolean isExpired()
    {
        // Expired only when a ready time was set and the channel gives a positive expiry, which is
        // compared directly with a millisecond difference: ready at 1000, expiry 500 and now 1600
        // give 600 > 500, so the source is expired.
        return adapterReadyTime > 0 && getReadyExpireTime() > 0
                && System.currentTimeMillis() - adapterReadyTime > getReadyExpireTime();
    }

    public String getLoadId()
    {
        return loadId;
    }

    public void setLoadId(String loadId)
    {
        this.loadId = loadId;
    }

    public int getLoadTimeout()
    {
        return Wire.get(channel.load_timeout, Channel.DEFAULT_LOAD_TIMEOUT);
    }

    public void setAdapterReadyTime(long adapterReadyTime)
    {
        this.adapterReadyTime = adapterReadyTime;
    }

    public long getReadyExpireTime()
    {
        return Wire.get(channel.ready_expire_time, Channel.DEFAULT_READY_EXPIRE_TIME);
    }

    public int getFrequencyCap()
    {
        return Wire.get(channel.frequency_cap, Channel.DEFAULT_FREQUENCY_CAP);
    }

    public Map<String, Object> getOptions()
    {
        return options;
    }

    public Map<String, String> getExtraOptions()
    {
        return channel.options;
    }

    public Object getCustomData()
    {
        // Reads custom_data from the channel's own options, so a value placed only in the copied
        // options map is not seen.
        return channel.options.get("custom_data");
    }

    public String getRewardCallbackUrl()
    {
        // Read straight from the channel without a Wire default, so it is null when the field is
        // unset.
        return channel.reward_callback_url;
    }

    public boolean isShown()
    {
        return shown;
    }

    public void setShown(boolean shown)
    {
        this.shown = shown;
    }

    public Map<String, String> getShowOptions()
    {
        return showOptions;
    }

    public void setShowOptions(Map<String, String> showOptions)
    {
        // Stored by reference, so a caller that later changes the map also changes what
        // getShowOptions returns.
        this.showOptions = showOptions;
    }
}
