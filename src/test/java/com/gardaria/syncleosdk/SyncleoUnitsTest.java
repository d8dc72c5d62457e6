package com.gardaria.syncleosdk;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gardaria.syncleosdk.clients.SyncleoIdentityPoolClient;
import com.gardaria.syncleosdk.clients.SyncleoNetworkClient;
import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;
import com.gardaria.syncleosdk.utils.SyncleoError;
import com.gardaria.syncleosdk.utils.TouchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.gardaria.gourmia.AppScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The SDK's parts that need no account service: the HTTP client, the stored identity, the touch view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncleoUnitsTest {

    @Test
    public void aResponseCutOffMidBodyIsReportedAsAnError() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                while (true) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        }
                        OutputStream out = s.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"Records\":".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            answer.setDaemon(true);
            answer.start();
            String baseUrl = SyncleoSDK.baseUrl;
            SyncleoSDK.baseUrl = "http://127.0.0.1:" + server.getLocalPort();
            try {
                Object[] outcome = new Object[1];
                new SyncleoNetworkClient(new OkHttpClient()).performRequest(
                        new Request.Builder().url("https://cognito-sync.us-east-1.amazonaws.com/").build(),
                        new SyncleoNetworkClient.RequestCallback() {
                            @Override
                            public void onResponse(Response response, byte[] bodyData) {
                                outcome[0] = "response";
                            }

                            @Override
                            public void onError(SyncleoError error) {
                                outcome[0] = error;
                            }
                        });
                await("answer", () -> outcome[0] != null, 5000);
                assertEquals(SyncleoError.class, outcome[0].getClass());
            } finally {
                SyncleoSDK.baseUrl = baseUrl;
            }
        }
    }

    @Test
    public void noIdentityIsKnownBeforeAnyIsStored() {
        SyncleoSDK.appContext = RuntimeEnvironment.getApplication();
        SyncleoIdentityPoolClient identity = new SyncleoIdentityPoolClient(new OkHttpClient(), new SyncleoDataPersistor(),
                "us-east-1:00000000-0000-0000-0000-000000000000", null);
        assertNull(identity.getIdentity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTouchFadesInFromTransparent() {
        TouchView view = new TouchView(RuntimeEnvironment.getApplication());
        view.startAnimation(20, 20);
        final List<Integer> alphas = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                alphas.add(paint.getAlpha());
            }
        });
        assertEquals(Arrays.asList(0, 0), alphas);
    }
}
