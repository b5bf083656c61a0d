/*
 * Turns JSON payloads for the daily briefing, the coffee machine's status and team wellbeing into
 * the app's data records, using org.json. Each public function takes one already parsed JSONObject
 * and builds its result in a single pass. parseCheckin and parseInterval are reused for nested
 * shift and interval objects. Missing arrays and objects are replaced by empty ones, so absent
 * sections become empty lists or defaults. Required id lookups and getJSONObject on array items
 * throw JSONException, which aborts the whole parse. No state is kept between calls, so they may
 * happen in any order.
 */
package org.lorriza.team.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields; every function depends only on its argument.
 */
object BriefingCoffeeParsers {

    /**
     * Maps one shift check-in object; used for active-on-site entries, recent handovers and the
     * caller's own active and last check-in. Integer flags count as true only when exactly 1, so 2
     * or a missing key gives false. member_id becomes null when absent or JSON null, instead of
     * the 0 that optInt would return. For the three optional text fields, the isNull check makes
     * an explicit JSON null map to Kotlin null, the same as a missing or empty string.
     */
    fun parseCheckin(obj: JSONObject): ShiftCheckinRecord =
        ShiftCheckinRecord(
            id = obj.optInt("id", 0),
            memberId = if (obj.isNull("member_id")) null else obj.optInt("member_id"),
            memberName = obj.optString("member_name", ""),
            memberShortCode = obj.optString("member_short_code", ""),
            date = obj.optString("date", ""),
            timeSlot = obj.optString("time_slot", "8-15"),
            isFirstShift = obj.optInt("is_first_shift", 0) == 1,
            isLastShift = obj.optInt("is_last_shift", 0) == 1,
            checkedInAt = obj.optString("checked_in_at", ""),
            checkedOutAt = obj.optString("checked_out_at")
                .takeIf { it.isNotEmpty() && !obj.isNull("checked_out_at") },
            status = obj.optString("status", "active"),
            handoverNotes = obj.optString("handover_notes")
                .takeIf { it.isNotEmpty() && !obj.isNull("handover_notes") },
            openIssues = obj.optString("open_issues")
                .takeIf { it.isNotEmpty() && !obj.isNull("open_issues") },
            wellbeingAcknowledged = obj.optInt("wellbeing_acknowledged", 0) == 1,
            timesheetSynced = obj.optInt("timesheet_synced", 0) == 1,
        )

    /**
     * Builds the daily briefing with a separate pass for each section: tasks, requests, recent
     * handovers, shopping list, the events and lock periods nested under live_signals, and
     * emergency contacts. Each array falls back to an empty JSONArray. A response holding only
     * date fields therefore still yields a record, with every list empty.
     */
    fun parseBriefingToday(json: JSONObject): BriefingTodayData {
        val tasksList = buildList {
            val arr = json.optJSONArray("tasks") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an entry is not an object, and getInt on id throws if id
                // is missing, so one bad task fails the whole briefing parse.
                val t = arr.getJSONObject(i)
                // completion is optional. When it is absent, comp is null and both completion
                // fields become null, while completed still comes from the task's own flag.
                val comp = t.optJSONObject("completion")
                add(
                    BriefingTaskItem(
                        id = t.getInt("id"),
                        titleDe = t.optString("title_de", ""),
                        titlePl = t.optString("title_pl").takeIf { it.isNotEmpty() && !t.isNull("title_pl") },
                        descriptionDe = t.optString("description_de")
                            .takeIf { it.isNotEmpty() && !t.isNull("description_de") },
                        descriptionPl = t.optString("description_pl")
                            .takeIf { it.isNotEmpty() && !t.isNull("description_pl") },
                        category = t.optString("category", "cafe"),
                        triggerType = t.optString("trigger_type", "always"),
                        triggerReason = t.optString("trigger_reason", ""),
                        season = t.optString("season", "all"),
                        completed = t.optBoolean("completed", false),
                        completedByCode = comp?.optString("completed_by_code")?.takeIf { it.isNotEmpty() },
                        completedAt = comp?.optString("completed_at")?.takeIf { it.isNotEmpty() },
                    )
                )
            }
        }

