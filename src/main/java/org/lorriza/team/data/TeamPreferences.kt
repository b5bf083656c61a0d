/*
 * Declares the store for the active member's identity and permissions, the chosen language, the
 * running shift and the cash state, reached through the one instance in the companion. Each
 * setting has an abstract getter and setter pair plus a property that forwards to that pair, so an
 * implementation overrides only the functions and both call styles stay in step. MainApp reads
 * cashActive to choose its start tab and writes preferredLang when a language chip is clicked.
 */
package org.lorriza.team.data

/**
 * Local settings of the active member and the running shift. Implementations override the
 * getX()/setX() functions; callers may also use the property form (prefs.memberId), which reads
 * and writes through the same functions.
 */
abstract class TeamPreferences {
    /**
     * Null means no member is chosen, which makes the briefing open its member picker.
     */
    abstract fun getMemberId(): Int?
    abstract fun setMemberId(value: Int?)
    abstract fun getMemberName(): String?
    abstract fun setMemberName(value: String?)
    abstract fun getMemberEmail(): String?
    abstract fun setMemberEmail(value: String?)
    abstract fun getMemberCode(): String?
    abstract fun setMemberCode(value: String?)
    /**
     * Non-null, unlike name and email: implementations must return a value even before a member is
     * chosen.
     */
    abstract fun getMemberColor(): String
    abstract fun setMemberColor(value: String)
    abstract fun getMemberSphere(): String
    abstract fun setMemberSphere(value: String)
    abstract fun getCanMaintainCoffee(): Boolean
    abstract fun setCanMaintainCoffee(value: Boolean)
    /**
     * MainApp stores "de" or "pl" here; the briefing treats only "pl" as Polish.
     */
    abstract fun getPreferredLang(): String
    abstract fun setPreferredLang(value: String)
    abstract fun getActiveShiftId(): Int?
    abstract fun setActiveShiftId(value: Int?)
    abstract fun getActiveShiftStartTime(): String?
    abstract fun setActiveShiftStartTime(value: String?)
    abstract fun getActiveShiftEndTime(): String?
    abstract fun setActiveShiftEndTime(value: String?)
    /**
     * The Boolean getter uses the is prefix; the matching property is cashActive.
     */
    abstract fun isCashActive(): Boolean
    abstract fun setCashActive(value: Boolean)
    abstract fun getActiveSessionId(): Long?
    abstract fun setActiveSessionId(value: Long?)
    /**
     * An amount in cents, like CashSession.openingFloatCents.
     */
    abstract fun getOpeningFloatCents(): Int
    abstract fun setOpeningFloatCents(value: Int)
    abstract fun clearShift()

    var memberId: Int?
        @JvmName("memberIdProperty") get() = getMemberId()
        @JvmName("memberIdProperty") set(value) = setMemberId(value)
    var memberName: String?
        @JvmName("memberNameProperty") get() = getMemberName()
        @JvmName("memberNameProperty") set(value) = setMemberName(value)
    var memberEmail: String?
        @JvmName("memberEmailProperty") get() = getMemberEmail()
        @JvmName("memberEmailProperty") set(value) = setMemberEmail(value)
    var memberCode: String?
        @JvmName("memberCodeProperty") get() = getMemberCode()
        @JvmName("memberCodeProperty") set(value) = setMemberCode(value)
    var memberColor: String
        @JvmName("memberColorProperty") get() = getMemberColor()
        @JvmName("memberColorProperty") set(value) = setMemberColor(value)
    var memberSphere: String
        @JvmName("memberSphereProperty") get() = getMemberSphere()
        @JvmName("memberSphereProperty") set(value) = setMemberSphere(value)
    var canMaintainCoffee: Boolean
        @JvmName("canMaintainCoffeeProperty") get() = getCanMaintainCoffee()
        @JvmName("canMaintainCoffeeProperty") set(value) = setCanMaintainCoffee(value)
    var preferredLang: String
        @JvmName("preferredLangProperty") get() = getPreferredLang()
        @JvmName("preferredLangProperty") set(value) = setPreferredLang(value)
    var activeShiftId: Int?
        @JvmName("activeShiftIdProperty") get() = getActiveShiftId()
        @JvmName("activeShiftIdProperty") set(value) = setActiveShiftId(value)
    var activeShiftStartTime: String?
        @JvmName("activeShiftStartTimeProperty") get() = getActiveShiftStartTime()
        @JvmName("activeShiftStartTimeProperty") set(value) = setActiveShiftStartTime(value)
    var activeShiftEndTime: String?
        @JvmName("activeShiftEndTimeProperty") get() = getActiveShiftEndTime()
        @JvmName("activeShiftEndTimeProperty") set(value) = setActiveShiftEndTime(value)
    var cashActive: Boolean
        @JvmName("cashActiveProperty") get() = isCashActive()
        @JvmName("cashActiveProperty") set(value) = setCashActive(value)
    var activeSessionId: Long?
        @JvmName("activeSessionIdProperty") get() = getActiveSessionId()
        @JvmName("activeSessionIdProperty") set(value) = setActiveSessionId(value)
    var openingFloatCents: Int
        @JvmName("openingFloatCentsProperty") get() = getOpeningFloatCents()
        @JvmName("openingFloatCentsProperty") set(value) = setOpeningFloatCents(value)

    /**
     * Reading instance before main() assigns it throws UninitializedPropertyAccessException.
     */
    companion object {
        /** Set by main() before the window is composed. */
        lateinit var instance: TeamPreferences
    }
}
