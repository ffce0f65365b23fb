/*
 * Enumerates the steps of sign-in and enrollment, each optionally tied to a string resource used
 * as its progress text. Entries without one keep resId -1, so callers fall back to the entry name,
 * e.g. GET_KEY is reported as "GET_KEY".
 */
package zenvilor.com.skymdm.ui.login

import zenvilor.com.skymdm.R

enum class SignInState(val resId: Int = -1) {
    STOP(R.string.sign_state_stop),
    BEGIN(R.string.sign_state_begin),
    GET_CA(R.string.sign_state_getca),
    GET_KEY,
    ENROLL(R.string.sign_state_enroll),
    GET_ACCESS_TOKEN,
    GET_POLICY(R.string.sign_state_get_policy),
    GET_POLICY_FULL_COMPLETE,
    UPLOAD_FCM_TOKEN(R.string.sign_state_upload_fcm_token),
    UPLOAD_ENROLL_COMPLETE(R.string.sign_state_upload_enroll_complete),
    AFW_ENSURE_ENV(R.string.sign_state_ensure_managed_account),
    /**
     * Removing and adding the managed account share one message.
     */
    AFW_REMOVE_ACCOUNT(R.string.sign_state_managed_account),
    AFW_ADD_ACCOUNT(R.string.sign_state_managed_account),
    ENSURE_EAP_WIFI_CREATED(R.string.sign_state_create_wifi),
    ENSURE_EAP_WALLPAPER_CREATED(R.string.sign_state_get_wallpaper),
    REMOVE_PROVISION_WIFI(R.string.sign_state_connect_wifi),
    SIGNIN_FULLY_COMPLETE(R.string.sign_state_fully_complete),
    DO_COMPLETE,

    /**
     * Dual-mode steps; WORK_COMPLETE is what the work-profile service waits for before stopping.
     */
    BEGIN_DUAL_MODE(R.string.sign_state_begin_dual_mode),
    DUAL_PREPARE_POLICY(R.string.sign_state_dual_get_policy),
    DUAL_APPLY_POLICY(R.string.sign_state_dual_apply_policy),
    WORK_COMPLETE(R.string.sign_state_dual_complete),
}