        // Requests default to kind task, priority normal and status open, and the creator name
        // falls back to Team when absent.
        val reqs = buildList {
            val arr = json.optJSONArray("requests") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                add(
                    BriefingRequestItem(
                        id = r.getInt("id"),
                        kind = r.optString("kind", "task"),
                        priority = r.optString("priority", "normal"),
                        title = r.optString("title", ""),
                        details = r.optString("details").takeIf { it.isNotEmpty() && !r.isNull("details") },
                        status = r.optString("status", "open"),
                        createdByName = r.optString("created_by_name", "Team"),
                        createdBySphere = r.optString("created_by_sphere", ""),
                        answerText = r.optString("answer_text")
                            .takeIf { it.isNotEmpty() && !r.isNull("answer_text") },
                        answeredByName = r.optString("answered_by_name")
                            .takeIf { it.isNotEmpty() && !r.isNull("answered_by_name") },
                    )
                )
            }
        }

        // Handover entries share the check-in shape, so each one is mapped by parseCheckin.
        val handovers = buildList {
            val arr = json.optJSONArray("recent_handovers") ?: JSONArray()
            for (i in 0 until arr.length()) add(parseCheckin(arr.getJSONObject(i)))
        }

        // Shopping items require an integer id. Category defaults to sonstiges, and a missing or
        // null quantity hint becomes null.
        val shopping = buildList {
            val arr = json.optJSONArray("shopping_list") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                add(
                    ShoppingItem(
                        id = s.getInt("id"),
                        itemName = s.optString("item_name", ""),
                        category = s.optString("category", "sonstiges"),
                        quantityHint = s.optString("quantity_hint")
                            .takeIf { it.isNotEmpty() && !s.isNull("quantity_hint") },
                        status = s.optString("status", "open"),
                        addedByName = s.optString("added_by_name", ""),
                    )
                )
            }
        }

        // live_signals groups events and lock periods. When it is absent, an empty object stands
        // in, so both lists below come out empty without a null check.
        val signals = json.optJSONObject("live_signals") ?: JSONObject()
        val events = buildList {
            val arr = signals.optJSONArray("events") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // An event without an id gets its array position as its id; for example, the third
                // entry becomes "2".
                val e = arr.getJSONObject(i)
                add(
                    LiveBriefingEvent(
                        id = e.optString("id", i.toString()),
                        summary = e.optString("summary", ""),
                        startTime = e.optString("start_time")
                            .takeIf { it.isNotEmpty() && !e.isNull("start_time") },
                    )
                )
            }
        }
        // Lock periods keep only the title and reason type; any other fields of each entry are
        // ignored.
        val locks = buildList {
            val arr = signals.optJSONArray("lock_periods") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val l = arr.getJSONObject(i)
                add(
                    LiveBriefingLock(
                        title = l.optString("title", ""),
                        reasonType = l.optString("reason_type", ""),
                    )
                )
            }
        }

        // Contacts carry German and Polish role labels. Every field defaults to an empty string,
        // so the only entry that makes this section throw is one that is not an object.
        val contacts = buildList {
            val arr = json.optJSONArray("emergency_contacts") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                add(
                    EmergencyContactItem(
                        roleDe = c.optString("role_de", ""),
                        rolePl = c.optString("role_pl", ""),
                        phone = c.optString("phone", ""),
                        note = c.optString("note", ""),
                    )
                )
            }
        }

        // inferred_shift defaults to an empty object. The inferred flags then become false and the
        // slot becomes 8-15, the same default parseCheckin uses for time_slot.
        val inferred = json.optJSONObject("inferred_shift") ?: JSONObject()

        return BriefingTodayData(
            date = json.optString("date", ""),
            berlinTime = json.optString("berlin_time", ""),
            season = json.optString("season", "summer"),
            showPosInBriefing = json.optBoolean("show_pos_in_briefing", false),
            activeOnSite = buildList {
                // Active-on-site entries are parsed inline inside the record constructor, the same
                // way as recent handovers.
                val arr = json.optJSONArray("active_on_site") ?: JSONArray()
                for (i in 0 until arr.length()) add(parseCheckin(arr.getJSONObject(i)))
            },
            myActiveCheckin = json.optJSONObject("my_active_checkin")?.let { parseCheckin(it) },
            myLastCheckinToday = json.optJSONObject("my_last_checkin_today")?.let { parseCheckin(it) },
            inferredFirstShift = inferred.optBoolean("is_first_shift", false),
            inferredLastShift = inferred.optBoolean("is_last_shift", false),
            inferredSlot = inferred.optString("time_slot", "8-15"),
            tasks = tasksList,
            requests = reqs,
            recentHandovers = handovers,
            shoppingList = shopping,
            eventsToday = events,
            lockPeriodsToday = locks,
            emergencyContacts = contacts,
        )
    }

    /**
     * Takes a nullable object because the weekly, monthly or descaling entry may be missing. With
     * null, every field takes its default: a 7-day interval, unknown elapsed days, 0 days
     * remaining, status due and no due date. daysElapsed stays null when the key is missing or
     * JSON null, so a real 0 can be told apart from no data.
     */
    private fun parseInterval(obj: JSONObject?): CoffeeIntervalDue =
        CoffeeIntervalDue(
            intervalDays = obj?.optInt("interval_days", 7) ?: 7,
            daysElapsed = if (obj != null && !obj.isNull("days_elapsed")) obj.optInt("days_elapsed") else null,
            daysRemaining = obj?.optInt("days_remaining", 0) ?: 0,
            status = obj?.optString("status", "due") ?: "due",
            dueDate = if (obj == null) null else obj.optString("due_date")
                .takeIf { it.isNotEmpty() && !obj.isNull("due_date") },
        )

    /**
     * Builds the coffee machine's status from config, intervals, open faults, consumables and the
     * red-flag symptom map. A missing config or intervals object falls back to an empty one, so
     * every config field and all three intervals still get their defaults.
     */
    fun parseCoffeeStatus(json: JSONObject): CoffeeStatusData {
        val cfgObj = json.optJSONObject("config") ?: JSONObject()
        // effective_status falls back to status, which itself falls back to ready. With neither
        // key present both fields read ready, and they can differ only when both keys are present.
        // Integer flags count as true only when exactly 1.
        val config = CoffeeMachineConfigData(
            machineModel = cfgObj.optString("machine_model", "Saeco SM6580/00 GranAroma"),
            usesAquaClean = cfgObj.optInt("uses_aquaclean", 0) == 1,
            status = cfgObj.optString("status", "ready"),
            effectiveStatus = cfgObj.optString("effective_status", cfgObj.optString("status", "ready")),
            lockReason = cfgObj.optString("lock_reason").takeIf { it.isNotEmpty() && !cfgObj.isNull("lock_reason") },
            lockedBy = cfgObj.optString("locked_by").takeIf { it.isNotEmpty() && !cfgObj.isNull("locked_by") },
            milkSystemMode = cfgObj.optString("milk_system_mode", "external_locked"),
            descalingAdminOnly = cfgObj.optInt("descaling_admin_only", 0) == 1,
            lastCheckinAt = cfgObj.optString("last_checkin_at")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_checkin_at") },
            lastCheckinBy = cfgObj.optString("last_checkin_by")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_checkin_by") },
            lastCheckoutAt = cfgObj.optString("last_checkout_at")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_checkout_at") },
            lastCheckoutBy = cfgObj.optString("last_checkout_by")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_checkout_by") },
            lastWeeklyAt = cfgObj.optString("last_weekly_at")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_weekly_at") },
            lastMonthlyAt = cfgObj.optString("last_monthly_at")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_monthly_at") },
            lastDescalingAt = cfgObj.optString("last_descaling_at")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_descaling_at") },
            lastDescalingAgent = cfgObj.optString("last_descaling_agent")
                .takeIf { it.isNotEmpty() && !cfgObj.isNull("last_descaling_agent") },
        )
        // ivObj is read when the three intervals are built at the end; a missing weekly, monthly
        // or descaling entry reaches parseInterval as null.
        val ivObj = json.optJSONObject("intervals") ?: JSONObject()
        // Open faults require an integer id; severity defaults to medium and status to open.
        val faults = buildList {
            val arr = json.optJSONArray("open_faults") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val f = arr.getJSONObject(i)
                add(
                    CoffeeFaultItem(
                        id = f.getInt("id"),
                        symptomCode = f.optString("symptom_code", ""),
                        severity = f.optString("severity", "medium"),
                        title = f.optString("title", ""),
                        description = f.optString("description").takeIf { it.isNotEmpty() && !f.isNull("description") },
                        status = f.optString("status", "open"),
                        reportedByName = f.optString("reported_by_name", ""),
                        createdAt = f.optString("created_at", ""),
                    )
                )
            }
        }
        // Unlike the other lists, consumable ids are read with getString, which throws when id is
        // missing and fails the whole status parse.
        val consumables = buildList {
            val arr = json.optJSONArray("consumables") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                add(
                    CoffeeConsumableItem(
                        id = c.getString("id"),
                        nameDe = c.optString("name_de", ""),
                        namePl = c.optString("name_pl", ""),
                        articleRef = c.optString("article_ref").takeIf { it.isNotEmpty() && !c.isNull("article_ref") },
                        status = c.optString("status", "ok"),
                        requiresMilkSystem = c.optInt("requires_milk_system", 0) == 1,
                        isSparePart = c.optInt("is_spare_part", 0) == 1,
                        updatedBy = c.optString("updated_by").takeIf { it.isNotEmpty() && !c.isNull("updated_by") },
                    )
                )
            }
        }
        // Red-flag symptoms arrive as an object keyed by symptom code rather than an array. Each
        // key becomes the code and also the fallback for both titles; for example, a key "leak"
        // with no titles gives titleDe and titlePl "leak". Values that are not objects are skipped
        // by the continue.
        val redFlags = buildList {
            val symObj = json.optJSONObject("red_flag_symptoms")
            if (symObj != null) {
                val keys = symObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val spec = symObj.optJSONObject(key) ?: continue
                    add(
                        RedFlagSymptomSpec(
                            code = key,
                            titleDe = spec.optString("title_de", key),
                            titlePl = spec.optString("title_pl", key),
                            severity = spec.optString("severity", "medium"),
                            autoLockRecommended = spec.optBoolean("auto_lock_recommended", false),
                            instructionDe = spec.optString("instruction_de", ""),
                            instructionPl = spec.optString("instruction_pl", ""),
                        )
                    )
                }
            }
        }

        // The admin flag defaults to false when absent, and the three intervals are built from
        // ivObj here.
        return CoffeeStatusData(
            isMaintenanceAdmin = json.optBoolean("is_maintenance_admin", false),
            config = config,
            weeklyInterval = parseInterval(ivObj.optJSONObject("weekly")),
            monthlyInterval = parseInterval(ivObj.optJSONObject("monthly")),
            descalingInterval = parseInterval(ivObj.optJSONObject("descaling")),
            openFaults = faults,
            consumables = consumables,
            redFlagSymptoms = redFlags,
        )
    }

    /**
     * Reads the profile from a nested profile object when one is present, otherwise from the
     * top-level object itself, so both wrapped and bare responses parse.
     */
    fun parseWellbeingProfile(json: JSONObject): WellbeingProfileData {
        val p = json.optJSONObject("profile") ?: json
        val checkObj = p.optJSONObject("checklist_progress") ?: JSONObject()
        // Keeps every key of checklist_progress. A value that optBoolean cannot read as a boolean
        // is stored as false. The map is built fresh on each call and handed to the record.
        val progress = mutableMapOf<String, Boolean>()
        val keys = checkObj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            progress[k] = checkObj.optBoolean(k, false)
        }
        return WellbeingProfileData(
            memberId = if (p.isNull("member_id")) null else p.optInt("member_id"),
            availabilityMode = p.optString("availability_mode", "shifts_only"),
            customHoursText = p.optString("custom_hours_text").takeIf { it.isNotEmpty() && !p.isNull("custom_hours_text") },
            preferredChannel = p.optString("preferred_channel", "portal"),
            boundaryNote = p.optString("boundary_note").takeIf { it.isNotEmpty() && !p.isNull("boundary_note") },
            checklistProgress = progress,
        )
    }

    /**
     * Returns one entry per item of the team array, in array order, or an empty list when team is
     * absent. Unlike the other list parsers, no field here is required: memberId defaults to 0,
     * sphere to ehrenamt and color to a fixed hex string.
     */
    fun parseTeamWellbeing(json: JSONObject): List<TeamWellbeingMember> {
        return buildList {
            val arr = json.optJSONArray("team") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                add(
                    TeamWellbeingMember(
                        memberId = m.optInt("member_id", 0),
                        name = m.optString("name", ""),
                        shortCode = m.optString("short_code", ""),
                        sphere = m.optString("sphere", "ehrenamt"),
                        color = m.optString("color", "#8B1E2D"),
                        checkedInNow = m.optBoolean("checked_in_now", false),
                        availabilityMode = m.optString("availability_mode", "shifts_only"),
                        customHoursText = m.optString("custom_hours_text")
                            .takeIf { it.isNotEmpty() && !m.isNull("custom_hours_text") },
                        preferredChannel = m.optString("preferred_channel", "portal"),
                        boundaryNote = m.optString("boundary_note")
                            .takeIf { it.isNotEmpty() && !m.isNull("boundary_note") },
                    )
                )
            }
        }
    }
}
