package com.evlevan.crossdj.audio;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SamplesManagerTest {

    @Test
    public void theFactoryBankStaysAsShippedAndEachEditGoesToANewCopy() {
        SamplesManager samples = new SamplesManager(RuntimeEnvironment.getApplication());
        final List<String> told = new ArrayList<>();
        samples.registerListener(new SamplesManager.SamplesManagerListener() {
            public void onSampleBankChanged(String bank, int action) {
                told.add(bank + " " + action);
            }

            public void onSampleBankRenamed(String oldName, String newName) {
                told.add(oldName + " > " + newName);
            }

            public void onSampleBankPadChanged(String bank, int pad, String name, boolean loop) {
                told.add(bank + " " + pad + " " + name);
            }

            public void onSampleBankPadRemoved(String bank, int pad) {
                told.add(bank + " " + pad + " removed");
            }
        });
        assertEquals(Arrays.asList(new Pair<>("Factory", true)), samples.getBankList());
        assertEquals(new Pair<>("Kick.wav", false), samples.getSampleList("Factory").get(0));

        assertEquals("Factory copy", samples.changePadColors("Factory", 0, new int[]{1, 2, 3}));
        assertEquals("Factory copy 2", samples.deleteSample(0, 1, "Factory"));
        assertEquals(new Pair<>("Factory copy", true), samples.renamePad("Factory copy", "Bass", 0));
        assertFalse(samples.renameBank("Factory copy", "Factory"));
        assertTrue(samples.renameBank("Factory copy 2", "Kit"));

        assertNull(samples.retrieveBankColors("Factory"));
        assertEquals(new Pair<>("Snare.wav", false), samples.getSampleList("Factory").get(1));
        assertEquals(new Pair<>("Bass.wav", false), samples.getSampleList("Factory copy").get(0));
        assertEquals(3, samples.retrieveBankColors("Factory copy")[0][2]);
        assertNull(samples.getSampleList("Kit").get(1));
        assertEquals(Arrays.asList("Factory copy 0", "Factory copy 2 0", "Factory copy 2 1 removed",
                "Factory copy 0 Bass.wav", "Factory copy 2 > Kit"), told);
        assertEquals(Arrays.asList(new Pair<>("Factory", true), new Pair<>("Factory copy", false), new Pair<>("Kit", false)),
                samples.getBankList());
    }
}
