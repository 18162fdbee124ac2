package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see BackendServer): a stand-in for the media server of
 * server-routed calls, which commands media for other machines. It moves no media; it keeps the
 * signalling of its WebSocket (path /media, JSON text frames, each with an "id") so that the
 * app's code runs:
 *
 * - register {name} -> registerResponse {response: accepted}; a later register of the same name
 *   replaces the connection it names;
 * - call {to, sdpOffer} -> incomingCall {from: the caller's name} to the callee, or callResponse
 *   {response: rejected} to the caller if the callee is not registered;
 * - incomingCallResponse {from: the caller, callResponse, sdpOffer}: "accept" gives the caller
 *   callResponse {response: accepted, sdpAnswer} and the callee startCommunication {sdpAnswer}
 *   (see answer), anything else the caller callResponse {response: rejected};
 * - onIceCandidate {candidate} -> iceCandidate {candidate} to the other participant, once both
 *   have their answers (held until then);
 * - stop, or a closed connection -> stopCommunication to the other participant; the call ends;
 * - record, then stopRecording -> recordingUrl {url: a file name, duration: milliseconds} to the
 *   one who asked.
 *
 * A call and a recording belong to the connection that sends them; the names in "from" are not
 * needed for that.
 */
class MediaServer {

    static final String PATH = "/media";
    private static final String CRLF = "\r\n";

    /** two participants, from the call until it ends */
    private static class Pair {
        final int id;
        final Channel caller;
        final Channel callee;
        final String callerName;
        final String callerOffer;
        /** true once both got their answers */
        boolean answered;
        /** candidates held for a participant until the answers are out */
        final Map<Channel, List<JsonObject>> held = new HashMap<>();
        int recordings;

        Pair(int id, Channel caller, Channel callee, String callerName, String callerOffer) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.callerName = callerName;
            this.callerOffer = callerOffer;
        }

        Channel other(Channel channel) {
            return channel == caller ? callee : caller;
        }
    }

    private static class Recording {
        final String file;
        final long start = System.currentTimeMillis();

        Recording(String file) {
            this.file = file;
        }
    }

    /** name -> connection, for the registered names */
    private final Map<String, Channel> names = new HashMap<>();
    /** connection -> its call */
    private final Map<Channel, Pair> pairs = new HashMap<>();
    /** connection -> the recording it started and has not stopped */
    private final Map<Channel, Recording> recordings = new HashMap<>();
    private int pairCount;

    /**
     * Takes over the channel of a request to PATH: the WebSocket handshake, then its frames.
     *
     * @return false (nothing done) if the request is no WebSocket upgrade
     */
    boolean open(ChannelHandlerContext ctx, FullHttpRequest request) {
        if (request.method() != HttpMethod.GET
                || !request.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true)) {
            return false;
        }
        WebSocketServerHandshaker handshaker = new WebSocketServerHandshakerFactory(
                "ws://" + request.headers().get(HttpHeaderNames.HOST) + PATH, null, false).newHandshaker(request);
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            return true;
        }
        ctx.pipeline().replace(ctx.handler(), "media", new Connection(handshaker));
        handshaker.handshake(ctx.channel(), request);
        return true;
    }

    /** the frames of one connection */
    private class Connection extends SimpleChannelInboundHandler<WebSocketFrame> {

        private final WebSocketServerHandshaker handshaker;

        Connection(WebSocketServerHandshaker handshaker) {
            this.handshaker = handshaker;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
            if (frame instanceof TextWebSocketFrame) {
                received(ctx.channel(), JsonParser.parseString(((TextWebSocketFrame) frame).text()).getAsJsonObject());
            } else if (frame instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            } else if (frame instanceof CloseWebSocketFrame) {
                handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closed(ctx.channel());
            ctx.fireChannelInactive();
        }
    }

    private synchronized void received(Channel channel, JsonObject message) {
        switch (String.valueOf(string(message, "id"))) {
            case "register":
                register(channel, string(message, "name"));
                break;
            case "call":
                call(channel, string(message, "to"), string(message, "sdpOffer"));
                break;
            case "incomingCallResponse":
                incomingCallResponse(channel, message);
                break;
            case "onIceCandidate":
                candidate(channel, message);
                break;
            case "stop":
                end(channel);
                break;
            case "record":
                record(channel);
                break;
            case "stopRecording":
                stopRecording(channel);
                break;
            default:
                break;
        }
    }

    private synchronized void closed(Channel channel) {
        names.values().remove(channel);
        recordings.remove(channel);
        end(channel);
    }

    private void register(Channel channel, String name) {
        if (name == null || name.isEmpty()) {
            send(channel, response("registerResponse", "rejected", "no name"));
            return;
        }
        names.values().remove(channel);
        names.put(name, channel);
        send(channel, response("registerResponse", "accepted", null));
    }

    private void call(Channel channel, String to, String sdpOffer) {
        String from = null;
        for (Map.Entry<String, Channel> entry : names.entrySet()) {
            if (entry.getValue() == channel) {
                from = entry.getKey();
            }
        }
        Channel callee = names.get(to);
        if (from == null || callee == null || callee == channel || sdpOffer == null) {
            send(channel, response("callResponse", "rejected", from == null ? "not registered"
                    : sdpOffer == null ? "no sdpOffer" : "user " + to + " is not registered"));
            return;
        }
        // a participant takes part in one call at a time
        end(channel);
        end(callee);
        Pair pair = new Pair(++pairCount, channel, callee, from, sdpOffer);
        pairs.put(channel, pair);
        pairs.put(callee, pair);
        JsonObject incoming = message("incomingCall");
        incoming.addProperty("from", from);
        send(callee, incoming);
    }

    private void incomingCallResponse(Channel channel, JsonObject message) {
        Pair pair = pairs.get(channel);
        if (pair == null || pair.callee != channel || pair.answered
                || !pair.callerName.equals(string(message, "from"))) {
            send(channel, message("stopCommunication"));
            return;
        }
        String calleeOffer = string(message, "sdpOffer");
        if (!"accept".equals(string(message, "callResponse")) || calleeOffer == null) {
            remove(pair);
            send(pair.caller, response("callResponse", "rejected", "user declined"));
            return;
        }
        JsonObject callResponse = response("callResponse", "accepted", null);
        callResponse.addProperty("sdpAnswer", answer(pair, pair.callerOffer, calleeOffer));
        send(pair.caller, callResponse);
        JsonObject start = message("startCommunication");
        start.addProperty("sdpAnswer", answer(pair, calleeOffer, pair.callerOffer));
        send(pair.callee, start);
        pair.answered = true;
        for (Map.Entry<Channel, List<JsonObject>> entry : pair.held.entrySet()) {
            for (JsonObject candidate : entry.getValue()) {
                send(entry.getKey(), candidate);
            }
        }
        pair.held.clear();
    }

    /**
     * The media server's answer to one participant's offer: the offer's session lines with the
     * server's own origin and the other participant's session attributes (the stream ids of the
     * media forwarded, and from the org.webrtc stand-in that participant's connection id, so that
     * the two connections, in one JVM, link like two peers), then the offer's media sections with
     * their directions mirrored.
     */
    private static String answer(Pair pair, String offer, String otherOffer) {
        StringBuilder session = new StringBuilder();
        StringBuilder media = new StringBuilder();
        boolean inMedia = false;
        for (String line : offer.split("\r?\n")) {
            inMedia |= line.startsWith("m=");
            if (inMedia) {
                media.append("a=sendonly".equals(line) ? "a=recvonly" : "a=recvonly".equals(line) ? "a=sendonly" : line)
                        .append(CRLF);
            } else if (line.startsWith("o=")) {
                session.append("o=- ").append(pair.id).append(" 1 IN IP4 127.0.0.1").append(CRLF);
            } else if (!line.startsWith("a=")) {
                session.append(line).append(CRLF);
            }
        }
        for (String line : otherOffer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                break;
            }
            if (line.startsWith("a=")) {
                session.append(line).append(CRLF);
            }
        }
        return session.append(media).toString();
    }

    private void candidate(Channel channel, JsonObject message) {
        Pair pair = pairs.get(channel);
        if (pair == null) {
            return;
        }
        JsonObject candidate = message("iceCandidate");
        candidate.add("candidate", message.get("candidate"));
        Channel other = pair.other(channel);
        if (pair.answered) {
            send(other, candidate);
        } else {
            pair.held.computeIfAbsent(other, c -> new ArrayList<>()).add(candidate);
        }
    }

    /** ends the connection's call, if any: the other participant gets stopCommunication */
    private void end(Channel channel) {
        Pair pair = pairs.get(channel);
        if (pair != null) {
            remove(pair);
            send(pair.other(channel), message("stopCommunication"));
        }
    }

    private void remove(Pair pair) {
        pairs.remove(pair.caller, pair);
        pairs.remove(pair.callee, pair);
    }

    private void record(Channel channel) {
        Pair pair = pairs.get(channel);
        if (pair != null) {
            recordings.put(channel, new Recording("rec-" + pair.id + "-" + ++pair.recordings + ".webm"));
        }
    }

    private void stopRecording(Channel channel) {
        Recording recording = recordings.remove(channel);
        if (recording != null) {
            JsonObject url = message("recordingUrl");
            url.addProperty("url", recording.file);
            url.addProperty("duration", System.currentTimeMillis() - recording.start);
            send(channel, url);
        }
    }

    private static JsonObject message(String id) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        return message;
    }

    private static JsonObject response(String id, String response, String reason) {
        JsonObject message = message(id);
        message.addProperty("response", response);
        if (reason != null) {
            message.addProperty("message", reason);
        }
        return message;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static void send(Channel channel, JsonObject message) {
        channel.writeAndFlush(new TextWebSocketFrame(message.toString()));
    }
}
