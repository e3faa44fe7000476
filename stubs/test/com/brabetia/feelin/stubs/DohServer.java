// Stand-in for the public DNS-over-HTTPS and plain DNS resolvers that UpdateResolver asks: a small
// DoH server on 127.0.0.1 (RFC 8484 POST, application/dns-message). It answers a TXT query with the
// records it was given for that name, each record's text cut into character-strings of at most 255
// bytes, echoes the query id, and answers NXDOMAIN for a name it doesn't hold. The app is pointed at
// it by the JVM system property feelin.doh.url = url().
package com.brabetia.feelin.stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DohServer implements AutoCloseable {
    private static final String DNS_MESSAGE = "application/dns-message";
    private static final int TYPE_TXT = 16;
    private static final int NXDOMAIN = 3;

    private final Map<String, List<String>> records = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DohServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dns-query", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dns-query";
    }

    /** From now on, answers these TXT records for name. */
    public void put(String name, String... txt) {
        records.put(name.toLowerCase(Locale.ROOT), List.of(txt));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !DNS_MESSAGE.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                exchange.sendResponseHeaders(415, -1);
                return;
            }
            byte[] response;
            try {
                response = answer(exchange.getRequestBody().readAllBytes());
            } catch (RuntimeException malformed) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", DNS_MESSAGE);
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
        }
    }

    /** Parses the query's one question and builds the response to it. */
    private byte[] answer(byte[] query) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(query);
        int id = in.getShort() & 0xFFFF;
        int flags = in.getShort() & 0xFFFF;
        in.position(12);
        StringBuilder name = new StringBuilder();
        for (int length = in.get() & 0xFF; length != 0; length = in.get() & 0xFF) {
            if (length > 63) throw new IllegalArgumentException("label of " + length + " bytes");
            byte[] label = new byte[length];
            in.get(label);
            name.append(name.length() == 0 ? "" : ".").append(new String(label, US_ASCII));
        }
        int type = in.getShort() & 0xFFFF;
        in.getShort(); // class
        List<String> txt = records.get(name.toString().toLowerCase(Locale.ROOT));
        List<String> answers = txt == null || type != TYPE_TXT ? List.of() : txt;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        // QR, the query's RD, RA, and the response code
        out.writeShort(0x8000 | (flags & 0x0100) | 0x0080 | (txt == null ? NXDOMAIN : 0));
        out.writeShort(1);
        out.writeShort(answers.size());
        out.writeShort(0);
        out.writeShort(0);
        out.write(query, 12, in.position() - 12);
        for (String record : answers) {
            byte[] text = record.getBytes(UTF_8);
            int strings = Math.max(1, (text.length + 254) / 255);
            out.writeShort(0xC00C); // pointer to the question's name
            out.writeShort(TYPE_TXT);
            out.writeShort(1); // IN
            out.writeInt(60); // TTL
            out.writeShort(text.length + strings);
            for (int i = 0; i < strings; i++) {
                int from = i * 255;
                int length = Math.min(255, text.length - from);
                out.writeByte(length);
                out.write(text, from, length);
            }
        }
        return bytes.toByteArray();
    }
}
