/*
 * Stores the current team member's identity, coffee maintenance flag, language and active shift
 * and cash session state in the per-user Java Preferences node for this package. Each getter reads
 * one key with a fallback, and setters either write the key or remove it, so absent values read
 * back as null or the default. All callers share one lazily created instance from getInstance, and
 * therefore one node. clearShift drops the shift and session keys together but leaves member data
 * and the opening float.
 */
package org.lorriza.team.data

import java.util.prefs.Preferences

/**
 * The private constructor forces callers through getInstance, so every caller shares one object.
 */
class DesktopTeamPreferences private constructor() : TeamPreferences() {
    /**
     * userNodeForPackage keys the node by this class's package, so any code using the same package
     * node under the same OS user sees these keys.
     */
    private val prefs = Preferences.userNodeForPackage(DesktopTeamPreferences::class.java)

    override fun getMemberId(): Int? {
        // -1 comes back when the key is absent, and any value of zero or below, stored or default,
        // is reported as null.
        val id = prefs.getInt(KEY_MEMBER_ID, -1)
        return if (id <= 0) null else id
    }

    override fun setMemberId(value: Int?) {
        // Null, zero and negative values remove the key instead of storing it, matching the
        // getter's positive-only rule.
        if (value != null && value > 0) prefs.putInt(KEY_MEMBER_ID, value) else prefs.remove(KEY_MEMBER_ID)
    }

    override fun getMemberName(): String? {
        return prefs.get(KEY_MEMBER_NAME, null)
    }

    override fun setMemberName(value: String?) {
        if (value != null) prefs.put(KEY_MEMBER_NAME, value) else prefs.remove(KEY_MEMBER_NAME)
    }

    override fun getMemberEmail(): String? {
        return prefs.get(KEY_MEMBER_EMAIL, null)
    }

    override fun setMemberEmail(value: String?) {
        if (value != null) prefs.put(KEY_MEMBER_EMAIL, value) else prefs.remove(KEY_MEMBER_EMAIL)
    }

    override fun getMemberCode(): String? {
        return prefs.get(KEY_MEMBER_CODE, null)
    }

    override fun setMemberCode(value: String?) {
        if (value != null) prefs.put(KEY_MEMBER_CODE, value) else prefs.remove(KEY_MEMBER_CODE)
    }

    override fun getMemberColor(): String {
        // The elvis operator guards the platform-typed result; with a non-null default, get
        // already returns that default when the key is missing.
        return prefs.get(KEY_MEMBER_COLOR, "#8B1E2D") ?: "#8B1E2D"
    }

    override fun setMemberColor(value: String) {
        prefs.put(KEY_MEMBER_COLOR, value)
    }

    override fun getMemberSphere(): String {
        return prefs.get(KEY_MEMBER_SPHERE, "ehrenamt") ?: "ehrenamt"
    }

    override fun setMemberSphere(value: String) {
        prefs.put(KEY_MEMBER_SPHERE, value)
    }

    override fun getCanMaintainCoffee(): Boolean {
        return prefs.getBoolean(KEY_CAN_MAINTAIN_COFFEE, false)
    }

    override fun setCanMaintainCoffee(value: Boolean) {
        prefs.putBoolean(KEY_CAN_MAINTAIN_COFFEE, value)
    }

    override fun getPreferredLang(): String {
        return prefs.get(KEY_PREFERRED_LANG, "de") ?: "de"
    }

    override fun setPreferredLang(value: String) {
        prefs.put(KEY_PREFERRED_LANG, value)
    }

    override fun getActiveShiftId(): Int? {
        val id = prefs.getInt(KEY_ACTIVE_SHIFT_ID, -1)
        // Unlike the member id, only -1 means no shift, so a stored 0 or another negative is
        // returned as a real id.
        return if (id == -1) null else id
    }

    override fun setActiveShiftId(value: Int?) {
        if (value != null) prefs.putInt(KEY_ACTIVE_SHIFT_ID, value) else prefs.remove(KEY_ACTIVE_SHIFT_ID)
    }

