/*
 * Runs one in-app purchase for the product named in the fragment arguments, then reports the
 * outcome to the game server and to local broadcast listeners. initVariables reads the arguments
 * and asks the server for the in-app product configuration. getConfigSuccess picks the matching
 * item and creates and sets up an IabHelper; setup then queries inventory, and inventory leads
 * either to consuming an owned item or to launching the purchase flow. A finished purchase is
 * consumed, and a consumed purchase is logged to the server. Every path ends in closeOnError or in
 * the success dialog, and both of these broadcast "com.splay.purchase.finished" and finish the
 * hosting activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.valraren.gamesdk.billingv3.IabHelper
import com.valraren.gamesdk.billingv3.Purchase
import com.valraren.gamesdk.billingv3import.IabResult
import com.valraren.gamesdk.billingv3import.Inventory
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

class InApp1PurchaseFragment : BaseFragment() {
    /**
     * Created only after a valid configuration arrives and set to null in onDestroy; each billing
     * callback checks for null and closes with an error, so callbacks arriving after destruction
     * do nothing else.
     */
    var mHelper: IabHelper? = null
    /**
     * Assigned in getConfigSuccess before the helper is created, so the inventory listener, which
     * runs only after helper setup, always reads an initialised list.
     */
    lateinit var gpItemsTemp: ArrayList<InAppPurchaseItem>
    private var args: Bundle? = null
    /**
     * Taken from the "order_id" argument; stays empty when that argument is absent and is sent
     * as-is to the server purchase log.
     */
    private var partnerInfo = ""
    private var productId: String? = null

    internal var configuration: SplayConfig? = null
    internal var gameCurrency: SplayGameCurrency? = null
    internal var selectedItem: InAppPurchaseItem? = null

    val additionalSkuList = ArrayList<String?>()

    /**
     * Runs after setup succeeds and decides between consuming an already owned item and starting a
     * new purchase.
     */
    var mGotInventoryListener: IabHelper.QueryInventoryFinishedListener = object: IabHelper.QueryInventoryFinishedListener {
        override fun onQueryInventoryFinished(result: IabResult, inv: Inventory?) {
            Log.d(TAG, "Query inventory finished.")

            if (mHelper == null) {
                closeOnError("Problem setting up in-app billing:")
                return
            }

            if (result.isFailure) {
                Log.d(TAG, "Failed to query inventory: $result")
                closeOnError("Problem setting up in-app billing:")
                return
            }

            Log.d(TAG, "Query inventory was successful.")

            // an item that is still owned gets consumed first instead of starting a new purchase
            for (item in gpItemsTemp) {
                // Every item of the chosen payment method is checked, not just the requested
                // product, so an owned item with any of those SKUs is consumed instead of a
                // purchase being launched.
                val purchase = inv?.getPurchase(item?.productId.toString())
                if(purchase != null){
                    Log.i(TAG, "item.productId = ${item.productId}")
                    logger!!.debug(TAG, "We have item. Consuming it." + item.productId)
                    try{
                        Log.i(TAG, "mHelper.consumeAsync")
                        mHelper!!.consumeAsync(purchase, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException){
                        Log.e(TAG, "IabHelper.IabAsyncInProgressException = ${e.message}")
                    }
                    // Returning here means only the first owned item is consumed and no purchase
                    // flow starts; the consume listener then carries the flow on to the server
                    // log.
                    return
                }
            }
            try {
                if(activity != null) {
                    Log.i(TAG, "mHelper.launchPurchaseFlow")
                    // The result of this flow comes back through onActivityResult, which passes it
                    // to the helper, and the helper then calls mPurchaseFinishedListener.
                    mHelper!!.launchPurchaseFlow(activity!!, productId!!, 10001,
                            mPurchaseFinishedListener, "")
                } else {
                    closeOnError("Problem setting up in-app billing:")
                }
            } catch (e: IabHelper.IabAsyncInProgressException){
                Log.e(TAG, "IabHelper.IabAsyncInProgressException = ${e.message}")
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.")
        }
    }

    /**
     * Receives the outcome of launchPurchaseFlow and consumes a successful purchase straight away,
     * so the consume listener is what reports the purchase to the server.
     */
    var mPurchaseFinishedListener: IabHelper.OnIabPurchaseFinishedListener = object: IabHelper.OnIabPurchaseFinishedListener {
        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase)

            if (mHelper == null) {
                closeOnError("Problem setting up in-app billing:")
                return
            }

            if (result.isFailure) {
                // A response of -1005 shows the user_canceled text and closes with the fixed
                // message "user_cancel"; any other failure closes with the helper's message.
                if (result.getResponse() == -1005) {
                    Toast.makeText(context,getText(R.string.user_canceled), Toast.LENGTH_LONG).show()
                    closeOnError("user_cancel")
                }
                else
                    closeOnError(result.getMessage()!!)
                return
            }

            logger!!.debug(TAG, "Purchase finished: " + result + ", purchase: " + purchase)

            try {
                mHelper!!.consumeAsync(purchase!!, mConsumeFinishedListener)
            } catch (e: IabHelper.IabAsyncInProgressException) {
                Log.e(TAG, e.message)
            }
            logger!!.debug(TAG, "Purchase successful.")
        }
    }

    /**
     * Final billing step: when the consume succeeds, the purchase is reported to the server, and
     * onLogInAppSuccess then handles the server reply.
     */
    var mConsumeFinishedListener: IabHelper.OnConsumeFinishedListener = object: IabHelper.OnConsumeFinishedListener {
        override fun onConsumeFinished(purchase: Purchase?, result: IabResult) {
            Log.d(TAG, "Consumption finished. Purchase: $purchase, result: $result")

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                closeOnError("Problem setting up in-app billing:")
                return
            }

            if (result.isSuccess) {
                if (purchase != null){
                    AnalyticsHelper.sendEvent("consume_iap", "success", "success")
                    showLoading("",false)
                    logger!!.error("onConsumeFinished", "" + purchase.originalJson)
                    // Price and in-game amount come from selectedItem, while order id, JSON and
                    // token come from the consumed purchase. The last text argument joins package,
                    // SKU and token, so "com.game", "gem100" and "t1" give "com.game|gem100|t1".
                    nwHelper!!.logInAppPurchase(TAG,preferenceHelper!!.getAccessToken(),partnerInfo,selectedItem!!.price!!,purchase.orderId,purchase.originalJson+",TransID: "+purchase.orderId,
                            purchase.packageName+"|"+purchase.sku+"|"+purchase.token,
                            onLogInAppSuccess(selectedItem!!.gameCurrencyAmount.toString(), gameCurrency!!.data!!),
                            onError("api_log_iap",""))
                }
            }
            else {
                closeOnError(result.getMessage()!!)
                AnalyticsHelper.sendEvent("consume_iap", "error", "error: $result")
            }
            Log.d(TAG, "End consumption flow.")
        }
    }

    /**
     * Loading is shown first and hidden by whichever server listener answers, after which the
     * billing setup chain starts.
     */
    override fun initVariables() {
        showLoading("", true)
        processArguments()
        if (activity != null)
            AnalyticsHelper.sendScreenView(activity, "iap")
        getInAppProduct()
    }

    override fun initActions() {}

    //Call dialog inapp product(productID)
    private fun getInAppProduct() {
        if (nwHelper != null){
            nwHelper!!.getInAppProduct(preferenceHelper!!.getAccessToken(),getConfigSuccess(),getConfigError())
        }else{
            logger!!.error(TAG, "nwHelper is null")
        }
    }
    /**
     * Builds the listener for the product configuration reply. The reply fails when "status" is
     * false or "error_code" is not 0, and a missing field falls back to false or 0, which also
     * counts as failure.
     */
    private fun getConfigSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger?.info(TAG,response.toString())
            Log.i(TAG,response.toString())
            hideLoading()
            val isSuccess = response.optBoolean("status")
            val errorCode = response.optInt("error_code")

            if (!isSuccess || errorCode != 0) {
                val message = response.optString("message")
                closeOnError(message)
            } else {
                AnalyticsHelper.sendEvent("api_get_config", "success", "success")
                //Check neu payment channel null hoac length = 0
                configuration = SplayConfig.parseInAppProduct(response)
                if(configuration != null){
                    gameCurrency = configuration!!.gameCurrency
                    val payments = configuration!!.paymentMethods
                    Log.i(TAG,"test "+payments?.size)
                    if( payments != null) {
                        Log.i(TAG,"test-1")
                        var isValid: Boolean = false
                        // Only the first payment method with a non-empty item list is examined,
                        // because of the break below. With methods A (no items), B [x, y] and C
                        // [z], A is skipped and B is scanned. A productId of "y" then selects y,
                        // while "z" leaves isValid false even though C holds it.
                        for (item in payments) {
                            Log.i(TAG,"test-2")
                            if(item.gpItems == null || item.gpItems!!.size <= 0)
                                continue

                            Log.i(TAG,"test-3")
                            gpItemsTemp = item.gpItems!!
                            for (itemIAP in item.gpItems!!) {
                                Log.i(TAG, "itemIAP.productId = ${itemIAP.productId}")
                                Log.i(TAG, "productId = ${productId}")
                                // When several items share the productId, the last one becomes
                                // selectedItem and productId is added once per match.
                                if (itemIAP.productId.equals(productId)) {
                                    Log.i(TAG,"test-4")
                                    selectedItem = itemIAP
                                    additionalSkuList.add(productId)
                                    isValid = true
                                }
                            }
                            break
                        }
                        // An unmatched product shows the recharge error, finishes the activity and
                        // broadcasts "wrong_config_or_invalid_item" before any billing helper is
                        // created.
                        if (!isValid) {
                            Log.i(TAG, "isValid is false ")
                            Toast.makeText(mContext, mContext.resources.getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show()
                            (mContext as Activity).setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                            closeOnError("wrong_config_or_invalid_item")
                            return@Listener
                        }

                        Log.d(TAG, "Creating IAB helper.");
                        // An empty key from getPublicKey is still passed to the helper; nothing
                        // here checks it.
                        mHelper = IabHelper(mContext, getPublicKey());

                        // enable debug logging (for a production application, you should set this to false).
                        mHelper!!.enableDebugLogging(true);

                        // Start setup. This is asynchronous and the specified listener
                        // will be called once setup completes.
                        Log.d(TAG, "Starting setup.");
                        // Setup runs asynchronously; the inventory query may start only after it
                        // succeeds, because the helper accepts one async operation at a time and
                        // raises IabAsyncInProgressException otherwise.
                        mHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                            override fun onIabSetupFinished(result: IabResult) {
                                Log.d(TAG, "Setup finished.")

                                if (!result.isSuccess()) {
                                    closeOnError("Problem setting up in-app billing:")
                                    return
                                }

                                if (mHelper == null) {
                                    closeOnError("Problem setting up in-app billing:")
                                    return
                                }

                                Log.d(TAG, "Setup successful. Querying inventory.")
                                try {
                                    mHelper!!.queryInventoryAsync(mGotInventoryListener)
                                } catch (e: IabHelper.IabAsyncInProgressException) {

                                }
                            }
                        })
                    } else {  /** Chua cai dat payment channel*/
                        Toast.makeText(mContext, getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show()
                        activity!!.setResult(Activity.RESULT_OK)
                        activity!!.finish()
                        return@Listener
                    }
                }
            }
        }
    }
    /**
     * Any network failure is logged to analytics, using the standardized cause message when one
     * exists and a generic label otherwise, and then closes with "get_config_error".
     */
    private fun getConfigError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error != null){
                if (!TextUtils.isEmpty(error.cause?.message)){
                    AnalyticsHelper.sendEvent("api_get_config","connection_error", Utils.standardizeLog(error.cause?.message).toString())
                }
                else
                    AnalyticsHelper.sendEvent("api_get_config","connection_error","connection_error")
            }else{
                AnalyticsHelper.sendEvent("api_get_config","connection_error","connection_error")
            }
            closeOnError("get_config_error")}
    }

    /**
     * The helper must see the purchase activity result to complete launchPurchaseFlow; results it
     * does not recognise fall through to the base fragment.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        logger!!.debug(TAG, "onActivityResult($requestCode,$resultCode,$data")
        if(mHelper == null) {
            closeOnError("Problem setting up in-app billing:")
            return
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logger!!.debug(TAG, "onActivityResult handled by IABUtil.")
        }
    }

    /**
     * Disposing here and nulling mHelper makes any later billing callback take its null branch.
     */
    override fun onDestroy() {
        super.onDestroy()
        // very important:
        Log.d(TAG, "Destroying helper.")
        if (mHelper != null) {
            mHelper!!.disposeWhenFinished()
            mHelper = null
        }
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("order_id")) {
                this.partnerInfo = args!!.getString("order_id")!!
            }
            // Without "product_id", productId stays null; nothing matches in getConfigSuccess, so
            // the invalid-item path closes the screen before productId!! is reached.
            if (args!!.containsKey("product_id")) {
                this.productId = args!!.getString("product_id")
            }

        }
    }

    /**
     * Reads the "ggkey" manifest meta-data of the host app. Missing application info or meta-data
     * returns an empty string; a missing key throws inside the try and is caught as
     * NullPointerException, which also returns an empty string.
     */
    internal fun getPublicKey(): String {
        var key = ""
        try {
            val ai = mContext!!.packageManager.getApplicationInfo(mContext!!.packageName, PackageManager.GET_META_DATA) ?: return key
            val bundle = ai.metaData ?: return key
            key = bundle.getString("ggkey")!!
            // the key is stored reversed in the manifest meta-data
            if (!TextUtils.isEmpty(key)) {
                key = StringBuilder(key).reverse().toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

        return key
    }

    /**
     * Handles the server reply to the purchase log. Success needs "status" true and "error_code"
     * 0, and the transaction result is then delivered only after the user confirms the dialog.
     */
    private fun onLogInAppSuccess(ingameAmount: String, gameCurrency: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            hideLoading()
            try {
                val isSuccess = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (isSuccess && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_log_iap","success","success")

                    // A null deserialization result throws here, and the catch below turns it into
                    // closeOnError("error").
                    val result = SplayTransResult.deserialize(response)!!
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.congrats),
                            mContext.resources.getString(R.string.ggplay_payment_success),
                            DialogInterface.OnClickListener { dialog, which ->
                                val intent = Intent("com.splay.purchase.finished")
                                val bundle = Bundle()
                                // Receivers tell success apart from failure by the error extra:
                                // here it is "success", while closeOnError puts the failure
                                // message under the same key.
                                bundle.putParcelable("com.valraren.gamesdk.transaction.result", result)
                                bundle.putString("com.valraren.gamesdk.transaction.error", "success")
                                intent.putExtras(bundle)
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                                dialog.dismiss()
                                (mContext as Activity).finish()

                            })
                } else {
                    val message = response.optString("message")
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()

                    closeOnError(message)
                }

            } catch (e: Exception) {
                closeOnError("error")
                if (!TextUtils.isEmpty(e.message))
                    AnalyticsHelper.sendEvent("api_log_iap","error", Utils.standardizeLog(e.message)!!)
                e.printStackTrace()
            }
        }
    }

    /**
     * Common exit for every failure: it broadcasts the message under the error key, shows the
     * generic recharge error and finishes. It sets RESULT_OK even on failure, so callers must read
     * the broadcast, not the activity result. mContext must be a non-null Activity.
     */
    internal fun closeOnError(message: String) {
        val intent = Intent("com.splay.purchase.finished")
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.transaction.error", message)
        intent.putExtras(bundle)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        if (activity != null) {
            Toast.makeText(mContext, mContext.resources.getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show()
            activity!!.setResult(Activity.RESULT_OK)
        }
        (mContext as Activity).finish()
    }

    companion object {
        private val TAG = InApp1PurchaseFragment::class.java.simpleName

    }

}
