/*
 * Tests two things against the live singletons. Recharge keeps receipts as a JSON array under the
 * "receipt" save key and removes them by signature. BatchProcess runs queued callbacks one at a
 * time. Before each test, the SDK gets the application context and BatchProcess has its instance
 * state rebuilt, so steps queued by one test do not carry over to the next.
 */
package backprocess;

import static org.junit.Assert.assertEquals;

import generalClass.GameSDK;

import icf.Json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Harness;

/** The rules billing rests on: receipts kept by signature (Recharge) and the step queue (BatchProcess). */
@RunWith(RobolectricTestRunner.class)
public class ReceiptQueueTest {
    private final List<String> steps = new ArrayList<>();
    private final BatchProcess batch = BatchProcess.getInstance();

    @Before
    public void emptyQueue() throws Exception {
        Harness.SERVER.baseUrl(); // the SDK reads its server URL once: the stand-in comes first
        GameSDK.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Every instance field is replaced with a new object built from the field's declared type.
        // This needs each type to be a concrete class with an accessible no-argument constructor;
        // otherwise setup throws.
        for (Field f : BatchProcess.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(batch, f.getType().getDeclaredConstructor().newInstance());
            }
        }
    }

    @Test
    public void receiptsStaySavedUntilClearedBySignature() {
        Recharge recharge = Recharge.getInstance();
        recharge.saveTransaction(receipt("sig-A", "hts_gem_60"));
        recharge.saveTransaction(receipt("sig-B", "hts_gem_300"));
        assertEquals(Arrays.asList("sig-A", "sig-B"), savedSignatures());
        assertEquals("hts_gem_300", Json.decodeArrayObject(GameSDK.getInstance().getSaveData("receipt")).get(1).get("productId"));

        // A step is started first, so the test can check which clearTransaction calls finish it.
        addStep("resend");
        batch.execute();
        // With false, the receipt is removed but the running step is not finished, so steps still
        // holds only "resend run".
        recharge.clearTransaction("sig-B", false);
        assertEquals(Arrays.asList("sig-A"), savedSignatures());

        // An unknown signature removes nothing, and even with true it does not finish the step.
        recharge.clearTransaction("sig-unknown", true);
        assertEquals(Arrays.asList("sig-A"), savedSignatures());
        assertEquals(Arrays.asList("resend run"), steps);

        // Removing a known receipt with true finishes the running step, which adds "resend done".
        recharge.clearTransaction("sig-A", true);
        assertEquals(Arrays.asList(), savedSignatures());
        assertEquals(Arrays.asList("resend run", "resend done"), steps);
    }

    @Test
    public void batchRunsItsStepsInOrderEachAfterThePreviousFinishes() {
        addStep("one");
        addStep("two");
        addStep("three");

        // execute starts only the head of the queue; the next step waits for a finish.
        batch.execute();
        assertEquals(Arrays.asList("one run"), steps);
        // Three finishes chain through all three steps, because each callback's finish calls
        // execute. The fourth finish and the later execute run against an empty queue and must add
        // nothing.
        batch.finish();
        batch.finish();
        batch.finish();
        batch.finish();
        batch.execute();

        assertEquals(Arrays.asList("one run", "one done", "two run", "two done", "three run", "three done"), steps);
    }

    /** A step as the program's steps are: its finish starts the next one. */
    private void addStep(final String name) {
        batch.addProcess(new BatchProcess.CallBack() {
            @Override
            public void execute() {
                steps.add(name + " run");
            }

            @Override
            public void finish() {
                steps.add(name + " done");
                // Calling execute here is what moves the queue forward.
                batch.execute();
            }
        });
    }

    private static List<Object> savedSignatures() {
        return Json.decodeArrayObject(GameSDK.getInstance().getSaveData("receipt")).stream()
                .map(r -> r.get("signature")).collect(Collectors.toList());
    }

    private static HashMap<String, String> receipt(String signature, String productId) {
        HashMap<String, String> r = new HashMap<>();
        r.put("interface", "9");
        r.put("signature", signature);
        r.put("productId", productId);
        return r;
    }
}
