// Stand-in for the public VPN server-list API that MainActivity.url names (not reachable here):
// an HTTP server on 127.0.0.1 that answers a GET on the API's path with the servers of a table,
// one line each in the 15 comma-separated fields that DataItem reads, the last an OpenVPN client
// profile built for that server and Base64-encoded. The table is stubs/listapi/servers.csv (14
// fields a row), or the file that the system property vpngate.table names, read at each request.
package listapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class ListServer {

    static final String PATH = "/api/iphone/";
    static final int VPN_PORT = 1194;
    private static String url;

    /** Starts the server once and returns the address to give as vpngate.url. */
    public static synchronized String start() throws IOException {
        if (url == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext(PATH, exchange -> {
                byte[] body = list().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
        }
        return url;
    }

    static String list() throws IOException {
        String table = System.getProperty("vpngate.table", "stubs/listapi/servers.csv");
        StringBuilder out = new StringBuilder("*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,"
                + "CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,"
                + "OpenVPN_ConfigData_Base64\n");
        for (String row : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8)) {
            if (!row.isEmpty()) {
                row += "," + Base64.getEncoder().encodeToString(
                        profile(row.split(",")[1]).getBytes(StandardCharsets.UTF_8));
            }
            out.append(row).append('\n');
        }
        return out.append("*\n").toString();
    }

    static String profile(String ip) {
        return "client\ndev tun\nproto tcp\nremote " + ip + " " + VPN_PORT + "\n"
                + "resolv-retry infinite\nnobind\npersist-key\npersist-tun\nverb 3\n";
    }
}
