/*
 * Checks that SamplesManager never changes the Factory bank. The first edit to Factory returns a
 * new bank, "Factory copy", and a second edit to Factory makes "Factory copy 2". Renaming a bank
 * onto an existing name is refused.
 */
package com.evlevan.crossdj.audio;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SamplesManagerTest {

    @Test
    public void theFactoryBankStaysAsShippedAndEachEditGoesToANewCopy() {
        SamplesManager samples = new SamplesManager(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(new Pair<>("Factory", true)), samples.getBankList());
        assertEquals("Factory copy", samples.changePadColors("Factory", 0, new int[]{1, 2, 3}));
        assertEquals("Factory copy 2", samples.deleteSample(0, 1, "Factory"));
        assertFalse(samples.renameBank("Factory copy 2", "Factory copy"));

        // Read back, Factory has no colour table and still holds Snare.wav. Pad 0 of the first
        // copy holds colour 3 from {1, 2, 3}, and the second copy has lost sample 1. Only Factory
        // is flagged true in the bank list.
        assertNull(samples.retrieveBankColors("Factory"));
        assertEquals(new Pair<>("Snare.wav", false), samples.getSampleList("Factory").get(1));
        assertEquals(3, samples.retrieveBankColors("Factory copy")[0][2]);
        assertNull(samples.getSampleList("Factory copy 2").get(1));
        assertEquals(Arrays.asList(new Pair<>("Factory", true), new Pair<>("Factory copy", false), new Pair<>("Factory copy 2", false)),
                samples.getBankList());
    }
}
