/*
 * Checks how the application sets the pro flag at startup from in-app billing. Each step registers
 * a billing service with Robolectric's package manager and application shadows, reruns
 * MyApplication.onCreate, lets queued work finish through Host.idle, and then reads the flag from
 * default shared preferences. The three steps differ only in what a bind gets: no service at all,
 * a bare Binder, and an IInAppBillingService stub that reports the pro SKU as owned.
 */
package it.evrovex.apklauncher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /**
     * The cast holds only while the manifest names MyApplication as the application class;
     * otherwise every test here fails with ClassCastException when the instance is built.
     */
    MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    boolean proVersion() {
        // The read defaults to true, so a false result means a false value was stored, not that
        // the key is missing.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("proVersion", true);
    }

    /** A Play Store whose billing service answers through the binder; the app starts again. */
    void restartWithBilling(IBinder billing) {
        // The resolve entry is keyed on this exact action and package, so only a bind intent with
        // the same pair finds it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "BillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        // Ties the component named in the resolve info to the given binder, so a successful bind
        // hands the app exactly this object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), billing);
        // onCreate runs again on the same application object, so startup logic runs a second and a
        // third time within one test.
        app.onCreate();
        Host.idle();
    }

    @Test
    public void billingCheckGrantsProOnlyForAPurchase() {
        // Nothing is registered yet, so no billing service can be bound.
        assertFalse("no Play Store", proVersion());

        // A bare Binder overrides no transactions, so it returns no purchases.
        restartWithBilling(new Binder());
        assertFalse("the stand-in answers unpaid", proVersion());

        // the test's own billing service, which has the pro version bought
        restartWithBilling(new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // 0 is the Play billing API's OK response code.
                return 0;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                // The three lists are parallel, and index 0 of each describes the single owned pro
                // SKU. Each is copied into an ArrayList because putStringArrayList takes an
                // ArrayList, not the immutable singleton list.
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList(Const.SKU_PRO_VERSION)));
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList("{}")));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("")));
                return owned;
            }
        });
        assertTrue(proVersion());
    }
}
