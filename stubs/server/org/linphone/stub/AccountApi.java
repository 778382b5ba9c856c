/*
 * Part of the stand-in for the AfriCallShop server (see StubServer): accounts (log-in, registration, phone
 * validation, password reset, balance, credit, caller id, currency, deletion), call history, SMS and loyalty,
 * answered as the app reads them (shared/inventory/server.md §1, §2, §9, §10, §11).
 */
package org.linphone.stub;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.stub.StubServer.Reply;
import org.linphone.stub.StubServer.Req;
import org.linphone.stub.StubServer.Route;
import org.linphone.stub.Store.Account;

final class AccountApi {

    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    private final Store store;

    AccountApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Route> routes) {
        routes.put("/login", r -> login(store.find(r.get("login")), r.get("password"), r));
        routes.put("/login/facebook", r -> login(social(r, "id_facebook"), r.get("password"), r));
        routes.put("/login/google", r -> login(social(r, "id_google"), r.get("password"), r));
        routes.put("/register", this::registerAccount);
        routes.put("/register/facebook", r -> registerSocial(r, "id_facebook"));
        routes.put("/register/google", r -> registerSocial(r, "id_google"));
        routes.put("/validation", this::validation);
        routes.put("/reset/request", this::resetRequest);
        routes.put("/reset/send", this::resetSend);
        routes.put("/reset/verify", this::resetVerify);

        routes.put("/balance", r -> withAccount(r, "login", a -> Reply.json(StubServer.obj(
                "balance", store.money(a.balance, a.currency) + " " + a.currency,
                "balance_raw", a.balance, "currency", a.currency))));
        routes.put("/credit/url", r -> withAccount(r, "login", a -> {
            String token = store.reference("", 16);
            store.creditTokens.put(token, a);
            return Reply.json(StubServer.obj("url", r.base + "/credit/page?token=" + token));
        }));
        routes.put("/credit/page", this::creditPage);
        routes.put("/account/delete", r -> withAccount(r, "login", a -> {
            store.accounts.remove(a);
            return new Reply(201, "application/json", "{\"status\":\"OK\"}");
        }));
        routes.put("/account/erase", r -> withAccount(r, "login", a -> {
            a.calls.clear();
            a.topups.clear();
            a.esims.clear();
            a.sms.clear();
            a.loyaltyLog.clear();
            return new Reply(201, "application/json", "{\"status\":\"OK\"}");
        }));
        routes.put("/callerid", r -> withAccount(r, "login", a ->
                Reply.json(StubServer.obj("cid", a.callerId != null ? a.callerId : "KO"))));
        routes.put("/callerid/set", r -> withAccount(r, "login", a -> {
            String number = Store.e164(r.get("callerid"));
            if (number == null) return status("KO_INVALID");
            if (store.numberOwner(number, a) != null) return status("KO_NUM_EXI");
            a.pendingCallerId = number;
            a.callerIdCode = store.send(number, "caller id");
            return status("OK");
        }));
        routes.put("/callerid/confirm", r -> withAccount(r, "login", a -> {
            if (a.callerIdCode == null || !a.callerIdCode.equals(r.get("code"))) return status("KO");
            a.callerId = a.pendingCallerId;
            a.pendingCallerId = a.callerIdCode = null;
            return status("OK");
        }));
        routes.put("/currency", r -> withAccount(r, "login", a -> {
            String to = String.valueOf(r.get("devise")).toUpperCase(Locale.ROOT);
            if (!store.accountCurrencies.contains(to)) return Reply.text("KO");
            if (!to.equals(a.currency)) {
                a.balance = store.convert(a.balance, a.currency, to);
                a.currency = to;
                store.balanceListener.accept(a);
            }
            return Reply.text("OK");
        }));

        routes.put("/history/calls", r -> list(r, a -> a.calls));
        routes.put("/history/airtime", r -> list(r, a -> a.topups));
        routes.put("/history/esim", r -> list(r, a -> a.esims));
        routes.put("/history/calls/delete", r -> withAccount(r, "login",
                a -> status(removeNumber(a.calls, "numero", r.get("number")) ? "OK" : "KO")));

        routes.put("/sms", r -> {
            Account a = account(r, "login");
            if (a == null) return Reply.text("KO");
            // The objects one after the other: SmsRepository reads this or an array, GetSMSTask only this.
            StringBuilder all = new StringBuilder();
            for (JSONObject sms : a.sms) all.append(sms);
            return Reply.json(all);
        });
        routes.put("/sms/send", r -> withAccount(r, "login", a -> {
            String to = Store.e164(r.get("numero"));
            JSONObject country = store.countryOfNumber(to);
            String text = r.get("message");
            if (country == null || text == null || text.isEmpty()) return Reply.text("KO");
            if (!store.debit(a, store.fromEur(country.getDouble("sms"), a.currency), "SMS " + to)) {
                return Reply.text("KO");
            }
            // kept as the app sent it, as the server does
            a.sms.add(StubServer.obj("destination", r.get("numero"), "contenu", text, "date", Store.now()));
            return Reply.text("OK");
        }));
        routes.put("/sms/delete", r -> {
            Account a = account(r, "login");
            if (a == null) return Reply.status(503, "KO");
            return status(removeNumber(a.sms, "destination", r.get("number")) ? "OK" : "KO");
        });

        routes.put("/loyalty", r -> withAccount(r, "login", a -> Reply.json(new JSONArray().put(
                StubServer.obj("points", String.valueOf(a.points), "expirationdate", a.pointsExpiry)))));
        routes.put("/loyalty/logs", r -> list(r, a -> a.loyaltyLog));
    }

    // ── Log-in and registration ──────────────────────────────────────────────

    private Reply login(Account a, String password, Req r) {
        if (a == null) return status("not_exist");
        if (!a.passwordMatches(password)) return status("exist");
        if (!a.validated) return status("disabled", a.id);
        if (a.blocked) return status("disabled", 0);
        String host = r.base.replaceAll("^http://|:\\d+$", "");
        String sipUser = String.valueOf(100000 + a.id);
        return Reply.json(StubServer.obj(
                "username", sipUser, "password", Integer.toHexString((a.email + a.id).hashCode()),
                "balance", store.money(a.balance, a.currency) + " " + a.currency, "balance_raw", a.balance,
                "displayname", (a.firstname + " " + a.lastname).trim(), "address", "sip:" + sipUser + "@" + host,
                "domaine", host, "callerid", a.callerId, "proxy", "sip:" + host + ":5060",
                "firstname", a.firstname, "lastname", a.lastname, "zipcode", a.zipcode, "city", a.city,
                "country", a.country, "devise", a.currency, "currency", a.currency, "email", a.email));
    }

    /** The account of a social log-in: by its Facebook / Google id, else by the login sent. */
    private Account social(Req r, String idParam) {
        String id = r.get(idParam);
        for (Account a : store.accounts) {
            String own = "id_facebook".equals(idParam) ? a.idFacebook : a.idGoogle;
            if (own != null && own.equals(id)) return a;
        }
        Account a = store.find(r.get("login"));
        return a != null && (a.idFacebook != null || a.idGoogle != null) ? a : null;
    }

    /** A new account waits for its phone to be validated: it logs in as "disabled" with its id until then. */
    private Reply registerAccount(Req r) {
        String email = r.get("adresseMail");
        String password = r.get("motDePasse");
        if (email == null || !email.trim().matches(EMAIL)) return Reply.json(StubServer.obj("AdresseMail", "ko"));
        if (password == null || password.length() < 6) return Reply.json(StubServer.obj("MotDePasse", "ko"));
        if (store.find(email) != null) return Reply.json(StubServer.obj("CompteExiste", "ko"));
        Account a = store.newAccount(email.trim(), password, r.get("country"));
        a.pendingPhone = Store.e164(r.get("numero"));
        return Reply.json(StubServer.obj("id", String.valueOf(a.id)));
    }

    /** An account made through Facebook or Google; its social id is its password. It too waits for its phone. */
    private Reply registerSocial(Req r, String idParam) {
        String socialId = r.get(idParam);
        String email = r.get("adresseMail");
        if (socialId == null || socialId.isEmpty()) return Reply.status(400, "");
        if (social(r, idParam) != null || store.find(email) != null) {
            return Reply.json(StubServer.obj("CompteExiste", "ko"));
        }
        Account a = store.newAccount(email == null || email.isEmpty() ? socialId : email.trim(), socialId,
                r.get("country"));
        if ("id_facebook".equals(idParam)) a.idFacebook = socialId; else a.idGoogle = socialId;
        a.firstname = String.valueOf(r.params.getOrDefault("prenom", ""));
        a.lastname = String.valueOf(r.params.getOrDefault("nom", ""));
        return Reply.json(StubServer.obj("status", "OK", "id", String.valueOf(a.id)));
    }

    /** Phone validation: step enregistrerNumero sends a code to the number, step enregistrerCode checks it. */
    private Reply validation(Req r) {
        Account a = store.findById(r.get("id"));
        if (a == null) return Reply.text("UNKNOWN_ACCOUNT");
        if (r.has("enregistrerNumero")) {
            String number = Store.e164(r.get("mobile-number"));
            if (number == null) return Reply.text("INVALID_PHONENUMBER");
            if (store.numberOwner(number, a) != null) return Reply.text("NUMBER_ALREADY_USED");
            a.pendingPhone = number;
            a.phoneCode = store.send(number, "phone validation");
            return Reply.text("OK");
        }
        if (a.phoneCode == null || !a.phoneCode.equals(r.get("code"))) return Reply.text("WRONG_CODE");
        a.validated = true;
        a.phone = a.pendingPhone;
        if (a.callerId == null) a.callerId = a.phone;
        a.phoneCode = a.pendingPhone = null;
        return Reply.json(StubServer.obj("status", "OK", "login", a.email, "password", a.password));
    }

    // ── Password reset ───────────────────────────────────────────────────────

    private Reply resetRequest(Req r) {
        Account a = store.find(r.get("login"));
        if (a == null) return status("not_exist");
        if (!a.validated) return Reply.json(StubServer.obj("status", "account_must_be_verified", "id", String.valueOf(a.id)));
        return Reply.json(StubServer.obj("status", "OK", "email", a.email, "phonenumber", a.phone != null ? a.phone : "0"));
    }

    private Reply resetSend(Req r) {
        String data = r.get("data");
        Account a = "phone".equals(r.get("method")) ? store.find(Store.e164(data)) : store.find(data);
        if (a == null || data == null) return status("KO");
        a.resetCode = store.send(data, "password reset");
        return status("OK");
    }

    /** The code sent for a reset becomes the account's password. */
    private Reply resetVerify(Req r) {
        Account a = store.find(r.get("login"));
        String code = r.get("password");
        if (a != null && a.resetCode != null && a.resetCode.equals(code)) {
            a.password = code;
            a.resetCode = null;
            return status("OK");
        }
        return status(a != null && a.passwordMatches(code) ? "OK" : "KO");
    }

    // ── Credit ───────────────────────────────────────────────────────────────

    /** The page the buy-credit URL opens: a form whose POST credits the account. */
    private Reply creditPage(Req r) {
        Account a = store.creditTokens.get(r.get("token"));
        if (a == null || !store.accounts.contains(a)) return Reply.status(404, "<p>Unknown or used link</p>");
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>AfriCallShop credit</title></head><body>"
                + "<h1>Add credit</h1><p>" + a.email + ": " + store.money(a.balance, a.currency) + " " + a.currency + "</p>";
        if ("POST".equals(r.method)) {
            double amount;
            try {
                amount = Double.parseDouble(r.get("amount"));
            } catch (RuntimeException e) {
                amount = 0;
            }
            if (amount <= 0 || amount > 500) return Reply.status(400, page + "<p>Invalid amount</p></body></html>");
            store.credit(a, amount);
            store.creditTokens.remove(r.get("token"));
            return Reply.html("<!DOCTYPE html><html><body><h1>Thank you</h1><p>" + a.email + ": "
                    + store.money(a.balance, a.currency) + " " + a.currency + "</p></body></html>");
        }
        return Reply.html(page + "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + r.get("token")
                + "\"><input name=\"amount\" type=\"number\" step=\"0.01\" min=\"1\" max=\"500\" value=\"10\"> "
                + a.currency + " <button type=\"submit\">Pay</button></form></body></html>");
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    interface AccountRoute {
        Reply handle(Account a) throws Exception;
    }

    interface ListOf {
        List<JSONObject> of(Account a);
    }

    private Account account(Req r, String loginParam) {
        return store.account(r.get(loginParam), r.get("password"));
    }

    private Reply withAccount(Req r, String loginParam, AccountRoute route) throws Exception {
        Account a = account(r, loginParam);
        return a == null ? Reply.status(401, "KO") : route.handle(a);
    }

    /** A history as a JSON array; "KO" when the credentials are wrong. */
    private Reply list(Req r, ListOf list) {
        Account a = account(r, "login");
        return a == null ? Reply.text("KO") : Reply.json(new JSONArray(list.of(a)));
    }

    private static boolean removeNumber(List<JSONObject> entries, String key, String number) {
        String n = Store.e164(number);
        boolean removed = false;
        for (Iterator<JSONObject> it = entries.iterator(); it.hasNext(); ) {
            String own = it.next().optString(key);
            if (own.equals(number) || (n != null && n.equals(Store.e164(own)))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static Reply status(String status) {
        return Reply.json(StubServer.obj("status", status));
    }

    private static Reply status(String status, int id) {
        return Reply.json(StubServer.obj("status", status, "id", String.valueOf(id)));
    }
}
