/*
 * Checks two utilities against the Robolectric application. EthernetManager is obtained through a
 * listener, configured, read back and disposed. A ParserDownloader subclass reads flat JSON
 * objects into a Bundle and reports each result or error code to its listener. The parser is fed a
 * file, a missing file, a raw resource and a local HTTP server that requires an Authorization
 * header. Results are checked by their position in the list the listener appends to.
 */
package fr.norvodor.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.JsonReader;

import com.sun.net.httpserver.HttpServer;

import fr.norvodor.Bench;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.io.InstanceListener;
import fr.norvodor.sdk.utils.net.ethernet.EthernetManager;
import fr.norvodor.sdk.utils.parsers.JsonUtils;
import fr.norvodor.sdk.utils.parsers.ParserDownloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {

    @Rule
    public final TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void readsAndSetsEthernetConfiguration() throws Exception {
        EthernetManager[] eth = new EthernetManager[1];
        // The true return is checked first; the instance itself arrives in onCreated, which the
        // test awaits.
        assertTrue(EthernetManager.getEthernetManager(Bench.app(), new InstanceListener<EthernetManager>() {
            @Override
            public void onCreated(EthernetManager instance) {
                eth[0] = instance;
            }

            @Override
            public void onDisposed(EthernetManager instance) {
            }
        }));
        Bench.await(() -> eth[0] != null);
        assertFalse(eth[0].isConfigured());
        // Manual mode with an address, mask, enabled state and proxy is enough to make
        // isConfigured true.
        eth[0].setConnectMode(EthernetManager.ETHERNET_CONN_MODE_MANUAL);
        eth[0].setIpAddress("10.0.0.2");
        eth[0].setNetMask("255.255.255.0");
        eth[0].setEnabled(true);
        eth[0].updateProxyInfo("127.0.0.1", "3128", "localhost");
        assertTrue(eth[0].isConfigured());
        assertEquals("10.0.0.2", eth[0].getIpAddress());
        assertEquals("255.255.255.0", eth[0].getNetMask());
        assertEquals(EthernetManager.ETHERNET_STATE_ENABLED, eth[0].getState());
        assertEquals("3128", eth[0].getProxyPort());
        // The device list is expected to hold only the current interface's name.
        assertArrayEquals(new String[] {eth[0].getIfName()}, eth[0].getDeviceNameList());
        // Resetting to the defaults switches the connect mode back to DHCP.
        eth[0].setDefaultConf();
        assertEquals(EthernetManager.ETHERNET_CONN_MODE_DHCP, eth[0].getConnectMode());
        eth[0].dispose(Bench.app());
        // After dispose, no service connection of the application is left bound.
        assertTrue(shadowOf(Bench.app()).getBoundServiceConnections().isEmpty());
    }

    /** Config of name/value pairs, filled with JsonUtils */
    private static class Config extends ParserDownloader.ConfigBase {
        /**
         * Holds each accepted value under its JSON name.
         */
        final Bundle mData = new Bundle();
    }

    private static class ConfigParser extends ParserDownloader {
        /**
         * Parsed configs and error codes, in the order the listener got them. Tests index into
         * this list, so every parse must add exactly one entry.
         */
        final List<Object> mResults = new CopyOnWriteArrayList<>();

        ConfigParser() {
            setListener(new ParserListener() {
                @Override
                public void onParsed(ConfigBase config) {
                    mResults.add(config);
                }

                @Override
                public void onError(CpcResult.RESULT error) {
                    mResults.add(error);
                }
            });
        }

        @Override
        protected ConfigBase readObj(JsonReader reader) throws IOException {
            Config config = new Config();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // On IGNORE the value is still unread, so it is skipped to leave the JsonReader at
                // the next name; accepted names are recorded as seen.
                if (JsonUtils.fillBundle(config.mData, name, reader) == CpcResult.RESULT.IGNORE) {
                    reader.skipValue();
                } else {
                    config.addConfigSeen(name);
                }
            }
            reader.endObject();
            return config;
        }

        Bundle last() {
            // Assumes the last result is a Config; after an error entry the cast throws
            // ClassCastException.
            return ((Config) mResults.get(mResults.size() - 1)).mData;
        }
    }

    @Test
    public void parsesConfigFromRawResourceFileAndUrl() throws Exception {
        // The array under list is an unsupported type, so it ends up neither in the Bundle nor
        // among the names seen.
        byte[] json = "{\"name\":\"dock\",\"port\":8080,\"on\":true,\"list\":[1]}".getBytes(StandardCharsets.UTF_8);
        File file = mTmp.newFile("config.json");
        Files.write(file.toPath(), json);
        ConfigParser parser = new ConfigParser();
        // Parsing a file delivers its result before parse returns, since the test reads it
        // straight away.
        parser.parse(Bench.app(), file, true);
        Bundle data = parser.last();
        assertEquals("dock", data.getString("name"));
        assertEquals(8080, data.getInt("port"));
        assertTrue(data.getBoolean("on"));
        assertFalse(data.containsKey("list") || parser.getConfig().isConfigSeen("list"));

        parser.parse(Bench.app(), new File(mTmp.getRoot(), "missing.json"), true);
        assertEquals(CpcResult.RESULT.FILE_NOT_FOUND, parser.mResults.get(1));
        // A raw resource is read and parsed too: this one is HTML
        parser.parse(Bench.app(), android.R.raw.loaderror, true);
        assertEquals(CpcResult.RESULT.PARSE_ERROR, parser.mResults.get(2));

        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config.json", exchange -> {
            // Only a request with this exact Authorization header gets 200 and the JSON; any other
            // request gets 401 and, with length -1, no body.
            boolean auth = "Basic dXNlcjpwd2Q=".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(auth ? 200 : 401, auth ? json.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(auth ? json : new byte[0]);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";
            // The URL parse is delivered later, hence waiting for the fourth entry.
            parser.parse(Bench.app(), url, "user", "pwd", true);
            Bench.await(() -> parser.mResults.size() == 4);
            assertEquals("dock", parser.last().getString("name"));
            parser.parse(Bench.app(), url, true);
            Bench.await(() -> parser.mResults.size() == 5);
            // Without credentials, the 401 reply is reported as ERROR.
            assertEquals(CpcResult.RESULT.ERROR, parser.mResults.get(4));
        } finally {
            server.stop(0);
        }
        // A number that is not an int is left out, as any value of an unsupported type
        Files.write(file.toPath(), "{\"ratio\":1.5,\"port\":80}".getBytes(StandardCharsets.UTF_8));
        parser.parse(Bench.app(), file, true);
        // The port after the skipped ratio is still read, so leaving one value out keeps the
        // reader in step.
        assertEquals(80, parser.last().getInt("port"));
        assertFalse(parser.last().containsKey("ratio"));
    }
}
