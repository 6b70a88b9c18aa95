/*
 * Exercises the main activity through the Screen helper: defaults and values read back from the
 * stored config and client.json, field checks and normalisation on save, trusting a server's TLS
 * identity, joining with trust on first use, choosing the network on refresh, the permission and
 * consent steps before a VPN start, and the battery line. TlsServer serves the self-signed
 * certificate from the server.p12 resource and computes the expected pin as ServerIdentityFetcher
 * does, the Base64 SHA-256 of the encoded public key. Where work runs off the main thread, the
 * status text is polled with Screen.await.
 */
package com.bralarel.android;

import static com.bralarel.android.Screen.API_HOST;
import static com.bralarel.android.Screen.API_PORT;
import static com.bralarel.android.Screen.DEVICE;
import static com.bralarel.android.Screen.EDGE_HOST;
import static com.bralarel.android.Screen.EDGE_PORT;
import static com.bralarel.android.Screen.NETWORK;
import static com.bralarel.android.Screen.PIN;
import static com.bralarel.android.Screen.SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.bralarel.android.core.BralaRelConfig;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void opensWithDefaultsThenWithClientJsonTrustAndNetwork() throws Exception {
        // With nothing stored yet, the form shows built-in defaults.
        Screen fresh = new Screen();
        assertEquals("api.overlay.example", fresh.field(API_HOST).getText().toString());
        assertEquals("2053", fresh.field(API_PORT).getText().toString());
        assertEquals("home", fresh.field(NETWORK).getText().toString());
        assertEquals("edge.overlay.example", fresh.field(EDGE_HOST).getText().toString());
        assertEquals("3478", fresh.field(EDGE_PORT).getText().toString());
        assertEquals("Native runtime ready", fresh.status());
        assertEquals("Network: not joined", fresh.networkInfo());
        assertTrue(fresh.battery().startsWith("Battery: optimised"));

        // A blank stored discovery server falls back to the default.
        new ConfigStore(app).save(BralaRelConfig.builder().discoveryServersCsv(" ").build());
        // The server URL is split into the host and port fields; the blank pin is dropped and the
        // rest joined with commas, giving "p1,p2".
        writeClientJson("{'serverUrl':'https://mesh.example:8443','controlPlaneSpkiPins':['p1',' ','p2'],"
                + "'networks':[{'id':'n1','name':'home','virtualIp':'10.253.0.7'}]}");
        Screen reopened = new Screen();
        assertEquals("mesh.example", reopened.field(API_HOST).getText().toString());
        assertEquals("8443", reopened.field(API_PORT).getText().toString());
        assertEquals("p1,p2", reopened.field(PIN).getText().toString());
        assertEquals("edge.overlay.example", reopened.field(EDGE_HOST).getText().toString());
        // The network line comes from client.json's only network entry.
        assertEquals("Network: home, virtual IP 10.253.0.7", reopened.networkInfo());
    }

    @Test
    public void saveShowsTheBadFieldOrStoresTheForm() {
        Screen screen = new Screen();
        String notHost = " must be a host name or IP address, not a URL";
        String notPort = " must be a port between 1 and 65535";
        // Each row holds a field id, the value typed into it and the status that Save must show.
        Object[][] cases = {
            {API_HOST, "https://api.example", "API host/domain" + notHost},
            {API_HOST, "api.example:443", "API host/domain" + notHost},
            {API_HOST, "[api.example]", "API host/domain" + notHost},
            {API_PORT, "", "API HTTPS port is required"},
            {API_PORT, "65536", "API HTTPS port" + notPort},
            {API_PORT, "4x", "API HTTPS port" + notPort},
            {NETWORK, "my net", "network name is invalid"},
            {DEVICE, " ", "device name is invalid"},
            {EDGE_HOST, "edge.example/x", "Edge discovery host/domain" + notHost},
            {EDGE_PORT, "0", "Edge UDP port" + notPort},
        };
        for (Object[] bad : cases) {
            int field = (Integer) bad[0];
            String good = screen.field(field).getText().toString();
            screen.type(field, (String) bad[1]).click("Save");
            assertEquals(bad[2], screen.status());
            // The good value is put back, so each case has exactly one bad field.
            screen.type(field, good);
        }
        // The form is normalised on save: bare IPv6 "fe80::1" gets brackets in the URL, "0443"
        // becomes 443, " Office " is trimmed and lowercased, and the bracketed edge host is joined
        // with its port.
        screen.type(API_HOST, "fe80::1").type(API_PORT, "0443").type(NETWORK, " Office ")
                .type(EDGE_HOST, "[fe80::2]").type(EDGE_PORT, "5000").click("Save");
        assertEquals("Saved", screen.status());
        BralaRelConfig saved = new ConfigStore(app).load();
        assertEquals("https://[fe80::1]:443", saved.serverUrl());
        assertEquals("office", saved.networkName());
        assertEquals("[fe80::2]:5000", saved.discoveryServersCsv());
    }

    @Test
    public void trustServerShowsItsIdentityThenCancelsOrStoresThePin() throws Exception {
        Screen screen = new Screen();
        try (TlsServer server = new TlsServer()) {
            // The local server listens on a free loopback port, so the fetcher connects to it.
            screen.type(API_HOST, "127.0.0.1").type(API_PORT, server.port()).click("Trust server");
            AlertDialog dialog = awaitDialog();
            String message = shadowOf(dialog).getMessage().toString();
            // The dialog's pin must equal the one TlsServer computed from its own certificate.
            assertTrue(message, message.contains("SPKI pin: " + server.pin));
            assertTrue(message, message.contains("CN=127.0.0.1"));
            // The negative button cancels, and no pin is stored.
            click(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Server identity not trusted: cancelled", screen.status());

            screen.click("Trust server");
            click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
            // The status is polled rather than read at once after the confirm.
            Screen.await(() -> screen.status().equals("Server identity trusted and saved"));
            assertEquals(server.pin, screen.field(PIN).getText().toString());
            assertEquals(server.pin, new ConfigStore(app).load().controlPlaneSpkiPinsCsv());
        }
        // No server there: the failure shows in the status line.
        try (ServerSocket closed = new ServerSocket(0)) {
            screen.type(API_PORT, Integer.toString(closed.getLocalPort()));
        }
        screen.click("Trust server");
        // The fetch runs off the main thread, so the test waits for the status to leave its
        // progress text.
        Screen.await(() -> !screen.status().equals("Fetching the server identity…"));
        assertTrue(screen.status(), screen.status().contains("refused"));
    }

    @Test
    public void joinWithoutPinTrustsFirstKeepsOneDeviceKeyAndTrustRewritesClientJsonAndStopsVpn() throws Exception {
        Screen screen = new Screen();
        try (TlsServer server = new TlsServer()) {
            // No pin is set, so the join first shows the server identity for confirmation.
            screen.type(API_HOST, "127.0.0.1").type(API_PORT, server.port()).type(SECRET, "s3cret")
                    .click("Join network");
            click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
            Screen.await(() -> screen.status().startsWith("Joined, virtual IP 10.253."));
            String virtualIp = screen.status().substring("Joined, virtual IP ".length());
            // A successful join clears the secret field.
            assertEquals("", screen.field(SECRET).getText().toString());
            assertEquals("Network: home, virtual IP " + virtualIp, screen.networkInfo());
            JSONObject client = clientJson();
            JSONObject network = client.getJSONArray("networks").getJSONObject(0);
            // The network id kept in the config is the id of client.json's entry.
            assertEquals(new ConfigStore(app).load().networkId(), network.getString("id"));
            assertEquals(virtualIp, network.getString("virtualIp"));
            assertEquals(server.pin, client.getJSONArray("controlPlaneSpkiPins").getString(0));

            // A second join with the same secret must reuse the device key, keep the virtual IP
            // and not add a second network entry.
            String key = new SecureKeyStore(app).loadPrivateKey();
            screen.type(SECRET, "s3cret").click("Join network");
            Screen.await(() -> screen.status().startsWith("Joined"));
            assertEquals(key, new SecureKeyStore(app).loadPrivateKey());
            assertEquals("Joined, virtual IP " + virtualIp, screen.status());
            assertEquals(1, clientJson().getJSONArray("networks").length());

            // With client.json there and a VPN requested, the trust rewrites its pins and stops the VPN.
            writeClientJson(clientJson().put("controlPlaneSpkiPins", new JSONArray().put("stale")).toString());
            // requestStart sets the start-requested flag, which the trust must clear when it stops
            // the VPN.
            BralaRelVpnService.requestStart(app);
            screen.click("Trust server");
            click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
            Screen.await(() -> screen.status().startsWith("Server identity trusted and saved; the VPN was stopped"));
            // The stale pin is replaced, not kept alongside the new one.
            assertEquals(new JSONArray().put(server.pin).toString(),
                    clientJson().getJSONArray("controlPlaneSpkiPins").toString());
            assertFalse(BralaRelVpnService.isStartRequested());
        }
    }

    @Test
    public void joinNeedsASecretAndRefreshPicksTheNetworkByIdThenNameThenTheOnlyOne() throws Exception {
        Screen screen = new Screen();
        // The secret field is empty, so the join stops at the secret check.
        screen.type(PIN, "pin-a").click("Join network");
        assertEquals("A join secret is required", screen.status());
        // Without client.json a refresh finds no network.
        screen.click("Refresh status");
        assertEquals("Network: not joined", screen.networkInfo());

        String virtualIp = screen.join();
        assertEquals("Network: home, virtual IP " + virtualIp, refresh(screen));
        String id = new ConfigStore(app).load().networkId();
        // Traced rows: the stored id matches the first entry although the second is named home, so
        // "other" wins; with no id match, "Home" and "HOME" both match home case-insensitively and
        // the later entry is shown; a single entry is used even when nothing matches; with two
        // entries and no match, none is chosen.
        String[][] cases = {
            {"[{'id':'" + id + "','name':'other','virtualIp':'10.253.0.1'},"
                    + "{'id':'b','name':'home','virtualIp':'10.253.0.2'}]", "Network: other, virtual IP 10.253.0.1"},
            {"[{'id':'a','name':'Home','virtualIp':'10.253.0.3'},"
                    + "{'id':'b','name':'HOME','virtualIp':'10.253.0.4'}]", "Network: HOME, virtual IP 10.253.0.4"},
            {"[{'id':'c','name':'else','virtualIp':'10.253.0.5'}]", "Network: else, virtual IP 10.253.0.5"},
            {"[{'id':'c','name':'else','virtualIp':'10.253.0.5'},{'id':'d','name':'x'}]", "Network: not joined"},
        };
        for (String[] networks : cases) {
            writeClientJson("{'networks':" + networks[0] + "}");
            assertEquals(networks[1], refresh(screen));
            // The separate network line follows the same choice as the status.
            assertEquals(networks[1], screen.networkInfo());
        }
    }

    @Test
    public void startVpnAsksForNotificationsAndConsentThenRequestsTheService() {
        Screen screen = new Screen();
        screen.click("Start VPN");
        // The notification permission is not granted yet, so it is asked for first.
        assertEquals("Notification permission required", screen.status());
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        // Even when the notification permission is denied, the flow goes on to VPN consent.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Screen.idle();
        assertEquals("VPN permission required", screen.status());
        shadowOf(screen.activity).receiveResult(
                shadowOf(screen.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Screen.idle();
        assertEquals("VPN permission denied", screen.status());
        assertNull(shadowOf(screen.activity).getNextStartedService());

        // A null prepare result stands for consent already given.
        ShadowVpnService.setPrepareResult(null);
        screen.click("Start VPN");
        assertEquals("VPN start requested", screen.status());
        assertEquals(BralaRelVpnService.class.getName(),
                shadowOf(screen.activity).getNextStartedService().getComponent().getClassName());
        // requestStart sets the flag once the service start has been handed over.
        assertTrue(BralaRelVpnService.isStartRequested());
        screen.click("Stop VPN");
        assertEquals("VPN stop requested", screen.status());
        assertFalse(BralaRelVpnService.isStartRequested());
    }

    @Test
    public void batterySettingsOpenAndTheLineFollowsOnResume() {
        Screen screen = new Screen();
        screen.click("Battery settings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(screen.activity).getNextStartedActivity().getAction());
        // The shadow power manager now reports the app as exempt from battery optimisation.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The line is read again on resume, so pause and resume refresh it.
        screen.controller.pause().resume();
        assertEquals("Battery: unrestricted", screen.battery());
    }

    /**
     * Waits until the status leaves its progress text and returns the result line.
     */
    private String refresh(Screen screen) {
        screen.click("Refresh status");
        Screen.await(() -> !screen.status().equals("Refreshing status…"));
        return screen.status();
    }

    /**
     * Polls until the newest dialog is showing, since it may open only after background work.
     */
    private static AlertDialog awaitDialog() {
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // The main looper is idled after the click so the dialog's handlers and posts run.
        dialog.getButton(button).performClick();
        Screen.idle();
    }

    private File clientFile() {
        return new File(app.getFilesDir(), "client.json");
    }

    private JSONObject clientJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(clientFile().toPath()), StandardCharsets.UTF_8));
    }

    private void writeClientJson(String json) throws Exception {
        Files.write(clientFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A TLS server on 127.0.0.1 with the self-signed certificate of server.p12. */
    private static final class TlsServer implements AutoCloseable {
        /**
         * The expected pin: the Base64 SHA-256 of the certificate's encoded public key, as the
         * fetcher computes it.
         */
        final String pin;
        private final SSLServerSocket socket;

        TlsServer() throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(MainActivityTest.class.getResourceAsStream("/server.p12"), "changeit".toCharArray());
            pin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(keys.getCertificate("server").getPublicKey().getEncoded()));
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            // Port 0 picks a free port; the socket has a backlog of 5 and is bound to loopback
            // only.
            socket = (SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
            // Each client gets a handshake and is then closed; errors are ignored so one bad
            // client does not end the loop, which stops once close() closes the server socket.
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (SSLSocket client = (SSLSocket) socket.accept()) {
                        client.startHandshake();
                    } catch (Exception ignored) {
                    }
                }
            });
            // A daemon thread does not keep the test JVM alive.
            accept.setDaemon(true);
            accept.start();
        }

        String port() {
            return Integer.toString(socket.getLocalPort());
        }

        @Override
        public void close() throws Exception {
            // Closing the server socket makes a pending accept throw, and the loop then ends.
            socket.close();
        }
    }
}
