/*
 * Robolectric tests of the billing history kinds of TaskDispatcher. Kind 1 takes a Ref that holds
 * the wrapper, the library version and a Context. The tests check that it logs each purchase token
 * once and nothing for a client without purchases. They also check that a value that is no wrapper
 * gets PurchaseLogging blocked, so later runs log nothing. Kinds 2 and 3 query a V4-style or
 * V5-style client and run the given Runnable after the answer, or skip it when the instance is
 * blocked.
 */
package app.dispatch

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import iap.BillingLibraryVersion
import iap.ParamsQueryBillingClient
import iap.ProductType
import iap.PurchaseLogging
import iap.StringQueryBillingClient
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import shield.CrashGuard

/** A billing client that has one purchase on record, as a paid user would. */
class OnePurchaseClient(private val token: String) : BillingClient() {
    override fun queryPurchaseHistoryAsync(productType: String, listener: PurchaseHistoryResponseListener) =
        listener.onPurchaseHistoryResponse(BillingResult(BillingResult.OK), listOf(PurchaseHistoryRecord("""{"purchaseToken":"$token"}""")))
}

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * CrashGuard lives for the whole process, so its set is cleared by reflection before each
     * test; otherwise a block left by one test would silence the next.
     */
    @Before
    fun unblockAll() {
        (CrashGuard::class.java.getDeclaredField("blocked").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
    }

    /**
     * The version is always V4 here, so a V5-style client's purchases are logged as V4 too.
     */
    private fun queryHistory(client: Any?) =
        TaskDispatcher(Ref.ObjectRef<Any?>().apply { element = client }, BillingLibraryVersion.V4, RuntimeEnvironment.getApplication(), 1).run()

    private fun purchaseLogs() = ShadowLog.getLogsForTag("PurchaseLogging").map { it.msg }

    @Test
    fun kind1LogsEachSubscriptionOnceAndNothingForAnUnpaidUser() {
        // A plain BillingClient answers with no records, so neither run logs anything.
        queryHistory(StringQueryBillingClient(BillingClient()))
        queryHistory(ParamsQueryBillingClient(BillingClient()))
        assertEquals(emptyList<String>(), purchaseLogs())
        queryHistory(StringQueryBillingClient(OnePurchaseClient("t1")))
        // The same token a second time is skipped, because logPurchases keeps the logged tokens in
        // shared preferences.
        queryHistory(StringQueryBillingClient(OnePurchaseClient("t1")))
        queryHistory(ParamsQueryBillingClient(OnePurchaseClient("t2")))
        // Each line follows "$version ${type.type} purchase: $json", so the two tokens give V4
        // subs lines.
        assertEquals(listOf("""V4 subs purchase: {"purchaseToken":"t1"}""", """V4 subs purchase: {"purchaseToken":"t2"}"""), purchaseLogs())
    }

    @Test
    fun kind1ReportsAClientThatIsNoWrapperAndSkipsLaterRuns() {
        // A String is not a BillingWrapper; kind 1 reports the failure against PurchaseLogging's
        // class.
        queryHistory("no billing client")
        assertTrue(CrashGuard.isBlocked(PurchaseLogging::class.java))
        queryHistory(StringQueryBillingClient(OnePurchaseClient("t1")))
        // The class is blocked now, so even a client that has a purchase logs nothing.
        assertEquals(emptyList<String>(), purchaseLogs())
    }

    @Test
    fun kinds2And3RunTheListenerAfterTheAnswer() {
        var answers = 0
        TaskDispatcher(StringQueryBillingClient(BillingClient()), ProductType.INAPP, Runnable { answers++ }, 2).run()
        TaskDispatcher(ParamsQueryBillingClient(BillingClient()), ProductType.INAPP, Runnable { answers++ }, 3).run()
        // Both clients answer once, so each Runnable runs exactly once.
        assertEquals(2, answers)
    }

    @Test
    fun kinds2And3ReportABlockedInstanceInsteadOfThrowing() {
        var answers = 0
        val stringClient = StringQueryBillingClient(BillingClient())
        val paramsClient = ParamsQueryBillingClient(BillingClient())
        // Both instances are blocked before their kinds run.
        CrashGuard.report(stringClient, IllegalStateException("failed before"))
        CrashGuard.report(paramsClient, IllegalStateException("failed before"))
        TaskDispatcher(stringClient, ProductType.SUBS, Runnable { answers++ }, 2).run()
        TaskDispatcher(paramsClient, ProductType.SUBS, Runnable { answers++ }, 3).run()
        assertEquals(0, answers)
        // The Runnables never run, and the run does not throw; instead each client's class ends up
        // blocked as well.
        assertTrue(CrashGuard.isBlocked(StringQueryBillingClient::class.java) && CrashGuard.isBlocked(ParamsQueryBillingClient::class.java))
    }
}
