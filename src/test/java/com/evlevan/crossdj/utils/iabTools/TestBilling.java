package com.evlevan.crossdj.utils.iabTools;

import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

/**
 * Test side of the billing stand-in: the running test's Play account owns a SKU, so that the
 * app's own inventory query marks it owned. Call it before the first screen starts (the query
 * at the app's start answers then); the store's loader queries again when it opens.
 */
public final class TestBilling {

    private TestBilling() {
    }

    public static void markPaid(String sku) {
        IabHelper.sPaidSkus.computeIfAbsent(RuntimeEnvironment.getApplication(), c -> new HashSet<>()).add(sku);
    }
}
