package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the web: the search API at www.faroo.com and the pages it lists. A local HTTP
 * server, reached through the HTTP proxy setting, that answers the API from the pages it holds and
 * serves those pages at their addresses.
 */
public class WebStandIn {

    /** The pages, by address. */
    public static final Map<String, String> PAGES = new LinkedHashMap<String, String>();

    static {
        PAGES.put("http://wiki.example/cats", page(
                "Cats are small carnivorous mammals that people have kept as pets for thousands of years.",
                "Domestic cats sleep twelve to sixteen hours each day and hunt mostly at dawn and dusk.",
                "Most cats have sharp retractable claws, keen night vision and a very good sense of smell."));
        PAGES.put("http://pets.example/cats-care", page(
                "Healthy cats need fresh water, a balanced diet rich in protein and regular visits to a vet.",
                "Brushing long-haired cats every week keeps their coat clean and reduces hairballs.",
                "Playing with toys gives indoor cats exercise and keeps them from getting bored."));
        PAGES.put("http://wiki.example/berlin", page(
                "Berlin is the capital and largest city of Germany, with about four million inhabitants.",
                "Visitors to Berlin enjoy museums, parks, lively nightlife and remains of the old Wall."));
        PAGES.put("http://reise.example/berlin", page(
                "Berlin ist die Hauptstadt Deutschlands und mit fast vier Millionen Einwohnern die größte Stadt.",
                "In Berlin gibt es viele Museen, große Parks und ein lebendiges Nachtleben."));
    }

    private static String page(String... paragraphs) {
        return "<html><body><p>" + String.join("</p><p>", paragraphs) + "</p></body></html>";
    }

    /** Starts the server on a free port of this machine. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebStandIn::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String address = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
        boolean api = "www.faroo.com".equals(uri.getHost());
        String body = api ? search(uri.getRawQuery()) : PAGES.get(address);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", api ? "application/json" : "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Lists, as the search API's JSON, at most length pages whose text holds every word of q. */
    private static String search(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String pair : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String[] words = parameters.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int length = Integer.parseInt(parameters.getOrDefault("length", "10"));
        StringBuilder results = new StringBuilder();
        int found = 0;
        for (Map.Entry<String, String> page : PAGES.entrySet()) {
            String text = page.getValue().replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
            boolean holdsAll = true;
            for (String word : words) {
                holdsAll &= text.contains(word);
            }
            // Matches follow insertion order and stop being added at length: q=cats with length=1
            // lists only wiki.example/cats, though cats-care also matches.
            if (holdsAll && found < length) {
                results.append(found++ == 0 ? "" : ",").append("{\"url\":\"").append(page.getKey()).append("\"}");
            }
        }
        return "{\"results\":[" + results + "]}";
    }
}
