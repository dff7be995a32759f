package iap

import android.content.Context
import android.util.Log
import app.dispatch.TaskDispatcher
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import org.json.JSONObject

private const val BILLING_PACKAGE = "com.android.billingclient.api."

enum class ProductType(val type: String) { INAPP("inapp"), SUBS("subs") }

/** The billing library generation: V4 queries purchase history by type string, V5 by a parameters object. */
enum class BillingLibraryVersion { V4, V5 }

/** Queries the purchase history of one product type, then runs [onDone]. */
interface BillingWrapper {
    fun queryPurchases(type: ProductType, onDone: Runnable)
}

/** Answers onPurchaseHistoryResponse: each record's original JSON goes to [PurchaseLogging], then [onDone] runs. */
open class HistoryHandler(private val type: ProductType, private val onDone: Runnable) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        if (method.name == "onPurchaseHistoryResponse") {
            for (record in args?.get(1) as List<*>? ?: emptyList<Any>()) {
                PurchaseLogging.record(type, ReflectionUtils.invokeMethod(record!!.javaClass, "getOriginalJson", record) as String)
            }
            onDone.run()
        }
        return null
    }
}

/** A billing client, reached by reflection, whose history query runs as TaskDispatcher [kind]. */
abstract class HistoryQueryClient(val billingClient: Any, private val kind: Int) : BillingWrapper {
    val billingClientClass: Class<*> = Class.forName(BILLING_PACKAGE + "BillingClient")
    val listenerClass: Class<*> = Class.forName(BILLING_PACKAGE + "PurchaseHistoryResponseListener")
    val queryMethod = "queryPurchaseHistoryAsync"

    override fun queryPurchases(type: ProductType, onDone: Runnable) = TaskDispatcher(this, type, onDone, kind).run()
}

/** Billing client of library V4, queried with a product type string. */
class StringQueryBillingClient(billingClient: Any) : HistoryQueryClient(billingClient, 2) {
    inner class HistoryResponseHandler(type: ProductType, onDone: Runnable) : HistoryHandler(type, onDone)
}

/** Billing client of library V5, queried with QueryPurchaseHistoryParams built by reflection. */
class ParamsQueryBillingClient(billingClient: Any) : HistoryQueryClient(billingClient, 3) {
    val paramsClass: Class<*> = Class.forName(BILLING_PACKAGE + "QueryPurchaseHistoryParams")
    val paramsBuilderClass: Class<*> = Class.forName(BILLING_PACKAGE + "QueryPurchaseHistoryParams\$Builder")
    val newBuilderMethod = "newBuilder"
    val setProductTypeMethod = "setProductType"
    val buildMethod = "build"

    /** [values] holds the product type and then the runnable. */
    inner class HistoryResponseHandler(values: Array<Any>) : HistoryHandler(values[0] as ProductType, values[1] as Runnable)
}

object ReflectionUtils {
    /** Calls the public method [name] of [clazz] whose parameters take [args] (a null fits any) on [obj]. */
    fun invokeMethod(clazz: Class<*>, name: String, obj: Any?, vararg args: Any?): Any? {
        val method = clazz.methods.first { m ->
            m.name == name && m.parameterCount == args.size &&
                m.parameterTypes.indices.all { args[it] == null || m.parameterTypes[it].isInstance(args[it]) }
        }
        return method.invoke(obj, *args)
    }
}

class PurchaseQueryTask(val version: BillingLibraryVersion, val context: Context, val typeIndex: Int) : Runnable {
    override fun run() = PurchaseLogging.logPurchases(context, version, ProductType.values()[typeIndex])
}

/** Keeps the purchases that history queries return and logs each one once, by its purchase token. */
object PurchaseLogging {
    private val recorded = HashMap<ProductType, MutableList<String>>()

    @Synchronized
    fun record(type: ProductType, originalJson: String) {
        recorded.getOrPut(type) { ArrayList() }.add(originalJson)
    }

    @Synchronized
    fun logPurchases(context: Context, version: BillingLibraryVersion, type: ProductType) {
        val prefs = context.getSharedPreferences("purchase_logging", Context.MODE_PRIVATE)
        val logged = HashSet(prefs.getStringSet("logged_tokens", emptySet())!!)
        for (json in recorded.remove(type) ?: return) {
            if (logged.add(JSONObject(json).optString("purchaseToken"))) {
                Log.i("PurchaseLogging", "$version ${type.type} purchase: $json")
            }
        }
        prefs.edit().putStringSet("logged_tokens", logged).apply()
    }
}
