// Stand-in for the vendor's licence/voucher service (VoucherVerifier's `voucher_verify.php`): it always refuses,
// answering 503 so that every check ends in the client's onError. Start: LicenceServer [PORT] (default port 18463).
package com.fenlerel.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class LicenceServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        Servers.serve(new LicenceServer(), Servers.port(args, 0, 18463));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Servers.reply(exchange, 503, "text/plain", "Voucher refused".getBytes("UTF-8"));
    }
}
