#!/usr/bin/env python3
"""Stand-in for the association's team portal, for local runs and the project's tests.

The real portal can't be reached here. This small HTTP server answers the endpoints that the
app's ApiClient, the members of BriefingCoffeeApiClient and AppUpdateChecker call, with the JSON
fields their parsers read. Its state starts from seed.json (beside this file, never written back),
lives in memory and changes with every request, so what the app changes comes back changed on the
next load. "Today" is the machine's local date; the seed's times of day are placed on it at start.

    python3 stubs/portal.py --port 8765 [--key KEY] [--seed FILE] [--version-code N]

With --key every request except version.json (AppUpdateChecker sends no token) must carry the
matching X-App-Token header. Python 3 standard library only.
"""

import argparse
import json
import re
import sys
import threading
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

MAINTENANCE_ADMIN_SPHERES = {"verwaltung", "vorstand", "admin", "technik"}
# Same agents that CoffeeSafetyValidator refuses in the app.
FORBIDDEN_AGENT = re.compile(r"(essig|zitronens[äa]ure|nur\s*wasser|leitungswasser)", re.IGNORECASE)
TRANSACTION_TOTALS = {
    "SALE": "total_sales_cents",
    "DONATION": "total_donations_cents",
    "LIBRARY_FEE": "total_library_fees_cents",
    "PAYOUT": "total_payouts_cents",
}
LOAN_DAYS = 21
DEFAULT_FLOAT_CENTS = 5000


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def fail(status, message):
    raise ApiError(status, message)


def now():
    return datetime.now().replace(microsecond=0)


def stamp(dt):
    return dt.strftime("%Y-%m-%d %H:%M:%S")


def today_iso():
    return date.today().isoformat()


def at_time(day, hhmm):
    """Places a seed time of day ("08:00") on the given date."""
    hour, minute = (int(part) for part in hhmm.split(":"))
    return datetime(day.year, day.month, day.day, hour, minute)


def parse_stamp(text):
    return datetime.strptime(text, "%Y-%m-%d %H:%M:%S")


def required_break_minutes(gross_minutes):
    # Mirrors BfdBreakCalculator.requiredBreakMinutes: strictly over 6 h -> 30, over 9 h -> 45.
    if gross_minutes > 9 * 60:
        return 45
    if gross_minutes > 6 * 60:
        return 30
    return 0


def slot_minutes(time_slot):
    """Length of a slot such as "8-15" in minutes, or None for other slot names."""
    match = re.fullmatch(r"\s*(\d{1,2})\s*-\s*(\d{1,2})\s*", time_slot or "")
    if not match:
        return None
    return max(0, (int(match.group(2)) - int(match.group(1))) * 60)


# ----- reading request fields -----

def text_field(body, key):
    value = body.get(key)
    if value is None:
        return None
    value = str(value).strip()
    return value or None


def need_text(body, key):
    value = text_field(body, key)
    if value is None:
        fail(400, f"Feld '{key}' fehlt.")
    return value


def int_field(body, key, required=True):
    value = body.get(key)
    if value is None and not required:
        return None
    if isinstance(value, int) and not isinstance(value, bool):
        return value
    if isinstance(value, str) and re.fullmatch(r"-?\d+", value.strip()):
        return int(value)
    fail(400, f"Feld '{key}' fehlt oder ist keine Zahl.")


def flag(body, key, default=False):
    value = body.get(key, default)
    if isinstance(value, str):
        return value.strip().lower() in ("1", "true", "yes")
    return bool(value)


