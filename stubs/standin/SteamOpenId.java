/*
 * A stand-in for Steam's OpenID provider (a sign-in service), for local runs and tests; NOT Steam.
 * stubs/hosts points steamcommunity.com at the stand-in (GameServer). checkid_setup signs in the player
 * that the request's steamid field names (a real provider asks for a password) and sends the browser back
 * to openid.return_to with an assertion signed with a key made at start; check_authentication answers
 * is_valid:true only for an assertion signed here whose nonce comes for the first time.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.GameServer.Reply;
import standin.GameServer.Request;

final class SteamOpenId {

    static final String ENDPOINT = "https://steamcommunity.com/openid/login";
    static final byte[] key = Backend.hex(32).getBytes(StandardCharsets.US_ASCII);
    static final Set<String> usedNonces = new HashSet<>();

    static Reply answer(Request r) {
        if (r.get("openid.mode").equals("checkid_setup")) {
            String id = "https://steamcommunity.com/openid/id/" + r.get("steamid");
            Map<String, String> a = new LinkedHashMap<>();
            a.put("openid.ns", "http://specs.openid.net/auth/2.0");
            a.put("openid.mode", "id_res");
            a.put("openid.op_endpoint", ENDPOINT);
            a.put("openid.claimed_id", id);
            a.put("openid.identity", id);
            a.put("openid.return_to", r.get("openid.return_to"));
            a.put("openid.response_nonce", Backend.now().replace(' ', 'T') + "Z" + Backend.hex(4));
            a.put("openid.assoc_handle", "1234567890");
            a.put("openid.signed", "signed,op_endpoint,claimed_id,identity,return_to,response_nonce,assoc_handle");
            a.put("openid.sig", sign(a));
            StringBuilder back = new StringBuilder(r.get("openid.return_to"));
            for (Map.Entry<String, String> e : a.entrySet()) {
                back.append(back.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            return new Reply(302, "text/plain; charset=utf-8", back.toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean valid = r.get("openid.mode").equals("check_authentication") && r.get("openid.sig").equals(sign(r.fields))
                && usedNonces.add(r.get("openid.response_nonce"));
        return new Reply(200, "text/plain; charset=utf-8",
                ("ns:http://specs.openid.net/auth/2.0\nis_valid:" + valid + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** HMAC-SHA256 of the signed fields in key-value form, Base64. */
    static String sign(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (String name : String.valueOf(fields.get("openid.signed")).split(",")) {
            text.append(name).append(':').append(fields.get("openid." + name)).append('\n');
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private SteamOpenId() {
    }
}
