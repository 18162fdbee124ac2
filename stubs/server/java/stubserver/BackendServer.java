package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend, which these machines lack: a small server on 127.0.0.1 that
 * does the real work for the REST paths of services/Constants.java and the app's real-time
 * socket (socket.io, on the same port), with a stand-in for the media server of server-routed
 * calls (MediaServer, a WebSocket at /media on the same port). Users and their mandant come from
 * users.json beside it; everything else is kept in memory as the clients send it.
 *
 * Start by hand: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.BackendServer
 *                -Dexec.classpathScope=test -Dexec.args="PORT [DATA_FILE]"
 */
public class BackendServer {

    private final SocketIOServer io;
    private final Realtime realtime;
    private final int port;
    final Store store;
    private final Rest rest = new Rest();
    private final MediaServer media = new MediaServer();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port, new File(args.length > 1 ? args[1] : "stubs/server/users.json"));
        System.out.println("backend listening on http://127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** Starts a server on the given port (0: a free one) with the users of the data file. */
    public static BackendServer start(int port, File dataFile) throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        return new BackendServer(port, new Store(dataFile));
    }

    private BackendServer(int port, Store store) {
        this.port = port;
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setMaxFramePayloadLength(64 * 1024 * 1024);
        config.setAllowCustomRequests(true);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(AUTHORIZE_HANDLER, "rest", new HttpHandler());
            }
        });
        realtime = new Realtime(io, store);
        new Api(store, realtime).register(rest);
        io.start();
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        realtime.stop();
        io.stop();
    }

    /**
     * Hands the requests to /media to the media server and answers every other HTTP request
     * outside /socket.io/ through the REST routes.
     */
    private class HttpHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest http = (FullHttpRequest) msg;
            try {
                QueryStringDecoder decoder = new QueryStringDecoder(http.uri());
                Rest.Response response;
                if (MediaServer.PATH.equals(decoder.path())) {
                    if (media.open(ctx, http)) {
                        return;
                    }
                    response = Rest.Response.error(400, "the media server takes WebSocket connections only");
                } else {
                    Rest.Request request = new Rest.Request();
                    request.method = http.method().name();
                    request.path = decoder.path();
                    for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
                        request.query.put(entry.getKey(), entry.getValue().get(0));
                    }
                    for (Map.Entry<String, String> header : http.headers()) {
                        request.headers.put(header.getKey().toLowerCase(), header.getValue());
                    }
                    request.body = ByteBufUtil.getBytes(http.content());
                    request.userId = store.userOfToken(request.headers.get("x-auth"));
                    response = rest.dispatch(request);
                }
                FullHttpResponse out = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.valueOf(response.status), Unpooled.wrappedBuffer(response.body));
                out.headers().set(HttpHeaderNames.CONTENT_TYPE, response.contentType);
                out.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.body.length);
                ctx.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
            } finally {
                http.release();
            }
        }
    }

    static JsonObject object(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return json;
    }
}
