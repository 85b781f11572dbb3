/*
 * Tests InAppHandler's check sequence: connect, resolvePrices, then resolveExistingPurchases, in
 * that order. The check writes store prices and the premium flag into global settings and turns
 * premium stopwatches off when premium is lost. FakeStore subclasses BillingClient, answers each
 * call it handles at once with OK, and is put into a BillingWrapper by reflection. A second class
 * runs the same sequence on the wrapper's own client, with no store present.
 */
package de.selmerex.floatingstopwatch.payment

import android.app.Activity
import com.android.billingclient.api.*
import de.selmerex.floatingstopwatch.app
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Product ids for the subscription and the lifetime pass. FakeStore returns details only for ids
 * named in the request, so these must equal the ids the handler asks for.
 */
private const val SUB = "com.smoothmobile.floatingstopwatch.premiumpass"
private const val LIFETIME = "com.smoothmobile.floatingstopwatch.lifetimepass"

/** A store that answers with what the test hands it; what the app never calls is left out. */
class FakeStore(
    private val purchases: Map<String, List<Purchase>> = emptyMap(),
    private val products: List<SkuDetails> = emptyList()
) : BillingClient() {
    /**
     * One OK result shared by every answer, so no fake call ever reports an error.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    /**
     * Purchase tokens, in the order acknowledgePurchase was called.
     */
    val acknowledged = mutableListOf<String>()

    /**
     * Calls back synchronously, so connect() resumes without any billing service.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    /**
     * Purchases are keyed by product type; a type missing from the map gets an empty list.
     */
    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, purchases[type].orEmpty())
    /**
     * A detail reaches a query only when both its type and its sku match; a subs detail never
     * answers an inapp query.
     */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(ok, products.filter { it.type == params.skuType && it.sku in params.skusList })
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged.add(params.purchaseToken)
        listener.onAcknowledgePurchaseResponse(ok)
    }
    override fun endConnection() {}
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun isFeatureSupported(feature: String) = ok
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = TODO()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = TODO()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = TODO()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = TODO()
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = TODO()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
    override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = TODO()

    /** Hands this store to a wrapper in place of the client it built. */
    fun handTo(wrapper: BillingWrapper) = wrapper.also {
        // Overwrites the wrapper's private billingClient field, so this depends on that name.
        // check() calls it before connect(), so every later call reaches the fake.
        BillingWrapper::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(it, this)
    }
}

/**
 * The token is "token-" plus the sku, so acknowledgment lists can be predicted. pending writes
 * purchaseState 4, otherwise 0.
 */
fun purchase(sku: String, pending: Boolean = false, acknowledged: Boolean = true) = Purchase(
    """{"productId":"$sku","purchaseToken":"token-$sku","purchaseState":${if (pending) 4 else 0},"acknowledged":$acknowledged}""",
    "signature")

@RunWith(RobolectricTestRunner::class)
class InAppHandlerTest {

    private val settings get() = app().globalSettingsStorage

    private fun check(subscriptions: List<Purchase>, lifetime: List<Purchase>, products: List<SkuDetails> = emptyList()): FakeStore {
        val store = FakeStore(mapOf(BillingClient.SkuType.SUBS to subscriptions, BillingClient.SkuType.INAPP to lifetime), products)
        val handler = InAppHandler(store.handTo(BillingWrapper(app())))
        // runBlocking waits for all three suspending steps before the store is returned for
        // inspection.
        return store.also { runBlocking {
            handler.connect()
            handler.resolvePrices()
            handler.resolveExistingPurchases()
        } }
    }

    @Test
    fun storesThePricesTheStoreGives() {
        check(emptyList(), emptyList(), listOf(
            SkuDetails("""{"productId":"$SUB","type":"subs","price":"1,99 €"}"""),
            SkuDetails("""{"productId":"$LIFETIME","type":"inapp","price":"9,99 €"}""")))
        assertEquals("1,99 €", settings.subscriptionPrice)
        assertEquals("9,99 €", settings.lifetimePrice)
    }

    @Test
    fun anActiveSubscriptionOrLifetimePassGrantsPremiumAndIsAcknowledged() {
        // An unacknowledged subscription is acknowledged once, with its token. An already
        // acknowledged lifetime pass is not acknowledged again but still grants premium; premium
        // is reset in between, so the second check stands alone.
        assertEquals(listOf("token-$SUB"), check(listOf(purchase(SUB, acknowledged = false)), emptyList()).acknowledged)
        assertTrue(settings.hasPremium())

        settings.setHasPremium(false)
        assertEquals(emptyList<String>(), check(emptyList(), listOf(purchase(LIFETIME))).acknowledged)
        assertTrue(settings.hasPremium())
    }

    @Test
    fun noPurchaseRevokesPremiumAndTurnsPremiumStopwatchesOff() {
        settings.setHasPremium(true)
        val storage = app().stopwatchStorage
        // Stopwatch 3 is enabled before a check that finds no purchases. Afterwards, only
        // stopwatch 1 stays enabled.
        storage.save(storage.get(3).apply { enabled = true })
        check(emptyList(), emptyList())
        assertFalse(settings.hasPremium())
        assertEquals(listOf(true, false, false, false, false), storage.getAll().sortedBy { it.id }.map { it.enabled })
    }

    @Test
    fun aPendingPurchaseNeverRevokesPremiumGrantedInTheSameCheck() {
        // First check: an active subscription grants premium, and a pending lifetime pass beside
        // it does not undo that. Second check: a pending subscription alone grants nothing, so the
        // premium left by the first check is revoked.
        check(listOf(purchase(SUB)), listOf(purchase(LIFETIME, pending = true)))
        assertTrue(settings.hasPremium())

        check(listOf(purchase(SUB, pending = true)), emptyList())
        assertFalse(settings.hasPremium())
    }
}

@RunWith(RobolectricTestRunner::class)
class InAppHandlerWithoutStoreTest {

    @Test
    fun withoutAStoreTheConnectionNeverCompletesAndNothingChanges() {
        val settings = app().globalSettingsStorage
        settings.setHasPremium(true)
        settings.lifetimePrice = "9,99 €"
        val handler = InAppHandler(BillingWrapper(app()))
        val done = runBlocking {
            // withTimeoutOrNull cancels the block after 1 s and returns null, so assertNull shows
            // the sequence never finished. Premium and the stored price must be left as they were.
            withTimeoutOrNull(1_000) {
                handler.connect()
                handler.resolvePrices()
                handler.resolveExistingPurchases()
            }
        }
        assertNull(done)
        assertTrue(settings.hasPremium())
        assertEquals("9,99 €", settings.lifetimePrice)
    }
}
