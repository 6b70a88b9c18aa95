// Stand-in for the Go core behind com.bralarel.mobile.Mobile (the mesh runtime's control-plane
// client, which gomobile builds into a native library that is not at hand here). A Robolectric
// shadow of the natives that the app calls, registered in robolectric.properties. The device key
// is a real X25519 key pair; the join, the status and the trust work on client.json alone, with no
// control plane behind them.
package com.bralarel.stubs;

import com.bralarel.android.core.BralaRelConfig;
import com.bralarel.android.core.Ipv4Prefix;
import com.bralarel.mobile.Runtime;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bralarel.mobile.Mobile", isInAndroidSdk = false)
public class ShadowMobile {
    /** The JDK's own X25519, whatever security provider Robolectric puts first. */
    private static final String JDK_PROVIDER = "SunEC";

    @Implementation
    protected static void _init() {
    }

    /** Returns {"privateKey", "publicKey"}: PKCS#8 and raw X25519, both Base64. */
    @Implementation
    protected static String newDevice(String deviceName) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("X25519", JDK_PROVIDER).generateKeyPair();
        return new JSONObject()
                .put("privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()))
                .put("publicKey", Base64.getEncoder().encodeToString(publicKey(pair.getPrivate())))
                .toString();
    }

    /**
     * Writes the network into client.json at the options' configPath, replacing one of the same id,
     * and returns {"networkId", "virtualIp"}. The id follows from the server and the network name,
     * the virtual IP from the device's public key.
     */
    @Implementation
    protected static String joinNetwork(String joinOptionsJson, String joinSecret, String privateKey)
            throws Exception {
        if (joinSecret == null || joinSecret.trim().isEmpty()) {
            throw new Exception("join secret is required");
        }
        if (privateKey == null || privateKey.trim().isEmpty()) {
            throw new Exception("private key is required");
        }
        JSONObject options = new JSONObject(joinOptionsJson);
        String configPath = required(options, "configPath");
        String serverUrl = required(options, "serverUrl");
        String networkName = required(options, "networkName");
        PrivateKey key = KeyFactory.getInstance("XDH", JDK_PROVIDER)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey.trim())));
        String networkId = "net-" + String.format("%064x", new BigInteger(1,
                sha256((serverUrl + "\n" + networkName).getBytes(StandardCharsets.UTF_8)))).substring(0, 16);
        String virtualIp = virtualIp(publicKey(key));

        File file = new File(configPath);
        JSONObject config = file.isFile() ? readConfig(configPath) : new JSONObject();
        JSONArray networks = new JSONArray();
        JSONArray known = config.optJSONArray("networks");
        for (int i = 0; known != null && i < known.length(); i++) {
            if (!networkId.equals(known.getJSONObject(i).optString("id"))) {
                networks.put(known.get(i));
            }
        }
        networks.put(new JSONObject().put("id", networkId).put("name", networkName).put("virtualIp", virtualIp));
        JSONArray pins = options.optJSONArray("controlPlaneSpkiPins");
        config.put("serverUrl", serverUrl)
                .put("controlPlaneSpkiPins", pins == null ? new JSONArray() : pins)
                .put("deviceName", options.optString("deviceName"))
                .put("networks", networks);
        writeConfig(configPath, config);
        return new JSONObject().put("networkId", networkId).put("virtualIp", virtualIp).toString();
    }

    @Implementation
    protected static String networkStatus(String configPath, String privateKey) throws Exception {
        JSONArray networks = readConfig(configPath).optJSONArray("networks");
        return new JSONObject().put("networks", networks == null ? new JSONArray() : networks).toString();
    }

    /** The pins are split as BralaRelConfig splits lists: on commas, semicolons and whitespace. */
    @Implementation
    protected static void saveControlPlaneTrust(String configPath, String serverUrl, String pinsCsv)
            throws Exception {
        JSONObject config = readConfig(configPath);
        JSONArray pins = new JSONArray();
        for (String pin : (pinsCsv == null ? "" : pinsCsv).split("[,;\\s]+")) {
            if (!pin.isEmpty()) {
                pins.put(pin);
            }
        }
        writeConfig(configPath, config.put("serverUrl", serverUrl).put("controlPlaneSpkiPins", pins));
    }

    @Implementation
    protected static Runtime newRuntime() {
        return new Runtime();
    }

    static JSONObject readConfig(String configPath) throws Exception {
        File file = new File(configPath);
        if (!file.isFile()) {
            throw new Exception("client config not found: " + configPath);
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void writeConfig(String configPath, JSONObject config) throws Exception {
        Files.write(new File(configPath).toPath(), config.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private static String required(JSONObject options, String name) throws Exception {
        String value = options.optString(name, "").trim();
        if (value.isEmpty()) {
            throw new Exception("join options lack " + name);
        }
        return value;
    }

    /** X25519 of the private key with the base point (u = 9) is the public key. */
    private static byte[] publicKey(PrivateKey privateKey) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("XDH", JDK_PROVIDER);
        agreement.init(privateKey);
        agreement.doPhase(KeyFactory.getInstance("XDH", JDK_PROVIDER).generatePublic(
                new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
        return agreement.generateSecret();
    }

    /** A host address of BralaRelConfig.DEFAULT_ROUTE, never its network or broadcast address. */
    private static String virtualIp(byte[] publicKey) throws Exception {
        Ipv4Prefix route = Ipv4Prefix.parse(BralaRelConfig.DEFAULT_ROUTE);
        long hosts = (1L << (32 - route.prefixLength())) - 2;
        long base = new BigInteger(1, InetAddress.getByName(route.address()).getAddress()).longValue();
        long offset = new BigInteger(1, sha256(publicKey)).mod(BigInteger.valueOf(hosts)).longValue() + 1;
        long address = base + offset;
        return (address >> 24 & 255) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
