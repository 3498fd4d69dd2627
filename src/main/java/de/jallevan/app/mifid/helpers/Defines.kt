/*
 * Holds shared constants: backend endpoints, numeric result codes, action names, FM_ keys for
 * fragment types, an in-app purchase product id with its test flag, and short codes for recording
 * types.
 */
package de.jallevan.app.mifid.helpers

/**
 * The test and live endpoints differ only in the script name.
 */
const val API_TEST_URL = "https://www.app-backend.example/recordSafe/app-test.php"
const val API_LIVE_URL = "https://www.app-backend.example/recordSafe/app.php"
const val CONTACT_URL = "https://www.app-backend.example/kontakt/"
const val INVALID_LOGIN_CODE = 20
const val TOKEN_TIMEOUT_CODE = 12
const val API_ERROR_LOGIN_NOT_CLEAR = 29

const val AC_LOGIN = "lo"
const val AC_SEND_REGISTER_TEST = "sendRegisterTestAccount"

/*
 * strings for compare type
 */
const val AC_GET_STATUS = "getStatus"
const val AC_GET_HISTORY = "getHistory"
const val AC_START_CALL = "startCall"
const val AC_STOP_CALL = "stopCall"
const val AC_START_CALLBACK = "startCallback"
const val AC_CHANGE_REC = "changeRecording"

/*
 * formular types
 */
const val FM_TOUR = "tourFM"
const val FM_STATUS = "statusFM"
const val FM_HISTORY = "historyFM"
const val FM_CALL = "callFM"
const val FM_SETTING = "settingFM"
const val FM_SELECT_NUMBER = "selectNumberFM"
const val FM_SETTING_NUMBER = "settingNumberFM"

/*
 * in app purchase
 */
const val MONAT_SKU_ID = "de.jallevan.app.mifid.month"
/**
 * As a compile-time false, this constant leaves any branch guarded by it inactive.
 */
const val IAP_TEST = false

/*
 * strings for recording type
 */
const val CALL_TYPE_ONDEMAND = "fwno"
const val CALL_TYPE_SPONTAN = "norc"
const val CALL_TYPE_ALWAYS = "fwrc"
/**
 * A fourth value sits beside the three recording codes.
 */
const val CALL_TYPE_ALL = "all"

const val SERVER_CONNECTION_TIMEOUT = 97
const val SUCCESS_CODE = 0
