/*
 * Holds shared string keys, request codes, validation patterns and numeric error codes used across
 * the SDK, so every part compares against the same values. Most entries are compile-time constants
 * copied into each place that uses them. Two keys are var and can be reassigned at runtime, and
 * OS_VERSION is computed from device build fields when the object is first initialized. String
 * keys are matched by value, so two entries stay distinguishable only while their strings differ.
 */
package com.valraren.gamesdk.utils

import android.os.Build

object Constants {

    const val EMPTY_STRING = ""

    /**
     * Integer request codes; results can be told apart only by these values, so they must stay
     * distinct from each other.
     */
    const val RC_REQUEST_IAP = 10001
    const val RC_REQUEST_LOGIN = 10024

    //resource
    const val WEB_LINK = "link"
    const val TOS = "tos"
    const val PRIVACY = "privacy"
    //end resource

    /** The update-info screen is the guest registration screen. */
    const val FRAGMENT_UPDATE_INFO = "frag_guest_register"

    const val SPLAY_USER_SESSION = "com.valraren.gamesdk.user"
    const val SPLAY_USER_NAME = "com.valraren.gamesdk.user_name"
    const val SPLAY_USER_ID = "com.valraren.gamesdk.user_id"
    const val SPLAY_USER_PW = "com.valraren.gamesdk.user_pw"
    const val SPLAY_USER_PHONE_CCP = "com.valraren.gamesdk.user_phone.cpp"
    const val SPLAY_USER_NAME_LIST = "com.valraren.gamesdk.user_name.list"
    /**
     * These two are var, not const, so every use reads the current value; anything stored under
     * one key must be read back while the key still has the same value.
     */
    var SPLAY_VIEW_GUEST_LOGIN_PROFILE = "com.valraren.gamesdk.view.fast.login.profile"
    var SPLAY_PROFILE_UPDATE = "com.valraren.gamesdk.create.fast_login"

    //product
    const val PRODUCT_ID = "product_id"

    //consume iap
    const val CONSUME_IAP = "consume_iap"
    //end consume iap

    //reg_ex
    const val REGEX_USERNAME = "^[A-Za-z0-9]{4,30}\$"
    /**
     * The two lookaheads require at least one letter and at least one digit, and the whole
     * password must be 6 to 32 characters from letters, digits and the listed punctuation; for
     * example abcdef fails for lacking a digit, while abc123 passes.
     */
    const val REGEX_PW = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"
    //end reg_ex

    const val LAST_DIGITS = "com.valraren.last.digits"
    const val OTP = "com.valraren.otp"

    const val SUCCESS = "success"
    const val ERROR = "error"
    const val ERROR_STRING = "com.splay.gamesdk.error"
    const val CONNECTION_ERROR = "connection_error"
    const val JSON_EXCEPTION = "json_exception"
    const val FACEBOOK_ACCOUNT = "facebook"
    const val GOOGLE_ACCOUNT = "google"
    const val GUEST_ACCOUNT = "guest_account"
    const val ERROR_SUGGESTION_EMPTY = "suggestion_names_empty"
    const val SPLAY_ACCOUNT = "splay_account"
    const val SPLAY_MOBILE = "splay_mobile"
    const val ORDER_ID = "order_id"

    //callback
    const val DIALOG_LOCKED_ACC = "locked_account_dialog"
    const val DIALOG_GUEST_ACC = "guest_account_dialog"
    const val DIALOG_GUEST_ACC_PAYMENT = "guest_account_payment_dialog"
    const val DIALOG_UDPATE_ACC = "update_account_dialog"
    const val CALL_BACK = "call_back"
    // end callback

    //function
    const val FRAGMENT_NAME = "fragment_name"
    const val CLICK_FLOAT_BUTTON = "float_button"
    //end function

    const val QUERY_IAP = "query_iap"
    const val SPLAY_LOGIN_METHODS = "com.valraren.gamesdk.login.methods"
    const val SPLAY_TRANSACTION_RESULT = "com.valraren.gamesdk.transaction.result"
    const val SPLAY_TRANSACTION_ERROR = "com.valraren.gamesdk.transaction.error"

