#!/usr/bin/env python3
"""Stand-in for the app's PHP backend (api/*.php), which is not part of this repo.

Serves the same paths and form fields on 127.0.0.1:8080 (the app's API_BASE_URL) and answers the
JSON that the app's response classes read. State lives in memory, seeded from seed.json beside
this file; every change of points is one entry of the ledger, and a balance is their sum.
Run: python3 stubs/server.py [port]
"""
import json
import os
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8") as f:
    DATA = json.load(f)
USERS, SCANS = DATA["users"], {}
LEDGER = [dict(entry, id=number) for number, entry in enumerate(DATA["ledger"], 1)]
LOCK = Lock()


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def public(user):
    return {"id": user["id"], "email": user["email"], "role": user["role"]}


def find_user(user_id):
    return next((u for u in USERS if str(u["id"]) == str(user_id)), None)


def balance(user_id):
    return sum(e["pointsDelta"] for e in LEDGER if e["userId"] == user_id)


def record(user_id, delta, action, reason, admin_id, token=""):
    LEDGER.append({"id": len(LEDGER) + 1, "userId": user_id, "adminId": admin_id, "pointsDelta": delta,
                   "actionType": action, "reason": reason, "qrToken": token, "createdAt": now()})


def fail(message):
    return {"success": False, "message": message}


def login(f):
    user = next((u for u in USERS if u["email"] == f.get("email")), None)
    if user is None or user["password"] != f.get("password"):
        return fail("Email o password non corretti.")
    return {"success": True, "message": "Accesso effettuato.", "user": public(user)}


def register(f):
    email = f.get("email", "").strip()
    if not email or not f.get("password"):
        return fail("Email e password sono obbligatorie.")
    if any(u["email"] == email for u in USERS):
        return fail("Questa email è già registrata.")
    user = {"id": max(u["id"] for u in USERS) + 1, "email": email, "password": f["password"], "role": "utente"}
    USERS.append(user)
    return {"success": True, "message": "Registrazione completata.", "user": public(user)}


def user_points(f):
    user = find_user(f.get("user_id"))
    if user is None:
        return fail("Utente non trovato.")
    return {"success": True, "message": "", "pointsBalance": balance(user["id"])}


def points_history(f):
    uid = int(f.get("user_id", 0))
    return {"success": True, "message": "", "history": [e for e in reversed(LEDGER) if e["userId"] == uid]}


def all_users_points(f):
    users = [{"userId": u["id"], "email": u["email"], "pointsBalance": balance(u["id"])} for u in USERS]
    return {"success": True, "message": "", "users": users}


def save_qr_scan(f):
    token = f.get("qr_token", "")
    if not token:
        return fail("Token QR mancante.")
    scan = SCANS.get(token)
    if scan:
        scan["scanCount"] += 1
        return {"success": True, "message": f"QR già registrato: scansione n. {scan['scanNumber']}, "
                                            f"letto {scan['scanCount']} volte.", "scan": scan}
    scan = SCANS[token] = {
        "scanNumber": len(SCANS) + 1, "qrToken": token, "userId": f.get("scanned_user_id", "-"),
        "email": f.get("scanned_email", "-"), "usageDate": f.get("usage_date", "-"),
        "activationDate": f.get("activation_date", "-"), "expiryDate": f.get("expiry_date", "-"),
        "rawText": f.get("qr_text", ""), "status": "active", "revoked": False, "revokedAt": "", "scanCount": 1}
    return {"success": True, "message": f"Scansione n. {scan['scanNumber']} salvata.", "scan": scan}


def set_revoked(revoked):
    def change(f):
        scan = SCANS.get(f.get("qr_token", ""))
        if scan is None:
            return fail("Scansione non trovata.")
        scan.update(status="revoked" if revoked else "active", revoked=revoked, revokedAt=now() if revoked else "")
        return {"success": True, "message": "QR revocato." if revoked else "QR riattivato.", "scan": scan}
    return change


def deduct_points_on_scan(f):
    token, points = f.get("qr_token", ""), int(f.get("points", 0))
    scan = SCANS.get(token)
    if scan is None:
        return fail("QR non trovato tra le scansioni.")
    if scan["revoked"]:
        return fail("QR revocato: non è possibile togliere punti.")
    user = find_user(scan["userId"])
    if user is None:
        return fail("Utente del QR non trovato.")
    if balance(user["id"]) < points:
        return fail(f"Saldo insufficiente: l'utente ha {balance(user['id'])} punti.")
    record(user["id"], -points, "deduct", "Punti tolti alla scansione del QR", int(f["admin_id"]), token)
    return {"success": True, "message": "Punti tolti.", "userId": user["id"], "email": user["email"],
            "pointsDeducted": points, "pointsBalance": balance(user["id"]), "qrToken": token}


def admin_add_points(f):
    user = find_user(f.get("user_id"))
    if user is None:
        return fail("Utente non trovato.")
    points = int(f.get("points", 0))
    record(user["id"], points, "add", f.get("reason", ""), int(f["admin_id"]))
    return {"success": True, "message": "Punti aggiunti.", "userId": user["id"], "email": user["email"],
            "pointsAdded": points, "pointsBalance": balance(user["id"])}


ROUTES = {
    "login": login, "register": register,
    "offers": lambda f: {"success": True, "offers": DATA["offers"]},
    "services": lambda f: {"success": True, "services": DATA["services"]},
    "get_user_points": user_points, "get_points_history": points_history,
    "get_points_rewards": lambda f: {"success": True, "message": "", "rewards": DATA["rewards"]},
    "get_all_users_points": all_users_points,
    "save_qr_scan": save_qr_scan,
    "get_qr_scans": lambda f: {"success": True, "message": "", "scans": list(SCANS.values())},
    "revoke_qr_scan": set_revoked(True), "regenerate_qr_scan": set_revoked(False),
    "deduct_points_on_scan": deduct_points_on_scan, "admin_add_points": admin_add_points,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, form):
        path = urlparse(self.path).path
        route = ROUTES.get(path[len("/api/"):-len(".php")]) if path.startswith("/api/") and path.endswith(".php") else None
        if route is None:
            self.send_error(404)
            return
        fields = {k: v[0] for k, v in parse_qs(form).items()}
        with LOCK:
            body = json.dumps(route(fields)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(urlparse(self.path).query)

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
