// Stand-in for the OpenID library's relying-party consumer (the library is not served by Maven Central).
// OpenID 2.0 (and 1.x) in stateless mode: the provider is found by HTML discovery of the claimed identifier
// (<link rel="openid2.provider"> / "openid.server"), the browser is sent there with checkid_setup, and the
// answer is checked by discovering the claimed identifier again, refusing a reused nonce and asking the
// provider itself (check_authentication) whether the signature is its own.
package org.verisign.joid.consumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.verisign.joid.OpenIdException;

public class JoidConsumer {
    private static final String NS2 = "http://specs.openid.net/auth/2.0";
    private static final Pattern LINK = Pattern.compile("<link\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final long NONCE_AGE = 3600 * 1000L;

    private final Map<String, Long> usedNonces = new HashMap<String, Long>();

    /** A provider endpoint found for a claimed identifier. */
    private static class Endpoint {
        String claimedId, server, localId;
        boolean v2;
    }

    public String getAuthUrl(String claimedId, String returnTo, String trustRoot) throws OpenIdException {
        Endpoint e = discover(claimedId);
        Map<String, String> p = new LinkedHashMap<String, String>();
        if (e.v2) {
            p.put("openid.ns", NS2);
            p.put("openid.mode", "checkid_setup");
            p.put("openid.claimed_id", e.claimedId);
            p.put("openid.identity", e.localId);
            p.put("openid.return_to", returnTo);
            p.put("openid.realm", trustRoot);
        } else {
            p.put("openid.mode", "checkid_setup");
            p.put("openid.identity", e.localId);
            p.put("openid.return_to", returnTo);
            p.put("openid.trust_root", trustRoot);
        }
        return e.server + (e.server.indexOf('?') < 0 ? "?" : "&") + form(p);
    }

    public AuthenticationResult authenticate(Map<String, String> params) throws IOException, OpenIdException, NoSuchAlgorithmException {
        String mode = params.get("openid.mode");
        if ("cancel".equals(mode)) {
            return new AuthenticationResult(null);
        }
        if ("error".equals(mode)) {
            throw new OpenIdException("The OpenID provider answered with an error: " + params.get("openid.error"));
        }
        if (!"id_res".equals(mode)) {
            throw new OpenIdException("Not an OpenID positive assertion: mode " + mode);
        }
        boolean v2 = NS2.equals(params.get("openid.ns"));
        String claimed = params.get(v2 ? "openid.claimed_id" : "openid.identity");
        if (claimed == null) {
            throw new OpenIdException("The assertion names no identifier");
        }
        Endpoint e = discover(claimed);
        if (!e.claimedId.equals(claimed) || !e.localId.equals(params.get("openid.identity"))
                || (v2 && !e.server.equals(params.get("openid.op_endpoint")))) {
            throw new OpenIdException("The assertion does not come from the provider of " + claimed);
        }
        List<String> signed = Arrays.asList(String.valueOf(params.get("openid.signed")).split(","));
        for (String field : v2 ? new String[] { "op_endpoint", "return_to", "response_nonce", "claimed_id", "identity" }
                               : new String[] { "return_to", "identity" }) {
            if (!signed.contains(field)) {
                throw new OpenIdException("The assertion does not sign " + field);
            }
        }
        if (v2) {
            checkNonce(e.server, params.get("openid.response_nonce"));
        }
        Map<String, String> check = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getKey().startsWith("openid.")) {
                check.put(p.getKey(), p.getValue());
            }
        }
        check.put("openid.mode", "check_authentication");
        Map<String, String> answer = keyValues(post(e.server, form(check)));
        return new AuthenticationResult("true".equals(answer.get("is_valid")) ? claimed : null);
    }

    private synchronized void checkNonce(String server, String nonce) throws OpenIdException {
        long now = System.currentTimeMillis();
        for (Iterator<Long> i = usedNonces.values().iterator(); i.hasNext();) {
            if (i.next() < now - NONCE_AGE) {
                i.remove();
            }
        }
        long time;
        try {
            time = Instant.parse(nonce.substring(0, 20)).toEpochMilli();
        } catch (RuntimeException ex) {
            throw new OpenIdException("Invalid response nonce " + nonce);
        }
        if (Math.abs(now - time) > NONCE_AGE || usedNonces.put(server + " " + nonce, time) != null) {
            throw new OpenIdException("The response nonce is too old or used twice: " + nonce);
        }
    }

    private static Endpoint discover(String claimedId) throws OpenIdException {
        String id = claimedId.startsWith("http://") || claimedId.startsWith("https://") ? claimedId : "http://" + claimedId;
        Endpoint e = new Endpoint();
        String html;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(id).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "text/html");
            html = read(c);
            e.claimedId = c.getURL().toString();
        } catch (IOException ex) {
            throw new OpenIdException("Unable to discover the OpenID provider of " + claimedId + ": " + ex);
        }
        String server1 = null, delegate = null;
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            String rel = attribute(m.group(), "rel"), href = attribute(m.group(), "href");
            for (String r : rel == null || href == null ? new String[0] : rel.split("\\s+")) {
                if (r.equals("openid2.provider")) e.server = href;
                if (r.equals("openid2.local_id")) e.localId = href;
                if (r.equals("openid.server")) server1 = href;
                if (r.equals("openid.delegate")) delegate = href;
            }
        }
        e.v2 = e.server != null;
        if (!e.v2) {
            e.server = server1;
            e.localId = delegate;
        }
        if (e.server == null) {
            throw new OpenIdException("No OpenID provider is named by " + claimedId);
        }
        if (e.localId == null) {
            e.localId = e.claimedId;
        }
        return e;
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) {
            return null;
        }
        String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
        return v.replace("&amp;", "&").trim();
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; b.size() < 1 << 20 && (n = in.read(buf)) > 0;) {
                b.write(buf, 0, n);
            }
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> keyValues(String text) {
        Map<String, String> result = new HashMap<String, String>();
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                result.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return result;
    }

    private static String form(Map<String, String> params) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            s.append(s.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=')
             .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8));
        }
        return s.toString();
    }
}
