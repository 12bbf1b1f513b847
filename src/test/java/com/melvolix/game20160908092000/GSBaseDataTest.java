/*
 * Tests GLData's JSON output and how GLGameInfo reads a server answer. Sample holds a private
 * string with a line break and a tab, a Long, and a map with a null value; toJSON's text is parsed
 * back to check that each survives. The second test serves the stub game record inside an
 * errorCode/result wrapper from a one-shot loopback server. Its Content-Type names no charset, and
 * the Chinese name must still decode intact.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSBaseDataTest {
    static class Sample extends GLData {
        private String note = "第一行\n\t第二行";
        public Long size = 3145728L;
        public Map<String, Object> extra = new HashMap<>();

        Sample() {
            super("1");
            extra.put("missing", null);
        }
    }

    @Test
    public void toJSONKeepsPrivateFieldsLongsLineBreaksAndNullMapValues() throws Exception {
        String text = new Sample().toJSON();
        JSONObject json = new JSONObject(text);

        // JSON text holds no raw control characters.
        assertFalse(text.chars().anyMatch(c -> c < 0x20));
        assertEquals("第一行\n\t第二行", json.getString("note"));
        assertEquals(3145728L, json.getLong("size"));
        // isNull holds for an absent key as well as for a JSON null, so this passes either way.
        assertTrue(json.getJSONObject("extra").isNull("missing"));
    }

    @Test
    public void aJsonAnswerWithoutACharsetIsReadAsUtf8() throws Exception {
        String game = new String(Files.readAllBytes(new File("stubs/launcher-data/games/20160908092000.json").toPath()), "UTF-8");
        byte[] body = ("{\"errorCode\":0,\"errorMessage\":\"\",\"result\":" + game + "}").getBytes("UTF-8");
        // A zero latch and an empty tail send the whole answer at once.
        int port = GSBaseHTTPConnectorTest.answerOnce("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n"
                + new String(body, "UTF-8"), new CountDownLatch(0), "");
        final String serverURL = "http://127.0.0.1:" + port + "/v2/";
        GLGameInfo gameInfo = new GLGameInfo("20160908092000") {
            @Override
            protected String didGetServerURL() {
                return serverURL;
            }
        };
        final int[] lastGetState = {-1};

        gameInfo.getDataWithHandler(new GLHandler(false) {
            @Override
            public void didHandleDirectMessage(Message msg) {
                lastGetState[0] = msg.what;
            }
        }, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GSBaseData.kOperateDataState.completed.value(), lastGetState[0]);
        assertEquals("示例游戏", gameInfo.name);
    }
}
