package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the backend stand-in (see BackendServer): the REST routing. A route is a method and a
 * path pattern; its groups are the path parameters.
 */
class Rest {

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    static class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        String[] params;
        /** the user of the X-Auth token, null without a valid one */
        String userId;

        String param(int i) {
            return params[i];
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            return JsonParser.parseString(text()).getAsJsonObject();
        }
    }

    static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(JsonElement json) {
            return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response error(int status, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("message", message);
            return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean authenticated;
        final Handler handler;

        Route(String method, String pattern, boolean authenticated, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.authenticated = authenticated;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** a route that needs a valid X-Auth token */
    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    /** a route open without a token */
    void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    Response dispatch(Request request) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(request.path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(request.method)) {
                continue;
            }
            if (route.authenticated && request.userId == null) {
                return Response.error(401, "unauthorized");
            }
            request.params = new String[matcher.groupCount()];
            for (int i = 0; i < request.params.length; i++) {
                request.params[i] = matcher.group(i + 1);
            }
            try {
                return route.handler.handle(request);
            } catch (NotFound e) {
                return Response.error(404, e.getMessage());
            } catch (RuntimeException e) {
                return Response.error(400, String.valueOf(e.getMessage()));
            } catch (Exception e) {
                return Response.error(500, String.valueOf(e.getMessage()));
            }
        }
        return Response.error(pathKnown ? 405 : 404, "no route for " + request.method + " " + request.path);
    }

    static class NotFound extends Exception {
        NotFound(String what) {
            super(what + " not found");
        }
    }
}