    //apis
    const val API_GET_CONFIG = "api_get_config"
    const val API_GUEST_LOGIN = "api_guest_login"
    const val API_SPLAY_PAYMENT = "api_pay_splay"

    // end api

    //error code
    const val ERROR_CODE_WRONG_PASSWORD = -53
    const val ERROR_CODE_LIMITED_SERVICE = -102
    const val ERROR_CODE_LOCKED_ACCOUNT = -48
    const val ERROR_CODE_PRE_RELEASE = -303
    const val ERROR_CODE_SESSION_EXPIRED = -2
    const val ERROR_CODE_MOBILE_EXISTED = -700
    const val ERROR_CODE_EMAIL_NOT_ACTIVE = -48
    const val ERROR_CODE_MOBILE_NOT_ACTIVE = -701
    const val ERROR_CODE_ACCOUNT_NOT_ACTIVE = -49
    const val ERROR_CODE_DUPLICATED_ACCOUNT = -30
    // end error code

    const val API_SPLAY_LOGIN = "api_splay_login"
    const val API_FB_LOGIN = "api_facebook_login"
    const val API_GG_LOGIN = "api_google_login"
    const val API_GET_WEB_PURCHASES = "api_get_w_purchases"
    const val API_SAVE_WEB_PURCHASES = "api_save_w_purchases"
    const val API_GET_INVITED_FB_LIST = "api_get_invited_fb"
    const val API_SAVE_INVITED_LIST = "api_save_invited_list"
    const val API_LOG_IAP = "api_log_iap"
    const val API_RESET_PASS_EMAIL = "api_reset_pass_email"
    const val API_RESET_PASS_MOBILE = "api_reset_pass_mobile"
    const val API_VERIFY_OTP = "api_verify_otp"
    const val API_LOG_OUT = "api_log_out"
    const val API_GET_USER_INFO = "api_user_info"
    const val API_SUBMIT_ISSUE = "api_submit_issue"
    const val API_UPLOAD_IMAGE = "api_upload_image"
    const val API_CHECK_DEVICE = "api_check_device"
    const val API_GET_ANNOUNCEMENT = "api_announcement"
    const val API_REGISTER_ACCOUNT = "api_register_account"
    const val API_CONFIRM_MOBILE = "api_confirm_mobile"
    const val API_GET_SUPPORT_INFO = "api_support_info"
    const val API_CHECK_LAST_DIGIT  = "api_check_last_digit"
    const val API_REGISTER_MOBILE = "api_register_mobile"
    const val API_REGISTER_GUEST_LOGIN = "api_register_guest_login"
    const val API_GET_BALANCE = "api_get_balance"

    //screen flow
    const val SCREEN_IAP = "iap"
    const val SCREEN_FORGOT_PASSWORD = "forgot_password"
    const val SCREEN_CONFIRM_MOBILE = "confirm_mobile"
    const val SCREEN_REGISTER_SUCCESS = "register_success"
    const val SCREEN_MOBILE_REGISTER = "mobile_register"
    const val SCREEN_ACCOUNT_REGISTER = "account_register"
    const val SCREEN_MISSING_INFO = "missing_info_account"
    const val SCREEN_DUPLICATE_USERNAME = "duplicate_username"
    const val SCREEN_GUEST_LOGIN_REGISTER = "guest_login_register"
    const val SCREEN_GUEST_LOGIN_INFO = "guest_account_info"
    const val FRAGMENT_PAYMENT = "frag_payment"
    const val FRAGMENT_GUEST_REGISTER = "frag_guest_register"
    const val SCREEN_LOGIN = "login"
    const val SCREEN_FORGOT_PASSWORD1 = "forgot_password_1"
    const val SCREEN_FORGOT_PASSWORD2 = "forgot_password_2"
    const val SCREEN_FORGOT_PASSWORD3 = "forgot_password_3"
    //end screen flow

    //support dialog screen
    const val SCREEN_SUPPORT_DIALOG = "support_dialog"
    const val SUPPORT_FOOTER = "support_footer"
    //end support dialog screen

    val OS_VERSION = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}"
}
