// Stand-in for the SDK's ad server: strategy and bidding answers from a config of placements, and the events, loss notices and reward callbacks it receives.
package standin;

import com.czhj.sdk.common.models.HeaderBidding;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velrilio.sdk.models.Channel;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallRequest;
import com.velrilio.sdk.models.WaterfallResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdServer {

    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> losses = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONObject> rewards = Collections.synchronizedList(new ArrayList<JSONObject>());
    public volatile int strategyRequests;
    public volatile int biddingRequests;

    private final JSONObject config;
    private final HttpServer server;
    private final String url;

    private AdServer(JSONObject config) throws Exception {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    System.out.println("AdServer " + exchange.getRequestURI() + ": " + e);
                    respond(exchange, 500, new byte[0], "text/plain");
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static AdServer start(String configJson) {
        try {
            return new AdServer(new JSONObject(configJson));
        } catch (Exception e) {
            throw new IllegalStateException("ad server not started", e);
        }
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.equals("/strategy")) {
            strategyRequests++;
            respond(exchange, 200, strategy(WaterfallRequest.ADAPTER.decode(body)).encode(), "application/x-protobuf");
        } else if (path.equals("/bidding")) {
            biddingRequests++;
            respond(exchange, 200, bidding(WaterfallRequest.ADAPTER.decode(body)).encode(), "application/x-protobuf");
        } else if (path.equals("/log")) {
            events.add(new JSONObject(text));
            respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (path.equals("/loss")) {
            losses.add(exchange.getRequestURI() + " " + text);
            respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (path.equals("/reward")) {
            rewards.add(new JSONObject(text));
            respond(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        } else {
            respond(exchange, 404, new byte[0], "text/plain");
        }
    }

    private WaterfallResponse strategy(WaterfallRequest request) throws Exception {
        JSONObject placement = config.optJSONObject(request.placement_id);
        if (placement == null) {
            return new WaterfallResponse.Builder().code(404).error_message("unknown placement " + request.placement_id).build();
        }
        return new WaterfallResponse.Builder().code(0).error_message("").uid(request.uid)
                .sign(sign(placement)).waterfall(waterfall(placement)).build();
    }

    // each bidding source at the price it bid (absent from the bidding list: dropped), all by ecpm, highest first
    private WaterfallResponse bidding(WaterfallRequest request) throws Exception {
        JSONObject placement = config.optJSONObject(request.placement_id);
        Waterfall waterfall = request.waterfall != null ? request.waterfall
                : placement != null ? waterfall(placement) : null;
        if (waterfall == null) {
            return new WaterfallResponse.Builder().code(404).error_message("no waterfall for " + request.placement_id).build();
        }
        List<Channel> channels = new ArrayList<Channel>();
        for (Channel channel : waterfall.channels) {
            if (Wire.get(channel.bidding_type, Channel.DEFAULT_BIDDING_TYPE) != 1) {
                channels.add(channel);
                continue;
            }
            HeaderBidding bid = findBid(request.bidding_list, channel);
            if (bid == null) {
                continue;
            }
            String price = Wire.get(channel.bid_mode, Channel.DEFAULT_BID_MODE) == 1 ? bid.options.get("price") : channel.options.get("price");
            if (price == null || price.isEmpty()) {
                price = String.valueOf(Wire.get(channel.ecpm, Channel.DEFAULT_ECPM));
            }
            channels.add(channel.newBuilder().price(price).ecpm((int) Double.parseDouble(price)).build());
        }
        Collections.sort(channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel a, Channel b) {
                return Integer.compare(Wire.get(b.ecpm, Channel.DEFAULT_ECPM), Wire.get(a.ecpm, Channel.DEFAULT_ECPM));
            }
        });
        return new WaterfallResponse.Builder().code(0).error_message("").uid(request.uid)
                .sign(placement != null ? sign(placement) : "").waterfall(waterfall.newBuilder().channels(channels).build()).build();
    }

    private static HeaderBidding findBid(List<HeaderBidding> bids, Channel channel) {
        for (HeaderBidding bid : bids) {
            if (Wire.get(bid.channel_id, HeaderBidding.DEFAULT_CHANNEL_ID).equals(Wire.get(channel.channel_id, Channel.DEFAULT_CHANNEL_ID))
                    && Wire.get(bid.p_id, HeaderBidding.DEFAULT_P_ID).equals(Wire.get(channel.placement_id, Channel.DEFAULT_PLACEMENT_ID))) {
                return bid;
            }
        }
        return null;
    }

    private Waterfall waterfall(JSONObject placement) throws Exception {
        List<Channel> channels = new ArrayList<Channel>();
        JSONArray sources = placement.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            channels.add(channel(sources.getJSONObject(i)));
        }
        return new Waterfall.Builder()
                .strategy_expire_timestamp(placement.optLong("strategy_expire_timestamp", 0))
                .group_id(placement.optString("group_id", ""))
                .load_mode(placement.optInt("load_mode", 0))
                .load_timeout(placement.optInt("load_timeout", 0))
                .concurrent_count(placement.optInt("concurrent_count", 1))
                .bid_timeout(placement.optInt("bid_timeout", 0))
                .cache_expire_time(placement.optInt("cache_expire_time", 0))
                .preload_enabled(placement.optBoolean("preload_enabled", false))
                .preload_timeout(placement.optInt("preload_timeout", 0))
                .ab_test_id(placement.optInt("ab_test_id", 0))
                .options(strings(placement.optJSONObject("options")))
                .channels(channels)
                .build();
    }

    private Channel channel(JSONObject source) throws Exception {
        return new Channel.Builder()
                .channel_id(source.optInt("channel_id"))
                .name(source.optString("name"))
                .adapter_class(source.optString("adapter_class"))
                .app_id(source.optString("app_id"))
                .placement_id(source.optString("placement_id"))
                .ecpm(source.optInt("ecpm"))
                .currency(source.optString("currency", "CNY"))
                .sub_category(source.optInt("sub_category"))
                .bidding_type(source.optInt("bidding_type"))
                .bid_mode(source.optInt("bid_mode"))
                .load_type(source.optInt("load_type"))
                .load_timeout(source.optInt("load_timeout"))
                .ready_expire_time(source.optLong("ready_expire_time"))
                .backup(source.optBoolean("backup"))
                .frequency_cap(source.optInt("frequency_cap"))
                .price(source.has("price") ? source.getString("price") : null)
                .bid_id(source.optString("bid_id"))
                .loss_url(absolute(source.optString("loss_url")))
                .reward_callback_url(absolute(source.optString("reward_callback_url")))
                .options(strings(source.optJSONObject("options")))
                .build();
    }

    private String absolute(String value) {
        return value.startsWith("/") ? url + value : value;
    }

    private static Map<String, String> strings(JSONObject options) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (options != null) {
            Iterator<String> keys = options.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, options.getString(key));
            }
        }
        return map;
    }

    private static String sign(JSONObject placement) {
        return Integer.toHexString(placement.toString().hashCode());
    }

    private static void respond(HttpExchange exchange, int code, byte[] body, String contentType) {
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            if (body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } catch (Exception e) {
            System.out.println("AdServer response failed: " + e);
        }
    }
}
