/*
 * Starts a JDK HttpServer on a free local port before each test, with four fixed replies, and
 * stops it after. Requests go through the application's shared HttpUtils to an Answer listener.
 * Its await polls while idling the main looper, then requires that an answer came and that it came
 * on the main thread. The tests cover mapping the data member into bean classes, the raw JSON
 * body, form posts echoed back, four failure cases, and two helpers.
 */
package com.gy.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnomex.bevatingting.beans.media.Tracks;
import com.gy.appbase.application.BaseApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HttpUtils against a small local server: the reply envelope, form posts, errors, and the main
 * thread for every listener.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private HttpServer mServer;
    private String mBase;

    /** Records the one answer of a request. */
    static class Answer<T> implements OnRequestListener<T> {
        /**
         * Holds the single result: response stays null on error and error stays null on success.
         */
        T response;
        String error;
        boolean done;
        boolean onMain;

        @Override
        public void onResponse(String url, T response) {
            this.response = response;
            finish();
        }

        @Override
        public void onError(String error) {
            this.error = error;
            finish();
        }

        private void finish() {
            // Taken at call time, since await can only check the thread afterwards.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        Answer<T> await() throws InterruptedException {
            // 500 rounds of 10 ms give about five seconds; each round idles the main looper so
            // callbacks posted there run.
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", done);
            assertTrue("answer off the main thread", onMain);
            return this;
        }
    }

    private void reply(String path, final int code, final String body) {
        // GET bodies go out unchanged; for POST the handler puts the decoded trackIds value in
        // place of $ids, so the reply echoes what the client sent.
        mServer.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String text = body;
                if ("POST".equals(ex.getRequestMethod())) {
                    String form = read(ex.getRequestBody());
                    // For example a form "trackIds=12%2C34" loses its key and decodes to "12,34".
                    text = body.replace("$ids", URLDecoder.decode(form.replace("trackIds=", ""), "UTF-8"));
                }
                byte[] bytes = text.getBytes("UTF-8");
                // The header needs the byte length, which for non-ASCII UTF-8 text is larger than
                // the character count.
                ex.sendResponseHeaders(code, bytes.length);
                OutputStream os = ex.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until read returns -1 at the end of the body.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The id and numbers arrive as JSON numbers and there is an extra unknown member, so
        // mapping must turn numbers into the string fields and ignore unknown members.
        reply("/tracks", 200, "{\"result\":\"success\",\"data\":{\"tracks\":[{\"id\":12,\"duration\":95.5,\"size\":2048,"
                + "\"name\":\"小星星\",\"unknown\":true}]}}");
        reply("/post", 200, "{\"result\":\"success\",\"data\":{\"tracks\":[{\"id\":\"$ids\"}]}}");
        // HTTP 200 with a fail result, so the error must come from the envelope and not from the
        // status code.
        reply("/refused", 200, "{\"result\":\"fail\",\"msg\":\"sign\"}");
        // HTTP 500 with a body that is not JSON at all.
        reply("/broken", 500, "oops");
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void getObjectMapsTheDataMemberWithNumbersIntoStringFields() throws Exception {
        Answer<Tracks> answer = new Answer<>();
        BaseApplication.getHttpUtils().getObject(mBase + "/tracks?chan=x", Tracks.class, answer);
        Tracks tracks = answer.await().response;
        assertEquals(1, tracks.tracks.size());
        assertEquals("12", tracks.tracks.get(0).id);
        assertEquals("95.5", tracks.tracks.get(0).duration);
        assertEquals("2048", tracks.tracks.get(0).size);
        assertEquals("小星星", tracks.tracks.get(0).name);
    }

    @Test
    public void getJsonGivesTheWholeBody() throws Exception {
        Answer<Object> answer = new Answer<>();
        BaseApplication.getHttpUtils().getJson(mBase + "/tracks", answer);
        JSONObject body = (JSONObject) answer.await().response;
        assertEquals("success", body.getString("result"));
        assertEquals(12, body.getJSONObject("data").getJSONArray("tracks").getJSONObject(0).getInt("id"));
    }

    @Test
    public void postObjectSendsTheFormAndMapsTheReply() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("trackIds", "12,34");
        Answer<Object> answer = new Answer<>();
        BaseApplication.getHttpUtils().postObject(mBase + "/post", params, Tracks.class, answer);
        assertEquals("12,34", ((Tracks) answer.await().response).tracks.get(0).id);
    }

    @Test
    public void refusedEnvelopeAndHttpErrorAndDeadHostEndInOnError() throws Exception {
        // A fail envelope, an HTTP 500, a closed port and an empty URL must each end in onError
        // with no response, still on the main thread.
        for (String url : new String[]{mBase + "/refused", mBase + "/broken", "http://127.0.0.1:1/x", ""}) {
            Answer<Object> answer = new Answer<>();
            BaseApplication.getHttpUtils().getObject(url, Tracks.class, answer);
            answer.await();
            assertNull(url, answer.response);
            assertTrue(url, answer.error != null);
        }
    }

    @Test
    public void removeGetParamsAndJsonRoundTrip() {
        assertEquals("http://a.example/x.mp3", HttpUtils.removeGetParams("http://a.example/x.mp3?id=3&t=1"));
        // null yields an empty string rather than null.
        assertEquals("", HttpUtils.removeGetParams(null));
        HttpUtils http = BaseApplication.getHttpUtils();
        Tracks tracks = (Tracks) http.jsonStr2Object(Tracks.class, "{\"tracks\":[{\"id\":7,\"name\":\"a\"}]}");
        // Serializing and parsing back keeps both fields; the id given as the number 7 comes back
        // as the string "7".
        Tracks back = (Tracks) http.jsonStr2Object(Tracks.class, http.object2JsonStr(tracks));
        assertEquals("7", back.tracks.get(0).id);
        assertEquals("a", back.tracks.get(0).name);
    }
}
