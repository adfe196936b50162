/*
 * Turns server JSON into one shared SplayConfig kept in the companion object, so both parsers fill
 * and return the same instance. parseConfiguration reads the log flag, login methods, game
 * currency and a tree of payment methods, each holding options that hold amounts.
 * parseInAppProduct reads a product list and attaches it to every payment method already stored.
 * It therefore only has effect after parseConfiguration has filled paymentMethods. Fields change
 * only when their key is present, so values from an earlier parse persist. JSON errors are logged
 * rather than thrown.
 */
package com.valraren.gamesdk.core

import android.text.TextUtils
import android.util.Log

import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayPaymentAmount
import com.valraren.gamesdk.models.SplayPaymentMethod
import com.valraren.gamesdk.models.SplayPaymentOption

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SplayConfig {
    var isShowLog: Boolean = false
    /**
     * Null until a configuration containing loginMethods has been parsed.
     */
    var loginMethods: ArrayList<String>? = null
    /**
     * Each method's gpItems is filled by parseInAppProduct.
     */
    var paymentMethods: List<SplayPaymentMethod>? = null
    var gameCurrency: SplayGameCurrency? = null

    companion object {
        private val TAG = SplayConfig::class.java.simpleName
        /**
         * The only instance either parser returns. Callers share and may see it updated by later
         * parses.
         */
        private val config = SplayConfig()
        /**
         * Parse the SDK configuration JSON into the shared config
         *
         * @param inputSrc JSONObject holding the configuration, optionally wrapped in "data"
         * @return the shared SplayConfig object
         */
        fun parseConfiguration(inputSrc: JSONObject): SplayConfig {
            var inputSrc = inputSrc
            try {
                // Unwraps one level: {"data":{"showLog":true}} is read as {"showLog":true}. If
                // data is not an object, getJSONObject throws and nothing is parsed.
                if (inputSrc.has("data")) {
                    inputSrc = inputSrc.getJSONObject("data")
                }
                if (inputSrc.has("showLog")) {
                    config.isShowLog = inputSrc.getBoolean("showLog")
                }
                if (inputSrc.has("loginMethods")) {
                    val loginMethodsArray = inputSrc.getJSONArray("loginMethods")
                    val loginMethods = ArrayList<String>()
                    // Keeps array order. An empty array gives an empty list rather than null.
                    for (i in 0..<loginMethodsArray.length()) {
                        loginMethods.add(loginMethodsArray.getString(i))
                    }
                    config.loginMethods = loginMethods
                }
                if (inputSrc.has("gameCurrency")) {
                    val gameCurrencyObj = inputSrc.getJSONObject("gameCurrency")
                    val gameCurrency = SplayGameCurrency()
                    // optString yields an empty string for a missing key, so an empty gameCurrency
                    // object sets both data and type to empty.
                    gameCurrency.data = gameCurrencyObj.optString("data")
                    gameCurrency.type = gameCurrencyObj.optString("type")
                    config.gameCurrency = gameCurrency
                }
                if (inputSrc.has("paymentMethods")) {
                    val arrayPaymentMethod = inputSrc.getJSONArray("paymentMethods")
                    val paymentMethods = ArrayList<SplayPaymentMethod>()
                    // Builds the amount, option and method lists bottom-up and assigns each only
                    // after its loop ends. A JSONException midway therefore leaves
                    // config.paymentMethods as it was, while fields assigned earlier in this call
                    // keep their new values.
                    for (i in 0..<arrayPaymentMethod.length()) {
                        val paymentMethodObject = arrayPaymentMethod.getJSONObject(i)
                        val paymentMethod = SplayPaymentMethod()

                        paymentMethod.name = paymentMethodObject.optString("method")
                        // notice and promotion are read only when present; otherwise the model's
                        // own defaults remain.
                        if (paymentMethodObject.has("notice")) {
                            paymentMethod.notice = paymentMethodObject.getString("notice")
                        }
                        if (paymentMethodObject.has("options")) {
                            val options = paymentMethodObject.getJSONArray("options")
                            val paymentOptions = ArrayList<SplayPaymentOption?>()
                            for (j in 0..<options.length()) {
                                val paymentOption = SplayPaymentOption()
                                val optionObject = options.getJSONObject(j)
                                val amountsArray = optionObject.optJSONArray("amounts") ?: JSONArray()
                                val paymentAmounts = ArrayList<SplayPaymentAmount>()
                                for (k in 0..<amountsArray.length()) {
                                    val amountObject = amountsArray.getJSONObject(k)
                                    val amount = SplayPaymentAmount()
                                    // optDouble yields NaN for a missing or non-numeric value. For
                                    // example, {"amount":20,"gameCurrency":200} gives amount 20.0,
                                    // gameCurrencyAmount 200.0 and leaves promotion untouched.
                                    amount.amount = amountObject.optDouble("amount")
                                    amount.gameCurrencyAmount = amountObject.optDouble("gameCurrency")
                                    if (amountObject.has("promotion")) {
                                        amount.promotion = amountObject.getDouble("promotion")
                                    }
                                    paymentAmounts.add(amount)
                                }
                                paymentOption.amounts = paymentAmounts
                                // TextUtils.isEmpty("") is always true, so currency is always
                                // optString("currency"), which is empty when the key is missing.
                                paymentOption.currency =
                                    if (TextUtils.isEmpty("")) optionObject.optString("currency") else ""
                                paymentOptions.add(paymentOption)
                            }
                            paymentMethod.paymentOptions = paymentOptions
                        }
                        paymentMethods.add(paymentMethod)
                    }
                    config.paymentMethods = paymentMethods
                }
            } catch (e: JSONException) {
                // The error is only logged, and the shared config is still returned with whatever
                // was assigned before it.
                Log.e(TAG, "#parseConfiguration " + e.message)
            }
            return config
        }

        /**
         * Attaches products to the payment methods stored by an earlier parseConfiguration call
         * and returns the same shared config.
         */
        fun parseInAppProduct(inputSrc: JSONObject): SplayConfig {
            val gpItems = ArrayList<InAppPurchaseItem>()
            try {
                // Here data must be an array of products. A missing data key leaves the product
                // list empty, and that empty list is still attached below.
                if (inputSrc.has("data")) {
                    val productArray = inputSrc.getJSONArray("data")
                    for (i in 0..<productArray.length()) {
                        val productObject = productArray.getJSONObject(i)
                        val product = InAppPurchaseItem()
                        product.productId = productObject.optString("productid")
                        product.price = productObject.optString("price")
                        // Same NaN rule: {"productid":"p1","price":"1","gameCurrency":100} becomes
                        // one item with gameCurrencyAmount 100.0, with promotion left at its
                        // default.
                        product.gameCurrencyAmount = productObject.optDouble("gameCurrency")
                        if (productObject.has("promotion")) {
                            product.promotion = productObject.getDouble("promotion")
                        }
                        gpItems.add(product)
                    }
                }
            } catch (e: Exception) {
                // Any exception ends the loop but keeps items already added, so a bad third entry
                // still leaves the first two attached.
                Log.e(TAG, "#parseInAppProduct " + e.message)
            }

            val paymentMethods = config.paymentMethods

            // With no stored methods, or an empty list, the parsed products are dropped and the
            // config is returned unchanged.
            if (paymentMethods == null) {
                return config
            }

            if (paymentMethods.size == 0) {
                return config
            }


            // Every stored method is given gpItems, replacing whatever an earlier call had set.
            val iterator: Iterator<SplayPaymentMethod> = paymentMethods.iterator()
            while (iterator.hasNext()) {
                val paymentMethod = iterator.next()
                paymentMethod.gpItems = gpItems
            }

            config.paymentMethods = paymentMethods
            return config
        }
    }
}
