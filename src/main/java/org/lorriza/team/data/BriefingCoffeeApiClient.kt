/*
 * Wraps the briefing, coffee-machine and wellbeing HTTP endpoints as suspend functions that run on
 * Dispatchers.IO and report their outcome as a Result. Every request starts in openConn, which
 * builds the URL from AppConfig.baseUrl and adds the app token and active-member headers. Write
 * actions build a JSONObject payload and hand it to sendJson, which posts it, accepts any 2xx
 * status and parses the body. The GET reads open their own connection and accept only status 200.
 * The object keeps no mutable state, and each call opens its own connection.
 */
package org.lorriza.team.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.lorriza.team.data.BriefingCoffeeParsers.parseCheckin
import org.lorriza.team.data.BriefingCoffeeParsers.parseWellbeingProfile

/** Client pro getBriefingData.php, briefingAction.php a bfdTimesheetSync.php. */
object BriefingCoffeeApiClient {

    /**
     * Used for both the connect and the read timeout, so one slow request can wait up to about 16
     * seconds before failing.
     */
    private const val TIMEOUT_MS = 8000
    /**
     * A getter rather than a stored value, so AppConfig.baseUrl is read again on every request and
     * a changed base URL applies to the next call.
     */
    private val BASE_URL get() = AppConfig.baseUrl

    /**
     * Only configures the connection; nothing goes over the network until a caller writes the body
     * or reads responseCode.
     */
    private fun openConn(
        endpoint: String,
        method: String = "GET",
        memberId: Int? = null,
        memberCode: String? = null
    ): HttpURLConnection {
        // The endpoint, including any query string, is appended to the base URL as is, with no
        // separator or encoding added.
        return (URL(BASE_URL + endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = method
            val token = AppConfig.teamApiKey
            // An empty token means the header is left out entirely rather than sent blank.
            if (token.isNotEmpty()) {
                setRequestProperty("X-App-Token", token)
            }
            // Zero, negative or null ids send no X-Active-User-Id header, so the request goes out
            // without an active member.
            if (memberId != null && memberId > 0) {
                setRequestProperty("X-Active-User-Id", memberId.toString())
            }
            // Null, empty or whitespace-only codes are skipped the same way.
            if (!memberCode.isNullOrBlank()) {
                setRequestProperty("X-Active-User-Code", memberCode)
            }
        }
    }

    /**
     * Builds the failure message for a non-2xx response. It prefers the JSON "error" field, then
     * up to 160 characters of the raw body, then the bare status code.
     */
    private fun readError(conn: HttpURLConnection): String {
        val raw = try {
            // errorStream can be null when the server sent no error body, and any read failure
            // also collapses to "", so the JSON step below always gets a string.
            conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (_: Exception) { "" }
        // For a 500 with body {"error":"x"} this returns "x". A JSON body without "error" gives
        // "HTTP 500". An empty body fails to parse and drops to the catch branch.
        return try {
            JSONObject(raw).optString("error", "HTTP ${conn.responseCode}")
        } catch (_: Exception) {
            // For a 500 with an HTML page this returns the page's first 160 characters. For a
            // blank body it returns "HTTP 500".
            if (raw.isNotBlank()) raw.take(160) else "HTTP ${conn.responseCode}"
        }
    }

    /**
     * Shared by every write call. It never throws, because all exceptions become Result.failure,
     * and callers call getOrThrow inside their own runCatching to pass that failure on as their
     * own Result.
     */
    internal fun sendJson(
        path: String,
        method: String,
        payload: JSONObject?,
        memberId: Int?,
        memberCode: String?
    ): Result<JSONObject> {
        return try {
            val conn = openConn(path, method = method, memberId = memberId, memberCode = memberCode)
            // A null payload sends no body and no Content-Type. doOutput is set before
            // outputStream is opened, since output must be enabled before the body is written.
            if (payload != null) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                // Closing the writer via use flushes the UTF-8 body before responseCode is read on
                // the next line.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
            }
            // Any status from 200 through 299 counts as success, unlike the GET reads in this
            // object, which accept only exactly 200.
            if (conn.responseCode !in 200..299) {
                return Result.failure(Exception(readError(conn)))
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // An empty 2xx body, for example from a 204, becomes an empty object. A non-JSON body
            // throws here and is returned as a failure.
            Result.success(JSONObject(if (body.isBlank()) "{}" else body))
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    /**
     * Reads today's briefing with a GET and hands the whole JSON to
     * BriefingCoffeeParsers.parseBriefingToday.
     */
    suspend fun fetchTodayBriefing(
        memberId: Int?, memberCode: String?
    ): Result<BriefingTodayData> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = openConn("getBriefingData.php", memberId = memberId, memberCode = memberCode)
            conn.setRequestProperty("Accept", "application/json")
            // check throws IllegalStateException for any status other than 200, including other
            // 2xx codes, and runCatching turns it into the failure. The error body is not read
            // here.
            check(conn.responseCode == 200) { "Briefing nedostupný (${conn.responseCode})." }
            BriefingCoffeeParsers.parseBriefingToday(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }))
        }
    }

