/*
 * Checks that FsService answers BUSY straight away, on the calling thread, once its workers and
 * queue are full. The Reply tells the two apart by thread. Replies on the test thread are
 * rejections made inside handle and are recorded. Replies on worker threads block on the latch,
 * which keeps each worker busy while all forty stat requests are submitted.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.shadow.gson.Gson;
import dev.caldevik.shadow.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FsServiceTest {

    @Test
    void aFullPoolAnswersBusyAtOnce(@TempDir Path dir) throws Exception {
        // Ticks.NONE and MainThread.none() give no server load to slow the work.
        FsService fs = new FsService(Logger.getAnonymousLogger(), new Gson(), dir, ServerLoad.Ticks.NONE,
                ServerLoad.MainThread.none(), true, () -> "http://127.0.0.1:1", () -> "token");
        Thread caller = Thread.currentThread();
        CountDownLatch release = new CountDownLatch(1);
        List<String> atOnce = new CopyOnWriteArrayList<>();
        FsService.Reply reply = new FsService.Reply() {
            @Override
            public void respond(FsResponsePayload response) {
                // Only a reply sent during handle itself runs on the test thread.
                if (Thread.currentThread() == caller) {
                    atOnce.add(new Gson().toJson(response));
                    return;
                }
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void progress(FsProgressPayload update) {
            }
        };
        try {
            // Two quick workers, held in their replies, and a queue of 32 leave six of forty to be refused.
            for (int i = 0; i < 40; i++) {
                // Each request is a stat of the root, with its own request id.
                fs.handle("r" + i, JsonParser.parseString("{\"op\":\"stat\",\"args\":{\"path\":\"/\"}}").getAsJsonObject(), reply);
            }
            assertEquals(6, atOnce.size());
            // The first rejection carries the code BUSY.
            assertEquals("BUSY", JsonParser.parseString(atOnce.get(0)).getAsJsonObject().get("code").getAsString());
        } finally {
            // Releasing the latch first lets the held workers return from respond before the
            // service is shut down.
            release.countDown();
            fs.shutdown();
        }
    }
}
