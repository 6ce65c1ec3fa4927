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
        JSONObject placement = config.optJSONObject(String.valueOf(request.placement_id));
        if (placement == null) {
            return new WaterfallResponse.Builder().code(404).error_message("unknown placement " + request.placement_id).build();
        }
        return new WaterfallResponse.Builder().code(0).error_message("").uid(request.uid)
                .sign(sign(placement)).waterfall(waterfall(placement)).build();
    }

    // each bidding source at the price it bid (absent from the bidding list: dropped), all by ecpm, highest first
    private WaterfallResponse bidding(WaterfallRequest request) throws Exception {
        JSONObject placement = config.optJSONObject(String.valueOf(request.placement_id));
        Waterfall waterfall = request.waterfall != null ? request.waterfall
                : placement != null ? waterfall(placement) : null;
        if (waterfall == null) {
            return new WaterfallResponse.Builder().code(404).error_message("no waterfall for " + request.placement_id).build();
        }
        List<Channel> channels = new ArrayList<Channel>();
        for (Channel channel : waterfall.channels) {
            if (Wire.get(channel.bidding_type, 0) != 1) {
                channels.add(channel);
                continue;
            }
            HeaderBidding bid = findBid(request.bidding_list, channel);
            if (bid == null) {
                continue;
            }
            String price = Wire.get(channel.bid_mode, 0) == 1 ? bid.options.get("price") : channel.options.get("price");
            if (price == null || price.isEmpty()) {
                price = String.valueOf(Wire.get(channel.ecpm, 0));
            }
            channels.add(channel.newBuilder().price(price).ecpm((int) Double.parseDouble(price)).build());
        }
        Collections.sort(channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel a, Channel b) {
                return Integer.compare(Wire.get(b.ecpm, 0), Wire.get(a.ecpm, 0));
            }
        });
        return new WaterfallResponse.Builder().code(0).error_message("").uid(request.uid)
                .sign(placement != null ? sign(placement) : "").waterfall(waterfall.newBuilder().channels(channels).build()).build();
    }

    private static HeaderBidding findBid(List<HeaderBidding> bids, Channel channel) {
        for (HeaderBidding bid : bids) {
            if (Wire.get(bid.channel_id, 0).equals(Wire.get(channel.channel_id, 0))
                    && Wire.get(bid.p_id, "").equals(Wire.get(channel.placement_id, ""))) {
                return bid;
            }
        }
        return null;
    }

    private Waterfall waterfall(JSONObject p) throws Exception {
        List<Channel> channels = new ArrayList<Channel>();
        JSONArray sources = p.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            channels.add(channel(sources.getJSONObject(i)));
        }
        return new Waterfall.Builder()
                .strategy_expire_timestamp(p.optLong("strategy_expire_timestamp", 0))
                .group_id(p.optString("group_id", ""))
                .load_mode(p.optInt("load_mode", 0))
                .load_timeout(p.optInt("load_timeout", 0))
                .concurrent_count(p.optInt("concurrent_count", 1))
                .bid_timeout(p.optInt("bid_timeout", 0))
                .cache_expire_time(p.optInt("cache_expire_time", 0))
                .preload_enabled(p.optBoolean("preload_enabled", false))
                .preload_timeout(p.optInt("preload_timeout", 0))
                .ab_test_id(p.optInt("ab_test_id", 0))
                .options(strings(p.optJSONObject("options")))
                .channels(channels)
                .build();
    }

    private Channel channel(JSONObject s) throws Exception {
        return new Channel.Builder()
                .channel_id(s.optInt("channel_id"))
                .name(s.optString("name"))
                .adapter_class(s.optString("adapter_class"))
                .app_id(s.optString("app_id"))
                .placement_id(s.optString("placement_id"))
                .ecpm(s.optInt("ecpm"))
                .currency(s.optString("currency", "CNY"))
                .sub_category(s.optInt("sub_category"))
                .bidding_type(s.optInt("bidding_type"))
                .bid_mode(s.optInt("bid_mode"))
                .load_type(s.optInt("load_type"))
                .load_timeout(s.optInt("load_timeout"))
                .ready_expire_time(s.optLong("ready_expire_time"))
                .backup(s.optBoolean("backup"))
                .frequency_cap(s.optInt("frequency_cap"))
                .price(s.has("price") ? s.getString("price") : null)
                .bid_id(s.optString("bid_id"))
                .loss_url(absolute(s.optString("loss_url")))
                .reward_callback_url(absolute(s.optString("reward_callback_url")))
                .options(strings(s.optJSONObject("options")))
                .build();
    }

    private String absolute(String value) {
        return value.startsWith("/") ? url + value : value;
    }

    private static Map<String, String> strings(JSONObject o) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (o != null) {
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, o.getString(key));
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