    /**
     * Posts a checkin action and returns the "checkin" object the server echoes back, parsed into
     * a ShiftCheckinRecord.
     */
    suspend fun checkIn(
        memberId: Int?,
        memberCode: String?,
        memberName: String?,
        timeSlot: String,
        isFirstShift: Boolean,
        isLastShift: Boolean
    ): Result<ShiftCheckinRecord> = withContext(Dispatchers.IO) {
        runCatching {
            // JSONObject.put with a null value removes the key, so a null memberId, memberCode or
            // memberName is left out of the payload instead of being sent as JSON null.
            val payload = JSONObject()
                .put("action", "checkin")
                .put("user_id", memberId)
                .put("user_code", memberCode)
                .put("member_name", memberName)
                .put("time_slot", timeSlot)
                .put("is_first_shift", isFirstShift)
                .put("is_last_shift", isLastShift)
            val response = sendJson("briefingAction.php", "POST", payload, memberId, memberCode).getOrThrow()
            // getJSONObject throws when "checkin" is missing or is not an object, so a 2xx reply
            // without it still ends as a failure.
            parseCheckin(response.getJSONObject("checkin"))
        }
    }

    /**
     * Changes only the flags that are passed. A null flag leaves its key out of the payload.
     */
    suspend fun updateCheckinFlags(
        checkinId: Int,
        isFirstShift: Boolean?,
        isLastShift: Boolean?,
        memberId: Int?,
        memberCode: String?
    ): Result<ShiftCheckinRecord> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "update_checkin")
                .put("checkin_id", checkinId)
                .put("user_id", memberId)
                .put("user_code", memberCode)
            // With isFirstShift = true and isLastShift = null, the payload carries is_first_shift
            // but no is_last_shift key at all.
            isFirstShift?.let { payload.put("is_first_shift", it) }
            isLastShift?.let { payload.put("is_last_shift", it) }
            val response = sendJson("briefingAction.php", "POST", payload, memberId, memberCode).getOrThrow()
            parseCheckin(response.getJSONObject("checkin"))
        }
    }

    /**
     * Returns the server's "message", or the fixed Czech fallback when the reply has no such
     * field.
     */
    suspend fun checkOut(
        checkinId: Int,
        memberId: Int?,
        memberCode: String?,
        handoverNotes: String,
        openIssues: String,
        wellbeingAcknowledged: Boolean
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "checkout")
                .put("checkin_id", checkinId)
                .put("user_id", memberId)
                .put("user_code", memberCode)
                .put("handover_notes", handoverNotes)
                .put("open_issues", openIssues)
                .put("wellbeing_acknowledged", wellbeingAcknowledged)
            // A blank 2xx body was already turned into {} by sendJson, so this path then yields
            // the fallback text.
            sendJson("briefingAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optString("message", "Předání uloženo.")
        }
    }

    /**
     * The result is the server's new "is_done" value for the task template.
     */
    suspend fun toggleTask(templateId: Int, memberId: Int?, memberCode: String?): Result<Boolean> =
        withContext(Dispatchers.IO) {
            runCatching {
                val payload = JSONObject()
                    .put("action", "toggle_task")
                    .put("template_id", templateId)
                    .put("user_id", memberId)
                    .put("user_code", memberCode)
                // optBoolean gives false when "is_done" is missing, so a reply without the field
                // reads as not done rather than as an error.
                sendJson("briefingAction.php", "POST", payload, memberId, memberCode)
                    .getOrThrow().optBoolean("is_done")
            }
        }

    /**
     * targetType has a default but comes before memberId and memberCode, so callers that skip it
     * must pass the later arguments by name. A null details is left out of the payload.
     */
    suspend fun createBriefingRequest(
        kind: String,
        priority: String,
        title: String,
        details: String?,
        targetType: String = "next_shift",
        memberId: Int?,
        memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "create_request")
                .put("kind", kind).put("priority", priority)
                .put("target_type", targetType)
                .put("title", title).put("details", details)
                .put("user_id", memberId).put("user_code", memberCode)
            // Result.success(false) means the request returned 2xx but the body lacked "success":
            // true. Transport and HTTP errors arrive as failures instead.
            sendJson("briefingAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    /**
     * Same success convention as createBriefingRequest: false means the server did not confirm,
     * and a failure means the call itself failed.
     */
    suspend fun respondToRequest(
        requestId: Int,
        status: String,
        answerText: String,
        memberId: Int?,
        memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "respond_to_request")
                .put("request_id", requestId).put("status", status)
                .put("answer_text", answerText)
                .put("user_id", memberId).put("user_code", memberCode)
            sendJson("briefingAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    /**
     * Posts an add_shopping_item action. The Boolean result is the server's "success" flag, false
     * if the field is absent.
     */
    suspend fun addShoppingItem(
        itemName: String,
        category: String,
        memberId: Int?,
        memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "add_shopping_item")
                .put("item_name", itemName).put("category", category)
                .put("user_id", memberId).put("user_code", memberCode)
            sendJson("briefingAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    /**
     * Only the item id is sent, so the server decides the new state. The result reports success,
     * not the new state.
     */
    suspend fun toggleShoppingItem(itemId: Int, memberId: Int?, memberCode: String?): Result<Boolean> =
        withContext(Dispatchers.IO) {
            runCatching {
                val payload = JSONObject()
                    .put("action", "toggle_shopping_item")
                    .put("item_id", itemId).put("user_id", memberId)
                    .put("user_code", memberCode)
                sendJson("briefingAction.php", "POST", payload, memberId, memberCode)
                    .getOrThrow().optBoolean("success")
            }
        }

    /**
     * The payload holds only checkin_id. The member travels in the headers that openConn adds from
     * memberId and memberCode.
     */
    suspend fun syncCheckinToBfdTimesheet(
        checkinId: Int, memberId: Int?, memberCode: String?
    ): Result<BfdSyncResult> = withContext(Dispatchers.IO) {
        runCatching {
            // This endpoint gets no "action" key, unlike the briefingAction.php and
            // coffeeFeedbackAction.php calls.
            val payload = JSONObject().put("checkin_id", checkinId)
            val body = sendJson("bfdTimesheetSync.php", "POST", payload, memberId, memberCode)
                .getOrThrow()
            // A missing entry gives date "", null times and zero minutes; the break minutes sit at
            // the top level, not in the entry.
            val entry = body.optJSONObject("entry") ?: JSONObject()
            // optString returns "" for a missing time, and takeIf turns that into null, so
            // BfdSyncResult never holds an empty time string.
            BfdSyncResult(
                date = entry.optString("date", ""),
                startTime = entry.optString("start_time").takeIf { it.isNotEmpty() },
                endTime = entry.optString("end_time").takeIf { it.isNotEmpty() },
                appliedBreakMinutes = body.optInt("applied_break_minutes", 0),
                istMinutes = entry.optInt("ist_minutes", 0),
                sollMinutes = entry.optInt("soll_minutes", 0)
            )
        }
    }

    // ===== Coffee (checkCoffeeInfo.php, coffeeFeedbackAction.php) =====

    suspend fun fetchCoffeeStatus(memberId: Int?, memberCode: String?): Result<CoffeeStatusData> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null or non-positive memberId fails at once without any network call.
                val id = memberId?.takeIf { it > 0 }
                    ?: throw IllegalStateException("Chybí memberId přihlášeného uživatele.")
                // The validated id goes both into the _ui_user_id query parameter and, through
                // openConn, into the X-Active-User-Id header.
                val conn = openConn(
                    "checkCoffeeInfo.php?_ui_user_id=$id",
                    memberId = id,
                    memberCode = memberCode
                )
                conn.setRequestProperty("Accept", "application/json")
                // As with the briefing read, only exactly 200 is accepted, and the failure message
                // carries the actual code.
                check(conn.responseCode == 200) { "Stav kávy nedostupný (${conn.responseCode})." }
                BriefingCoffeeParsers.parseCoffeeStatus(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }))
            }
        }

    /**
     * The checklist map is copied key by key into a nested JSON object. An empty map sends {}.
     */
    suspend fun submitCoffeeCheckin(
        displayStatus: String,
        checklist: Map<String, Boolean>,
        notes: String?,
        memberId: Int?,
        memberCode: String?
    ): Result<CoffeeActionFeedback> = withContext(Dispatchers.IO) {
        runCatching {
            val checks = JSONObject()
            checklist.forEach { (key, value) -> checks.put(key, value) }
            // fault_locked is always sent as false from this path. A null notes leaves the key
            // out.
            val payload = JSONObject()
                .put("action", "checkin")
                .put("user_id", memberId)
                .put("user_code", memberCode)
                .put("display_status", displayStatus)
                .put("checklist", checks)
                .put("notes", notes)
                .put("fault_locked", false)
            parseCoffeeFeedback(
                sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode).getOrThrow()
            )
        }
    }

    /**
     * Posts a coffee checkout with the health flag and checklist, and parses the reply with the
     * same parseCoffeeFeedback as the check-in.
     */
    suspend fun submitCoffeeCheckout(
        healthOk: Boolean,
        checklist: Map<String, Boolean>,
        notes: String?,
        memberId: Int?,
        memberCode: String?
    ): Result<CoffeeActionFeedback> = withContext(Dispatchers.IO) {
        runCatching {
            val checks = JSONObject()
            checklist.forEach { (key, value) -> checks.put(key, value) }
            val payload = JSONObject()
                .put("action", "checkout")
                .put("user_id", memberId)
                .put("user_code", memberCode)
                .put("health_ok", healthOk)
                .put("checklist", checks)
                .put("notes", notes)
            parseCoffeeFeedback(
                sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode).getOrThrow()
            )
        }
    }

    /**
     * Sends the checklist under maintenance_checklist, not checklist as the check-in and checkout
     * do.
     */
    suspend fun submitCoffeeMaintenance(
        type: String,
        checklist: Map<String, Boolean>,
        notes: String?,
        memberId: Int?,
        memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val checks = JSONObject()
            checklist.forEach { (k, v) -> checks.put(k, v) }
            val payload = JSONObject()
                .put("action", "maintenance_log")
                .put("user_id", memberId).put("user_code", memberCode)
                .put("maintenance_type", type)
                .put("maintenance_checklist", checks)
                .put("notes", notes)
            sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    /**
     * The three confirmations are sent exactly as passed; nothing here refuses a submission when
     * one of them is false.
     */
    suspend fun submitCoffeeDescaling(
        confirmRealDescaler: Boolean,
        confirmNoForbidden: Boolean,
        confirmLargeContainer: Boolean,
        agentUsed: String,
        notes: String?,
        memberId: Int?,
        memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "descaling_log")
                .put("user_id", memberId).put("user_code", memberCode)
                .put("confirm_real_descaler", confirmRealDescaler)
                .put("confirm_no_forbidden_agent", confirmNoForbidden)
                .put("confirm_large_container", confirmLargeContainer)
                .put("agent_used", agentUsed)
                .put("notes", notes)
            sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    suspend fun reportCoffeeFault(
        symptomCode: String,
        description: String?,
        lockMachine: Boolean?,
        memberId: Int?,
        memberCode: String?
    ): Result<CoffeeActionFeedback> = withContext(Dispatchers.IO) {
        runCatching {
            // lock_machine is added only when lockMachine is non-null, so null lets the server
            // apply its own default, while true or false is sent explicitly.
            val payload = JSONObject()
                .put("action", "report_fault")
                .put("user_id", memberId).put("user_code", memberCode)
                .put("symptom_code", symptomCode)
                .put("description", description)
                .apply { lockMachine?.let { put("lock_machine", it) } }
            parseCoffeeFeedback(
                sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode).getOrThrow()
            )
        }
    }

    /**
     * unlock_machine is a plain Boolean and is always sent, unlike lock_machine in
     * reportCoffeeFault.
     */
    suspend fun resolveCoffeeFault(
        faultId: Int,
        resolutionNotes: String?,
        unlockMachine: Boolean,
        memberId: Int?,
        memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "resolve_fault")
                .put("user_id", memberId).put("user_code", memberCode)
                .put("fault_id", faultId).put("unlock_machine", unlockMachine)
                .put("resolution_notes", resolutionNotes)
            sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    /**
     * Both the consumable id and the status are strings passed through unchanged.
     */
    suspend fun updateCoffeeConsumable(
        id: String, status: String, memberId: Int?, memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "update_consumable")
                .put("user_id", memberId).put("user_code", memberCode)
                .put("consumable_id", id).put("status", status)
            sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    /**
     * Sends both settings in one set_machine_config action, so a caller changing one setting must
     * still supply the current value of the other.
     */
    suspend fun updateCoffeeConfig(
        milkSystemMode: String,
        descalingAdminOnly: Boolean,
        memberId: Int?,
        memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "set_machine_config")
                .put("user_id", memberId).put("user_code", memberCode)
                .put("milk_system_mode", milkSystemMode)
                .put("descaling_admin_only", descalingAdminOnly)
            sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    /**
     * A null reason is left out of the payload. locked is always present.
     */
    suspend fun setCoffeeLock(
        locked: Boolean, reason: String?, memberId: Int?, memberCode: String?
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("action", "set_machine_lock")
                .put("user_id", memberId).put("user_code", memberCode)
                .put("locked", locked).put("reason", reason)
            sendJson("coffeeFeedbackAction.php", "POST", payload, memberId, memberCode)
                .getOrThrow().optBoolean("success")
        }
    }

    // ===== Wellbeing (briefingAction.php) =====

    suspend fun fetchMyWellbeing(
        memberId: Int?, memberCode: String?
    ): Result<WellbeingProfileData> = withContext(Dispatchers.IO) {
        runCatching {
            // error throws IllegalStateException, which gives the same no-network failure as the
            // check in fetchCoffeeStatus.
            val id = memberId?.takeIf { it > 0 } ?: error("Chybí přihlášení.")
            val conn = openConn(
                "briefingAction.php?action=get_my_wellbeing&user_id=$id",
                memberId = id,
                memberCode = memberCode
            )
            conn.setRequestProperty("Accept", "application/json")
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A reply without a "profile" object is parsed as an empty profile instead of failing.
            parseWellbeingProfile(json.optJSONObject("profile") ?: JSONObject("{}"))
        }
    }

    /**
     * Unlike fetchMyWellbeing, this does not reject a missing or non-positive memberId before
     * sending.
     */
    suspend fun saveMyWellbeing(
        availabilityMode: String,
        customHoursText: String?,
        preferredChannel: String,
        boundaryNote: String?,
        checklistProgress: Map<String, Boolean>,
        memberId: Int?,
        memberCode: String?
    ): Result<WellbeingProfileData> = withContext(Dispatchers.IO) {
        runCatching {
            val progress = JSONObject()
            checklistProgress.forEach { (key, value) -> progress.put(key, value) }
            // user_id uses JSONObject.NULL, so a null memberId is sent as an explicit JSON null.
            // The other nullable fields, such as custom_hours_text and boundary_note, are left out
            // when null.
            val payload = JSONObject()
                .put("action", "save_my_wellbeing")
                .put("user_id", memberId ?: JSONObject.NULL)
                .put("user_code", memberCode)
                .put("availability_mode", availabilityMode)
                .put("custom_hours_text", customHoursText)
                .put("preferred_channel", preferredChannel)
                .put("boundary_note", boundaryNote)
                .put("checklist_progress", progress)
            // The saved profile comes back in the response body, so callers get the stored state
            // without a second fetch.
            val body = sendJson("briefingAction.php", "POST", payload, memberId, memberCode).getOrThrow()
            parseWellbeingProfile(body.optJSONObject("profile") ?: JSONObject("{}"))
        }
    }

    /**
     * Same flow as fetchMyWellbeing, but for the get_team_wellbeing action, returning one entry
     * per team member.
     */
    suspend fun fetchTeamWellbeing(
        memberId: Int?, memberCode: String?
    ): Result<List<TeamWellbeingMember>> = withContext(Dispatchers.IO) {
        runCatching {
            val id = memberId?.takeIf { it > 0 } ?: error("Chybí přihlášení.")
            val conn = openConn(
                "briefingAction.php?action=get_team_wellbeing&user_id=$id",
                memberId = id,
                memberCode = memberCode
            )
            conn.setRequestProperty("Accept", "application/json")
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            // The whole response object goes to the parser, not a sub-object, so the parser reads
            // the team list itself.
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A missing "team" array gives an empty list.
            BriefingCoffeeParsers.parseTeamWellbeing(json)
        }
    }
}
