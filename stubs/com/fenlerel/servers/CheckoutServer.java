// Stand-in for the card checkout page (string payment_url_card, PayWithCardWebActivity) and the bulk-promo page
// (remote-config bulk_notification_target_screen, BulkNotificationActivity): it never completes a payment. Any page
// redirects to /declined#x://result?error=payment, the URL-fragment form of a payment error the activity parses.
// Start: CheckoutServer [PORT] (default port 18464).
package com.fenlerel.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class CheckoutServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        Servers.serve(new CheckoutServer(), Servers.port(args, 0, 18464));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/declined")) {
            byte[] body = "<html><body><p>The payment was declined.</p></body></html>".getBytes("UTF-8");
            Servers.reply(exchange, 200, "text/html; charset=UTF-8", body);
        } else {
            exchange.getResponseHeaders().set("Location", "/declined#x://result?error=payment");
            Servers.reply(exchange, 302, null, new byte[0]);
        }
    }
}
