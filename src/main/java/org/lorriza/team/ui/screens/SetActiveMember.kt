/*
 * Makes a team member the active one by copying their fields into the preferences, closing the
 * member picker and showing a confirmation toast.
 */
package org.lorriza.team.ui.screens

import org.lorriza.team.ui.Toast

internal class SetActiveMember(
    private val prefs: org.lorriza.team.data.TeamPreferences,
    private val member: org.lorriza.team.data.TeamMember,
    private val context: Any?,
    private val showMemberPicker: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        prefs.memberId = member.id
        prefs.memberName = member.name
        prefs.memberCode = member.shortCode
        prefs.memberColor = member.color
        prefs.memberEmail = member.email
        prefs.memberSphere = member.sphere
        prefs.canMaintainCoffee = member.canMaintainCoffee
        // The picker is hidden only after the preferences hold the new member.
        showMemberPicker.value = false
        Toast.makeText(context, "Aktiv: ${member.name}", Toast.LENGTH_SHORT).show()
    }
}