    override fun getActiveShiftStartTime(): String? {
        return prefs.get(KEY_ACTIVE_SHIFT_START, null)
    }

    override fun setActiveShiftStartTime(value: String?) {
        if (value != null) prefs.put(KEY_ACTIVE_SHIFT_START, value) else prefs.remove(KEY_ACTIVE_SHIFT_START)
    }

    override fun getActiveShiftEndTime(): String? {
        return prefs.get(KEY_ACTIVE_SHIFT_END, null)
    }

    override fun setActiveShiftEndTime(value: String?) {
        if (value != null) prefs.put(KEY_ACTIVE_SHIFT_END, value) else prefs.remove(KEY_ACTIVE_SHIFT_END)
    }

    override fun isCashActive(): Boolean {
        return prefs.getBoolean(KEY_IS_CASH_ACTIVE, false)
    }

    override fun setCashActive(value: Boolean) {
        prefs.putBoolean(KEY_IS_CASH_ACTIVE, value)
    }

    override fun getActiveSessionId(): Long? {
        val id = prefs.getLong(KEY_ACTIVE_SESSION_ID, -1L)
        // -1L marks an absent key, and every other long, including 0, is returned as a session id.
        return if (id == -1L) null else id
    }

    override fun setActiveSessionId(value: Long?) {
        if (value != null) prefs.putLong(KEY_ACTIVE_SESSION_ID, value) else prefs.remove(KEY_ACTIVE_SESSION_ID)
    }

    override fun getOpeningFloatCents(): Int {
        // Falls back to 5000 cents when nothing is stored, and clearShift does not remove this
        // key, so a value set once carries over to later shifts.
        return prefs.getInt(KEY_OPENING_FLOAT_CENTS, 5000)
    }

    override fun setOpeningFloatCents(value: Int) {
        prefs.putInt(KEY_OPENING_FLOAT_CENTS, value)
    }

    /**
     * Removes the five shift and cash session keys; member identity, permissions, language and
     * opening float stay in place.
     */
    override fun clearShift() {
        prefs.remove(KEY_ACTIVE_SHIFT_ID)
        prefs.remove(KEY_ACTIVE_SHIFT_START)
        prefs.remove(KEY_ACTIVE_SHIFT_END)
        prefs.remove(KEY_IS_CASH_ACTIVE)
        prefs.remove(KEY_ACTIVE_SESSION_ID)
    }

    companion object {
        private const val KEY_MEMBER_ID = "key_member_id"
        private const val KEY_MEMBER_NAME = "key_member_name"
        private const val KEY_MEMBER_EMAIL = "key_member_email"
        private const val KEY_MEMBER_CODE = "key_member_code"
        private const val KEY_MEMBER_COLOR = "key_member_color"
        private const val KEY_MEMBER_SPHERE = "key_member_sphere"
        private const val KEY_CAN_MAINTAIN_COFFEE = "key_can_maintain_coffee"
        private const val KEY_PREFERRED_LANG = "key_preferred_lang"
        private const val KEY_ACTIVE_SHIFT_ID = "key_active_shift_id"
        private const val KEY_ACTIVE_SHIFT_START = "key_active_shift_start"
        private const val KEY_ACTIVE_SHIFT_END = "key_active_shift_end"
        private const val KEY_IS_CASH_ACTIVE = "key_is_cash_active"
        private const val KEY_ACTIVE_SESSION_ID = "key_active_session_id"
        private const val KEY_OPENING_FLOAT_CENTS = "key_opening_float_cents"

        // Singleton support ensuring thread safety
        @Volatile
        private var instance: DesktopTeamPreferences? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second check
         * inside the lock stops two threads that both saw null from building two objects.
         */
        fun getInstance(): DesktopTeamPreferences {
            return instance ?: synchronized(this) {
                instance ?: DesktopTeamPreferences().also { instance = it }
            }
        }
    }
}