class Portal:
    """All of the portal's state, built from the seed; every public method runs under one lock."""

    def __init__(self, seed, port, version_code=None):
        self.lock = threading.Lock()
        self.port = port
        today = date.today()
        self.members = [dict(m) for m in seed["members"]]

        self.shifts = []
        for s in seed["shifts"]:
            shift = dict(s)
            shift["date"] = today.isoformat()
            shift.setdefault("hours", self._hours(shift.get("start_time"), shift.get("end_time")))
            self.shifts.append(shift)
        self.events = []
        for e in seed["events"]:
            event = {k: v for k, v in e.items() if k != "slots"}
            event["date"] = today.isoformat()
            event["start_time"] = at_time(today, e["start_time"]).strftime("%Y-%m-%dT%H:%M:%S")
            event["end_time"] = at_time(today, e["end_time"]).strftime("%Y-%m-%dT%H:%M:%S")
            event["slots"] = [dict(slot, assigned_members=list(slot.get("assigned_members", [])))
                              for slot in e.get("slots", [])]
            self.events.append(event)

        b = seed["briefing"]
        self.show_pos = bool(b.get("show_pos_in_briefing", False))
        self.task_templates = [dict(t) for t in b["task_templates"]]
        self.task_done = {}  # (date, template_id) -> completion
        self.requests = [dict({"status": "open", "target_type": "next_shift", "answer_text": None,
                               "answered_by_name": None}, **r) for r in b["requests"]]
        self.shopping = [dict({"status": "open", "quantity_hint": None}, **x) for x in b["shopping_items"]]
        self.lock_periods = [dict(l) for l in b.get("lock_periods", [])]
        self.emergency_contacts = [dict(c) for c in b.get("emergency_contacts", [])]
        self.checkins = []
        for c in b.get("checkins", []):
            member = self.member_by_id(c["member_id"])
            day = today + timedelta(days=c.get("day_offset", 0))
            row = self._new_checkin(c["id"], member, day, c.get("time_slot", "8-15"),
                                    at_time(day, c["checked_in_at"]), False, False)
            if c.get("checked_out_at"):
                row.update(checked_out_at=stamp(at_time(day, c["checked_out_at"])), status="closed",
                           handover_notes=c.get("handover_notes"), open_issues=c.get("open_issues"),
                           wellbeing_acknowledged=1)
            self.checkins.append(row)
        self.wellbeing = {m["id"]: {
            "member_id": m["id"], "availability_mode": "shifts_only", "custom_hours_text": None,
            "preferred_channel": "portal", "boundary_note": None, "checklist_progress": {},
        } for m in self.members}

        c = seed["coffee"]
        self.coffee = {
            "machine_model": c.get("machine_model", "Saeco SM6580/00 GranAroma"),
            "uses_aquaclean": bool(c.get("uses_aquaclean", False)),
            "locked": False, "lock_reason": None, "locked_by": None,
            "milk_system_mode": c.get("milk_system_mode", "external_locked"),
            "descaling_admin_only": bool(c.get("descaling_admin_only", False)),
            "last_checkin_at": None, "last_checkin_by": None,
            "last_checkout_at": None, "last_checkout_by": None,
            "last_descaling_agent": c.get("last_descaling_agent"),
        }
        self.intervals = {}
        for kind, spec in c["intervals"].items():
            self.intervals[kind] = {"interval_days": spec["interval_days"], "warn_days": spec.get("warn_days", 0)}
            last = spec.get("last_days_ago")
            self.coffee[f"last_{kind}_at"] = (
                stamp(at_time(today - timedelta(days=last), "10:00")) if last is not None else None)
        self.consumables = [dict(x, updated_by=x.get("updated_by")) for x in c["consumables"]]
        self.symptoms = {code: dict(spec) for code, spec in c["red_flag_symptoms"].items()}
        self.faults = [dict(f) for f in c.get("open_faults", [])]

        self.articles = [dict(a) for a in seed["articles"]]
        self.sessions = []
        self.last_base_cents = DEFAULT_FLOAT_CENTS  # base retained by the last closed session
        self.transactions = []
        self.books = []
        for bk in seed["books"]:
            book = {k: bk.get(k) for k in ("isbn", "title", "author", "category", "shelf_location")}
            book["lent_to"] = bk.get("lent_to")
            book["due_date"] = ((today + timedelta(days=bk.get("due_in_days", LOAN_DAYS))).isoformat()
                                if book["lent_to"] else None)
            self.books.append(book)
        self.club_members = [dict(m) for m in seed["club_members"]]
        self.serials = {}

        v = seed["version"]
        code = version_code if version_code is not None else int(v["versionCode"])
        name = v["versionName"] if version_code is None else f"1.0.{code}"
        base = f"http://127.0.0.1:{port}/downloads/"
        self.version = {"versionCode": code, "versionName": name, "tag": f"v{name}",
                        "msiUrl": base + v.get("msi_file", "desktop-setup.msi"),
                        "apkUrl": base + v.get("apk_file", "app-release.apk")}

    # ----- small helpers -----

    @staticmethod
    def next_id(existing, floor=0):
        """Next id above every id the seed or earlier requests used."""
        return max([row["id"] for row in existing] + [floor]) + 1

    def serial(self, kind):
        """Ids of records the portal only hands out (slot assignments, inventories)."""
        self.serials[kind] = self.serials.get(kind, 0) + 1
        return self.serials[kind]

    @staticmethod
    def _hours(start, end):
        if not start or not end:
            return None
        sh, sm = (int(x) for x in start.split(":"))
        eh, em = (int(x) for x in end.split(":"))
        return round(((eh * 60 + em) - (sh * 60 + sm)) / 60, 2)

    def member_by_id(self, member_id):
        return next((m for m in self.members if m["id"] == member_id), None)

    def member_by_name(self, name):
        return next((m for m in self.members if m["name"].lower() == (name or "").strip().lower()), None)

    def identify(self, headers, body, query):
        """The active member from body user_id/user_code, the query or the X-Active-User-* headers."""
        raw_id = body.get("user_id")
        if raw_id is None:
            raw_id = (query.get("user_id") or query.get("_ui_user_id") or [None])[0]
        if raw_id is None:
            raw_id = headers.get("X-Active-User-Id")
        code = text_field(body, "user_code") or (headers.get("X-Active-User-Code") or "").strip() or None
        if raw_id is not None:
            member_id = int_field({"user_id": raw_id}, "user_id")
            member = self.member_by_id(member_id)
            if member is None:
                fail(404, f"Unbekanntes Mitglied: {member_id}.")
            return member
        if code is not None:
            member = next((m for m in self.members if (m.get("short_code") or "").lower() == code.lower()), None)
            if member is None:
                fail(404, f"Unbekanntes Mitgliedskürzel: {code}.")
            return member
        return None

    def need_member(self, headers, body, query):
        member = self.identify(headers, body, query)
        if member is None:
            fail(400, "Kein aktives Mitglied angegeben.")
        return member

    @staticmethod
    def is_admin(member):
        return bool(member) and (bool(member.get("can_maintain_coffee"))
                                 or (member.get("sphere") or "").strip().lower() in MAINTENANCE_ADMIN_SPHERES)

    def find(self, rows, key, value, what):
        row = next((r for r in rows if r.get(key) == value), None)
        if row is None:
            fail(404, f"{what} {value} nicht gefunden.")
        return row

    # ----- roster, members (getTodayRoster.php, assignEventSlot.php, getMembers.php) -----

    def get_roster(self, ctx):
        # Not filtered by date: every shift and event was placed on the start day, so a run that
        # passes midnight keeps showing them.
        shifts = []
        for s in self.shifts:
            member = self.member_by_name(s["member_name"])
            shifts.append(dict(s, member_color=member["color"] if member else None))
        return {"shifts": shifts, "events": self.events}

    def assign_slot(self, ctx):
        body = ctx["body"]
        slot_id = int_field(body, "slot_id")
        name = need_text(body, "member_name")
        member_id = int_field(body, "member_id", required=False)
        member = self.member_by_id(member_id) if member_id is not None else self.member_by_name(name)
        if member_id is not None and member is None:
            fail(404, f"Unbekanntes Mitglied: {member_id}.")
        event, slot = next(((e, s) for e in self.events for s in e["slots"] if s["id"] == slot_id), (None, None))
        if slot is None:
            fail(404, f"Slot {slot_id} nicht gefunden.")
        if any(n.lower() == name.lower() for n in slot["assigned_members"]):
            fail(409, f"{name} ist in diesem Slot schon eingetragen.")
        if len(slot["assigned_members"]) >= slot.get("required_helpers", 1):
            fail(409, "Dieser Slot ist bereits voll.")
        slot["assigned_members"].append(name)
        shift_id = self.next_id(self.shifts)
        start = slot.get("start_time") or event["start_time"][11:16]
        end = slot.get("end_time") or event["end_time"][11:16]
        self.shifts.append({
            "id": shift_id, "date": event["date"], "time_slot": event.get("time_slot") or "event",
            "start_time": start, "end_time": end, "hours": self._hours(start, end),
            "member_name": member["name"] if member else name, "location": event.get("location"),
            "event_id": event["id"], "event_title": event["summary"], "slot_id": slot_id,
            "slot_role": slot["role_name"], "notes": text_field(body, "notes"),
        })
        return {"success": True, "assignment_id": self.serial("assignment"), "shift_id": shift_id}

    def get_members(self, ctx):
        return {"members": [{k: m.get(k) for k in ("id", "name", "short_code", "color", "email", "sphere")}
                            | {"can_maintain_coffee": bool(m.get("can_maintain_coffee"))} for m in self.members]}

    # ----- kiosk articles and inventory (kioskArticles.php, inventorySync.php) -----

    def get_articles(self, ctx):
        return {"articles": self.articles}

    def post_articles(self, ctx):
        body = ctx["body"]
        action = body.get("action")
        if action == "link_barcode":
            item = self.find(self.articles, "id", need_text(body, "item_id"), "Artikel")
            barcode = need_text(body, "barcode")
            other = next((a for a in self.articles if a.get("barcode") == barcode and a is not item), None)
            if other is not None:
                fail(409, f"Barcode gehört schon zu „{other['name']}“.")
            item["barcode"] = barcode
            return {"success": True}
        if action == "save":
            article = body.get("article")
            if not isinstance(article, dict):
                fail(400, "Feld 'article' fehlt.")
            article_id = need_text(article, "id")
            need_text(article, "name")
            int_field(article, "price_cents")
            row = next((a for a in self.articles if a["id"] == article_id), None)
            if row is None:
                row = {"id": article_id, "category": "COLD_DRINKS", "unit": "Stk", "cost_cents": 0,
                       "tax_sphere": "Zweckbetrieb", "barcode": None, "icon": "☕", "is_active": True,
                       "stock_quantity": 0, "track_inventory": True}
                self.articles.append(row)
            # The app sends the whole article; a field it leaves out keeps its value.
            row.update(article, id=article_id)
            return {"success": True}
        fail(400, f"Unbekannte Aktion: {action}.")

    def post_inventory(self, ctx):
        body = ctx["body"]
        action = body.get("action")
        need_text(body, "counted_by")
        if action == "detailed":
            items = body.get("items")
            if not isinstance(items, list):
                fail(400, "Feld 'items' fehlt.")
            counts = {}
            for item in items:
                if not isinstance(item, dict):
                    fail(400, "Ungültiger Eintrag in 'items'.")
                counts[need_text(item, "item_id")] = int_field(item, "counted_quantity")
        elif action in ("counts", "inventory"):
            raw = body.get("counted_items" if action == "counts" else "items")
            if not isinstance(raw, dict):
                fail(400, "Zählliste fehlt.")
            counts = {key: int_field(raw, key) for key in raw}
        else:
            fail(400, f"Unbekannte Aktion: {action}.")
        # Every id is checked before any stock changes, so a bad list changes nothing.
        for item_id in counts:
            self.find(self.articles, "id", item_id, "Artikel")
        for item_id, quantity in counts.items():
            self.find(self.articles, "id", item_id, "Artikel")["stock_quantity"] = quantity
        return {"success": True, "inventory_id": self.serial("inventory")}

    # ----- cash sessions (cashSession.php) -----

    def get_cash(self, ctx):
        action = (ctx["query"].get("action") or [None])[0]
        if action == "latest_float":
            return {"float_cents": self.last_base_cents}
        if action == "active":
            open_sessions = [s for s in self.sessions if s["status"] == "open"]
            return {"session": open_sessions[-1] if open_sessions else None}
        fail(400, f"Unbekannte Aktion: {action}.")

    def open_session(self, body):
        session = self.find(self.sessions, "id", int_field(body, "session_id"), "Kassensitzung")
        if session["status"] != "open":
            fail(409, f"Kassensitzung {session['id']} ist bereits geschlossen.")
        return session

    def post_cash(self, ctx):
        body = ctx["body"]
        action = body.get("action")
        if action == "start":
            # Ids start at 101, so a local SQLite id sent by mistake does not match by chance.
            session_id = self.next_id(self.sessions, floor=100)
            self.sessions.append({
                "id": session_id, "shift_id": int_field(body, "shift_id", required=False),
                "volunteer_name": need_text(body, "volunteer_name"),
                "date": text_field(body, "date") or today_iso(),
                "start_time": text_field(body, "start_time") or now().strftime("%H:%M"), "end_time": None,
                "opening_float_cents": int_field(body, "opening_float_cents"),
                "total_sales_cents": 0, "total_donations_cents": 0,
                "total_library_fees_cents": 0, "total_payouts_cents": 0,
                "counted_total_cents": None, "diff_cents": None, "base_retained_cents": None,
                "skim_retained_cents": 0, "status": "open", "notes": None,
            })
            return {"success": True, "session_id": session_id}
        if action == "add_transaction":
            session = self.open_session(body)
            kind = need_text(body, "type")
            if kind not in TRANSACTION_TOTALS:
                fail(400, f"Unbekannte Buchungsart: {kind}.")
            amount = int_field(body, "amount_cents")
            session[TRANSACTION_TOTALS[kind]] += amount
            transaction_id = self.next_id(self.transactions)
            self.transactions.append(dict(body, id=transaction_id, created_at=stamp(now())))
            return {"success": True, "transaction_id": transaction_id}
        if action == "close":
            session = self.open_session(body)
            # The totals stay the ones the portal booked; the counted figures come from the app.
            session.update({
                "counted_total_cents": int_field(body, "counted_cents"),
                "diff_cents": int_field(body, "diff_cents"),
                "base_retained_cents": int_field(body, "base_cents"),
                "skim_retained_cents": int_field(body, "skim_cents"),
                "end_time": now().strftime("%H:%M"), "status": "closed", "notes": body.get("notes"),
            })
            self.last_base_cents = session["base_retained_cents"]
            return {"success": True}
        if action == "transfer":
            session = self.open_session(body)
            new_name = need_text(body, "new_volunteer_name")
            line = f"Übergabe von {session['volunteer_name']} an {new_name}"
            note = text_field(body, "note")
            line += f": {note}" if note else ""
            session["notes"] = f"{session['notes']}\n{line}" if session["notes"] else line
            session["volunteer_name"] = new_name
            return {"success": True}
        fail(400, f"Unbekannte Aktion: {action}.")

    # ----- library (library.php) -----

    def public_book(self, book):
        return dict(book, is_lent=book["lent_to"] is not None)

    def get_library(self, ctx):
        action = (ctx["query"].get("action") or [None])[0]
        if action != "search":
            fail(400, f"Unbekannte Aktion: {action}.")
        q = (ctx["query"].get("q") or [""])[0].strip().lower()
        hits = [b for b in self.books
                if not q or any(q in (b.get(k) or "").lower() for k in ("title", "author", "isbn"))]
        return {"books": [self.public_book(b) for b in sorted(hits, key=lambda b: b["title"].lower())]}

    def post_library(self, ctx):
        body = ctx["body"]
        action = body.get("action")
        if action == "borrow":
            book = self.find(self.books, "isbn", need_text(body, "isbn"), "Buch")
            borrower = need_text(body, "borrower_name")
            if book["lent_to"] is not None:
                fail(409, f"Buch ist schon ausgeliehen (an {book['lent_to']} bis {book['due_date']}).")
            due = (date.today() + timedelta(days=LOAN_DAYS)).isoformat()
            book.update(lent_to=borrower, due_date=due)
            return {"success": True, "due_date": due}
        if action == "return":
            book = self.find(self.books, "isbn", need_text(body, "isbn"), "Buch")
            if book["lent_to"] is None:
                fail(409, "Buch ist nicht ausgeliehen.")
            book.update(lent_to=None, due_date=None)
            return {"success": True}
        fail(400, f"Unbekannte Aktion: {action}.")

    # ----- club member cards (clubMember.php) -----

    def post_club(self, ctx):
        body = ctx["body"]
        action = body.get("action")
        token = need_text(body, "qr_token")
        member = next((m for m in self.club_members if m["qr_token"] == token), None)
        if action not in ("verify", "redeem_coffee"):
            fail(400, f"Unbekannte Aktion: {action}.")
        if member is None:
            fail(404, "Unbekannte Mitgliedskarte.")
        if action == "verify":
            return {"member": {"name": member["name"], "member_number": member["member_number"],
                               "free_coffees_remaining": member["free_coffees_remaining"]}}
        if member["free_coffees_remaining"] <= 0:
            fail(409, "Keine Freigetränke mehr übrig.")
        member["free_coffees_remaining"] -= 1
        return {"success": True, "remaining_coffees": member["free_coffees_remaining"]}

    # ----- briefing (getBriefingData.php, briefingAction.php) -----

    @staticmethod
    def _new_checkin(checkin_id, member, day, time_slot, checked_in, first, last):
        return {
            "id": checkin_id, "member_id": member["id"], "member_name": member["name"],
            "member_short_code": member.get("short_code") or "", "date": day.isoformat(),
            "time_slot": time_slot, "is_first_shift": int(first), "is_last_shift": int(last),
            "checked_in_at": stamp(checked_in), "checked_out_at": None, "status": "active",
            "handover_notes": None, "open_issues": None, "wellbeing_acknowledged": 0, "timesheet_synced": 0,
        }

    def get_briefing(self, ctx):
        member = self.identify(ctx["headers"], {}, {})
        today = today_iso()
        current = now()
        active = [c for c in self.checkins if c["status"] == "active"]
        # Ordered by id: a member has one open check-in at a time, so the higher id closed later.
        mine_active = next((c for c in active if member and c["member_id"] == member["id"]), None)
        mine_closed = [c for c in self.checkins if member and c["member_id"] == member["id"]
                       and c["status"] == "closed" and c["date"] == today]
        handovers = sorted((c for c in self.checkins if c["status"] == "closed"),
                           key=lambda c: c["id"], reverse=True)[:5]
        slot = "8-15" if current.hour < 15 else "15-22"
        tasks = []
        for t in self.task_templates:
            done = self.task_done.get((today, t["id"]))
            tasks.append(dict(t, completed=done is not None, completion=done))
        return {
            "date": today,
            "berlin_time": current.strftime("%H:%M"),
            "season": "summer" if 4 <= current.month <= 9 else "winter",
            "show_pos_in_briefing": self.show_pos,
            "tasks": tasks,
            "requests": [r for r in self.requests if r["status"] != "done"],
            "recent_handovers": handovers,
            "shopping_list": [s for s in self.shopping if s["status"] == "open"],
            "live_signals": {
                "events": [{"id": e["id"], "summary": e["summary"], "start_time": e["start_time"][11:16]}
                           for e in self.events],
                "lock_periods": self.lock_periods,
            },
            "emergency_contacts": self.emergency_contacts,
            "active_on_site": active,
            "my_active_checkin": mine_active,
            "my_last_checkin_today": mine_closed[-1] if mine_closed else None,
            # Booleans here, unlike the 0/1 flags of check-in rows (the app's parser reads both so).
            "inferred_shift": {"time_slot": slot, "is_first_shift": slot == "8-15" and not active,
                               "is_last_shift": slot == "15-22"},
        }

    def get_briefing_action(self, ctx):
        action = (ctx["query"].get("action") or [None])[0]
        member = self.need_member(ctx["headers"], {}, ctx["query"])
        if action == "get_my_wellbeing":
            return {"profile": self.wellbeing[member["id"]]}
        if action == "get_team_wellbeing":
            on_site = {c["member_id"] for c in self.checkins if c["status"] == "active"}
            team = []
            for m in self.members:
                p = self.wellbeing[m["id"]]
                team.append({
                    "member_id": m["id"], "name": m["name"], "short_code": m.get("short_code") or "",
                    "sphere": m["sphere"], "color": m["color"], "checked_in_now": m["id"] in on_site,
                    "availability_mode": p["availability_mode"], "custom_hours_text": p["custom_hours_text"],
                    "preferred_channel": p["preferred_channel"], "boundary_note": p["boundary_note"],
                })
            return {"team": team}
        fail(400, f"Unbekannte Aktion: {action}.")

    def post_briefing_action(self, ctx):
        body = ctx["body"]
        action = body.get("action")
        handler = {
            "checkin": self.b_checkin, "update_checkin": self.b_update_checkin, "checkout": self.b_checkout,
            "toggle_task": self.b_toggle_task, "create_request": self.b_create_request,
            "respond_to_request": self.b_respond, "add_shopping_item": self.b_add_shopping,
            "toggle_shopping_item": self.b_toggle_shopping, "save_my_wellbeing": self.b_save_wellbeing,
        }.get(action)
        if handler is None:
            fail(400, f"Unbekannte Aktion: {action}.")
        member = self.need_member(ctx["headers"], body, {})
        return handler(member, body)

    def b_checkin(self, member, body):
        if any(c["status"] == "active" and c["member_id"] == member["id"] for c in self.checkins):
            fail(409, f"{member['name']} ist schon eingecheckt.")
        current = now()
        row = self._new_checkin(self.next_id(self.checkins), member, current.date(),
                                text_field(body, "time_slot") or "8-15", current,
                                flag(body, "is_first_shift"), flag(body, "is_last_shift"))
        self.checkins.append(row)
        return {"success": True, "checkin": row}

    def b_update_checkin(self, member, body):
        row = self.find(self.checkins, "id", int_field(body, "checkin_id"), "Check-in")
        if row["status"] != "active":
            fail(409, "Check-in ist bereits abgeschlossen.")
        for key in ("is_first_shift", "is_last_shift"):
            if key in body:
                row[key] = int(flag(body, key))
        return {"success": True, "checkin": row}

    def b_checkout(self, member, body):
        row = self.find(self.checkins, "id", int_field(body, "checkin_id"), "Check-in")
        if row["status"] != "active":
            fail(409, "Check-in ist bereits abgeschlossen.")
        row.update(checked_out_at=stamp(now()), status="closed",
                   handover_notes=text_field(body, "handover_notes"), open_issues=text_field(body, "open_issues"),
                   wellbeing_acknowledged=int(flag(body, "wellbeing_acknowledged")))
        return {"success": True, "message": "Übergabe gespeichert.", "checkin": row}

    def b_toggle_task(self, member, body):
        template = self.find(self.task_templates, "id", int_field(body, "template_id"), "Aufgabe")
        key = (today_iso(), template["id"])
        if key in self.task_done:
            del self.task_done[key]
        else:
            self.task_done[key] = {"completed_by_code": member.get("short_code") or member["name"],
                                   "completed_at": stamp(now())}
        return {"success": True, "is_done": key in self.task_done}

    def b_create_request(self, member, body):
        request_id = self.next_id(self.requests)
        self.requests.append({
            "id": request_id, "kind": text_field(body, "kind") or "task",
            "priority": text_field(body, "priority") or "normal", "title": need_text(body, "title"),
            "details": text_field(body, "details"), "status": "open",
            "target_type": text_field(body, "target_type") or "next_shift",
            "created_by_name": member["name"], "created_by_sphere": member["sphere"],
            "answer_text": None, "answered_by_name": None,
        })
        return {"success": True, "request_id": request_id}

    def b_respond(self, member, body):
        request = self.find(self.requests, "id", int_field(body, "request_id"), "Anliegen")
        status = need_text(body, "status")
        if status not in ("answered", "done", "open"):
            fail(400, f"Unbekannter Status: {status}.")
        answer = text_field(body, "answer_text")
        if status == "answered" and answer is None:
            fail(400, "Antwort fehlt.")
        request["status"] = status
        if answer is not None:
            request.update(answer_text=answer, answered_by_name=member["name"])
        return {"success": True}

    def b_add_shopping(self, member, body):
        item_id = self.next_id(self.shopping)
        self.shopping.append({"id": item_id, "item_name": need_text(body, "item_name"),
                              "category": text_field(body, "category") or "sonstiges",
                              "quantity_hint": text_field(body, "quantity_hint"), "status": "open",
                              "added_by_name": member["name"]})
        return {"success": True, "item_id": item_id}

    def b_toggle_shopping(self, member, body):
        item = self.find(self.shopping, "id", int_field(body, "item_id"), "Einkaufsposten")
        item["status"] = "bought" if item["status"] == "open" else "open"
        return {"success": True, "status": item["status"]}

    def b_save_wellbeing(self, member, body):
        profile = self.wellbeing[member["id"]]
        progress = body.get("checklist_progress")
        profile.update({
            "availability_mode": text_field(body, "availability_mode") or profile["availability_mode"],
            "custom_hours_text": text_field(body, "custom_hours_text"),
            "preferred_channel": text_field(body, "preferred_channel") or profile["preferred_channel"],
            "boundary_note": text_field(body, "boundary_note"),
            "checklist_progress": {k: bool(v) for k, v in progress.items()} if isinstance(progress, dict)
            else profile["checklist_progress"],
        })
        return {"success": True, "profile": profile}

    # ----- BFD timesheet (bfdTimesheetSync.php) -----

    def post_bfd_sync(self, ctx):
        row = self.find(self.checkins, "id", int_field(ctx["body"], "checkin_id"), "Check-in")
        self.identify(ctx["headers"], {}, {})  # an unknown header member is an error, as everywhere
        member = self.member_by_id(row["member_id"])
        if (member["sphere"] or "").strip().lower() != "bfd":
            fail(403, "Zeiterfassung nur für BFD-Freiwillige.")
        if row["status"] != "closed":
            fail(409, "Check-in ist noch offen.")
        if row["timesheet_synced"]:
            fail(409, "Check-in ist schon in der Zeiterfassung.")
        start, end = parse_stamp(row["checked_in_at"]), parse_stamp(row["checked_out_at"])
        gross = max(0, int((end - start).total_seconds() // 60))
        applied = required_break_minutes(gross)
        planned = slot_minutes(row["time_slot"])
        # Soll is the slot's planned time minus the break it would need; without a slot length
        # the worked time stands in.
        soll = planned - required_break_minutes(planned) if planned is not None else gross - applied
        row["timesheet_synced"] = 1
        entry = {"date": row["date"], "start_time": start.strftime("%H:%M"), "end_time": end.strftime("%H:%M"),
                 "gross_minutes": gross, "ist_minutes": gross - applied, "soll_minutes": soll}
        return {"success": True, "entry": entry, "applied_break_minutes": applied}

    # ----- coffee machine (checkCoffeeInfo.php, coffeeFeedbackAction.php) -----

    def interval(self, kind):
        spec = self.intervals[kind]
        days = spec["interval_days"]
        last = self.coffee.get(f"last_{kind}_at")
        if last is None:
            return {"interval_days": days, "days_elapsed": None, "days_remaining": 0,
                    "status": "due", "due_date": None}
        last_day = parse_stamp(last).date()
        elapsed = (date.today() - last_day).days
        remaining = days - elapsed
        status = "overdue" if remaining < 0 else "due" if remaining <= spec["warn_days"] else "ok"
        return {"interval_days": days, "days_elapsed": elapsed, "days_remaining": remaining,
                "status": status, "due_date": (last_day + timedelta(days=days)).isoformat()}

    def get_coffee(self, ctx):
        member = self.need_member(ctx["headers"], {}, ctx["query"])
        c = self.coffee
        intervals = {kind: self.interval(kind) for kind in self.intervals}
        status = "locked" if c["locked"] else "ready"
        config = {
            "machine_model": c["machine_model"], "uses_aquaclean": int(c["uses_aquaclean"]),
            "status": status, "effective_status": status,
            "lock_reason": c["lock_reason"], "locked_by": c["locked_by"],
            "milk_system_mode": c["milk_system_mode"], "descaling_admin_only": int(c["descaling_admin_only"]),
        }
        for key in ("last_checkin_at", "last_checkin_by", "last_checkout_at", "last_checkout_by",
                    "last_weekly_at", "last_monthly_at", "last_descaling_at", "last_descaling_agent"):
            config[key] = c.get(key)
        return {
            "is_maintenance_admin": self.is_admin(member),
            "config": config,
            "intervals": intervals,
            "open_faults": [f for f in self.faults if f["status"] == "open"],
            "consumables": [dict(x, requires_milk_system=int(bool(x.get("requires_milk_system"))),
                                 is_spare_part=int(bool(x.get("is_spare_part")))) for x in self.consumables],
            "red_flag_symptoms": self.symptoms,
        }

    def feedback(self, open_fault_dialog=False, instruction=None):
        return {
            "success": True,
            "warning_descaling": self.interval("descaling")["status"] != "ok",
            "open_fault_dialog": open_fault_dialog,
            "instruction_de": instruction.get("instruction_de") if instruction else None,
            "instruction_pl": instruction.get("instruction_pl") if instruction else None,
            "machine_locked": self.coffee["locked"],
        }

    def post_coffee(self, ctx):
        body = ctx["body"]
        action = body.get("action")
        handler = {
            "checkin": self.c_checkin, "checkout": self.c_checkout, "maintenance_log": self.c_maintenance,
            "descaling_log": self.c_descaling, "report_fault": self.c_report_fault,
            "resolve_fault": self.c_resolve_fault, "update_consumable": self.c_consumable,
            "set_machine_config": self.c_config, "set_machine_lock": self.c_lock,
        }.get(action)
        if handler is None:
            fail(400, f"Unbekannte Aktion: {action}.")
        member = self.need_member(ctx["headers"], body, {})
        return handler(member, body)

    def c_checkin(self, member, body):
        display = text_field(body, "display_status") or "ok"
        checklist = body.get("checklist") if isinstance(body.get("checklist"), dict) else {}
        self.coffee.update(last_checkin_at=stamp(now()), last_checkin_by=member["name"])
        problem = display != "ok" or any(not flag(checklist, k) for k in checklist)
        return self.feedback(open_fault_dialog=problem)

    def c_checkout(self, member, body):
        self.coffee.update(last_checkout_at=stamp(now()), last_checkout_by=member["name"])
        return self.feedback(open_fault_dialog=not flag(body, "health_ok", True))

    def c_maintenance(self, member, body):
        kind = need_text(body, "maintenance_type")
        if kind not in ("weekly", "monthly"):
            fail(400, f"Unbekannte Wartungsart: {kind}.")
        self.coffee[f"last_{kind}_at"] = stamp(now())
        return {"success": True}

    def c_descaling(self, member, body):
        if self.coffee["descaling_admin_only"] and not self.is_admin(member):
            fail(403, "Entkalken ist nur für Wartungs-Admins freigegeben.")
        if not all(flag(body, k) for k in ("confirm_real_descaler", "confirm_no_forbidden_agent",
                                           "confirm_large_container")):
            fail(400, "Alle 3 Sicherheitsbestätigungen sind Pflicht.")
        agent = need_text(body, "agent_used")
        if FORBIDDEN_AGENT.search(agent):
            fail(400, "Dieses Mittel ist für die Maschine verboten.")
        self.coffee.update(last_descaling_at=stamp(now()), last_descaling_agent=agent)
        return {"success": True}

    def c_report_fault(self, member, body):
        code = need_text(body, "symptom_code")
        spec = self.symptoms.get(code)
        if spec is None:
            fail(400, f"Unbekanntes Symptom: {code}.")
        fault_id = self.next_id(self.faults)
        self.faults.append({
            "id": fault_id, "symptom_code": code, "severity": spec.get("severity", "medium"),
            "title": spec.get("title_de", code), "description": text_field(body, "description"),
            "status": "open", "reported_by_name": member["name"], "created_at": stamp(now()),
        })
        if spec.get("auto_lock_recommended") or flag(body, "lock_machine"):
            self.coffee.update(locked=True, lock_reason=f"Störung: {spec.get('title_de', code)}",
                               locked_by=member["name"])
        return dict(self.feedback(instruction=spec), fault_id=fault_id)

    def c_resolve_fault(self, member, body):
        fault = self.find(self.faults, "id", int_field(body, "fault_id"), "Störung")
        if fault["status"] != "open":
            fail(409, "Störung ist bereits behoben.")
        fault.update(status="resolved", resolved_by_name=member["name"], resolved_at=stamp(now()),
                     resolution_notes=text_field(body, "resolution_notes"))
        if flag(body, "unlock_machine"):
            self.coffee.update(locked=False, lock_reason=None, locked_by=None)
        return {"success": True, "machine_locked": self.coffee["locked"]}

    def c_consumable(self, member, body):
        item = self.find(self.consumables, "id", need_text(body, "consumable_id"), "Verbrauchsmaterial")
        status = need_text(body, "status")
        if status not in ("ok", "low", "empty"):
            fail(400, f"Unbekannter Status: {status}.")
        item.update(status=status, updated_by=member["name"])
        return {"success": True}

    def c_config(self, member, body):
        if not self.is_admin(member):
            fail(403, "Nur für Wartungs-Admins.")
        self.coffee.update(milk_system_mode=need_text(body, "milk_system_mode"),
                           descaling_admin_only=flag(body, "descaling_admin_only"))
        return {"success": True}

    def c_lock(self, member, body):
        if not self.is_admin(member):
            fail(403, "Nur für Wartungs-Admins.")
        if "locked" not in body:
            fail(400, "Feld 'locked' fehlt.")
        if flag(body, "locked"):
            self.coffee.update(locked=True, lock_reason=text_field(body, "reason") or "Gesperrt",
                               locked_by=member["name"])
        else:
            self.coffee.update(locked=False, lock_reason=None, locked_by=None)
        return {"success": True, "machine_locked": self.coffee["locked"]}

    # ----- app update (version.json) -----

    def get_version(self, ctx):
        return self.version

    def routes(self):
        return {
            "/getTodayRoster.php": {"GET": self.get_roster},
            "/assignEventSlot.php": {"POST": self.assign_slot},
            "/getMembers.php": {"GET": self.get_members},
            "/kioskArticles.php": {"GET": self.get_articles, "POST": self.post_articles},
            "/cashSession.php": {"GET": self.get_cash, "POST": self.post_cash},
            "/inventorySync.php": {"POST": self.post_inventory},
            "/library.php": {"GET": self.get_library, "POST": self.post_library},
            "/clubMember.php": {"POST": self.post_club},
            "/getBriefingData.php": {"GET": self.get_briefing},
            "/briefingAction.php": {"GET": self.get_briefing_action, "POST": self.post_briefing_action},
            "/bfdTimesheetSync.php": {"POST": self.post_bfd_sync},
            "/checkCoffeeInfo.php": {"GET": self.get_coffee},
            "/coffeeFeedbackAction.php": {"POST": self.post_coffee},
            "/version.json": {"GET": self.get_version},
        }


def make_handler(portal, key):
    routes = portal.routes()

    class Handler(BaseHTTPRequestHandler):
        server_version = "PortalStandIn/1.0"

        def do_GET(self):
            self.dispatch("GET")

        def do_POST(self):
            self.dispatch("POST")

        def dispatch(self, method):
            url = urlsplit(self.path)
            try:
                if key and url.path != "/version.json" and self.headers.get("X-App-Token") != key:
                    fail(401, "Ungültiger oder fehlender App-Token.")
                methods = routes.get(url.path)
                if methods is None:
                    fail(404, "Unbekannter Endpunkt.")
                if method not in methods:
                    fail(405, f"Methode {method} ist hier nicht erlaubt.")
                body = self.read_body() if method == "POST" else {}
                ctx = {"headers": self.headers, "query": parse_qs(url.query), "body": body}
                with portal.lock:
                    payload = json.dumps(methods[method](ctx), ensure_ascii=False)
                self.send_json(200, payload)
            except ApiError as error:
                self.send_json(error.status, json.dumps({"error": error.message}, ensure_ascii=False))
            except Exception as error:  # a stand-in bug should still answer in the portal's shape
                self.send_json(500, json.dumps({"error": f"Interner Fehler: {error}"}, ensure_ascii=False))

        def read_body(self):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            if not raw.strip():
                return {}
            try:
                body = json.loads(raw.decode("utf-8"))
            except (ValueError, UnicodeDecodeError):
                fail(400, "Ungültiges JSON.")
            if not isinstance(body, dict):
                fail(400, "JSON-Objekt erwartet.")
            return body

        def send_json(self, status, payload):
            data = payload.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            sys.stderr.write("portal: " + (fmt % args) + "\n")

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the team portal (local, in-memory).")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--key", default="", help="require this X-App-Token on every request")
    parser.add_argument("--seed", default=str(Path(__file__).with_name("seed.json")))
    parser.add_argument("--version-code", type=int, default=None,
                        help="serve this versionCode in version.json instead of the seed's")
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        seed = json.load(f)
    portal = Portal(seed, args.port, args.version_code)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(portal, args.key))
    print(f"Portal stand-in listening on http://127.0.0.1:{args.port}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
