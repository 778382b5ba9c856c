/*
 * Part of the stand-in for the AfriCallShop server (see StubServer): what the balance buys and what it costs —
 * service discovery, airtime and data bundles, promotions, call rates, eSIMs and electricity, answered as the app
 * reads them (shared/inventory/server.md §3-§8, §12). Catalogue prices are in EUR (data.json), charged in the
 * account's currency.
 */
package org.linphone.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.stub.StubServer.Reply;
import org.linphone.stub.StubServer.Req;
import org.linphone.stub.StubServer.Route;
import org.linphone.stub.Store.Account;

final class ShopApi {

    private final Store store;

    ShopApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Route> routes) {
        routes.put("/discover_services", r -> {
            JSONObject c = store.countryOfNumber(r.get("mobile_number"));
            return Reply.json(StubServer.obj("airtime", has(c, "airtime"), "databundle", has(c, "data")));
        });
        routes.put("/airtime", this::airtime);
        routes.put("/databundle", this::dataBundle);
        routes.put("/promotions", this::promotions);
        routes.put("/price", this::price);
        routes.put("/rates", this::rates);
        routes.put("/esim", this::esim);
        routes.put("/electricity", this::electricity);
    }

    // ── Airtime ──────────────────────────────────────────────────────────────

    /** Steps topups_list, estimation and sent; every failure is {"status":"failed", message, receipt}. */
    private Reply airtime(Req r) throws Exception {
        Account a = store.account(r.get("email"), r.get("password"));
        if (a == null) return failed("auth_failed");
        String number = Store.e164(r.get("phonenumber"));
        JSONObject c = store.countryOfNumber(number);
        if (!has(c, "airtime")) return failed("not_available");
        String cur = a.currency;
        if (r.has("topups_list")) {
            JSONArray amounts = c.getJSONArray("airtime");
            JSONArray list = new JSONArray();
            JSONArray labels = new JSONArray();
            for (int i = 0; i < amounts.length(); i++) {
                double amount = store.fromEur(amounts.getDouble(i), cur);
                list.put(store.money(amount, cur));
                labels.put(store.money(amount, cur) + " " + cur + " - " + delivered(c, amount, cur) + " " + c.getString("currency"));
            }
            return Reply.json(StubServer.obj("status", "success", "topups", list, "topups_descr", labels, "phone", number));
        }
        double amount = amount(r.get("amount"));
        if (amount <= 0) return failed("invalid_amount");
        amount = store.convert(amount, cur, cur);
        double fees = fees(c, amount, cur);
        String delivered = delivered(c, amount, cur);
        if (r.has("estimation")) {
            return Reply.json(StubServer.obj("status", "success", "estimate_delivered", delivered, "cur", cur,
                    "fees", store.money(fees, cur), "reg_fees_cur", cur, "country_airtime", c.getString("name"),
                    "per_com", String.valueOf(c.optInt("airtime_fee_percent")), "est_del_cur", c.getString("currency"),
                    "com_val", store.money(fees, cur), "carrier", c.getString("operator"), "phone_number", number));
        }
        if (!r.has("sent")) return Reply.status(400, "");
        String receipt = store.reference("AT", 10);
        if (!store.debit(a, amount, "Recharge " + number)) {
            return Reply.json(StubServer.obj("status", "failed", "message", "low_credit", "receipt", receipt));
        }
        a.topups.add(0, StubServer.obj("numero", number, "nom_contact", "", "date", Store.now(),
                "prix", store.money(amount, cur) + " " + cur, "pays", c.getString("name"),
                "deliveryinfo", delivered + " " + c.getString("currency") + " " + c.getString("operator")));
        JSONObject ok = StubServer.obj("status", "success", "cur_2", c.getString("currency"), "topup_2", delivered,
                "receipt", receipt);
        if (c.optBoolean("airtime_pin")) ok.put("pin_code", store.reference("", 12));
        return Reply.json(ok);
    }

    private double fees(JSONObject c, double amount, String cur) {
        return store.convert(amount * c.optInt("airtime_fee_percent") / 100.0, cur, cur);
    }

    /** What reaches the number, in its country's currency: the amount less the fees. */
    private String delivered(JSONObject c, double amount, String cur) {
        String local = c.optString("currency");
        return store.money(store.convert(amount - fees(c, amount, cur), cur, local), local);
    }

    // ── Data bundles ─────────────────────────────────────────────────────────

    /**
     * Steps topups_list (an object keyed by product id), estimation and sent. A product its operator delivers later
     * ("delivered_later") is answered "submitted" once paid.
     */
    private Reply dataBundle(Req r) throws Exception {
        Account a = store.account(r.get("email"), r.get("password"));
        if (a == null) return failed("auth_failed");
        String number = Store.e164(r.get("phonenumber"));
        JSONObject c = store.countryOfNumber(number);
        if (!has(c, "data")) return failed("not_available");
        String cur = a.currency;
        JSONArray products = c.getJSONArray("data");
        if (r.has("topups_list")) {
            JSONObject list = new JSONObject();
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                list.put(p.getString("id"), StubServer.obj("description", p.getString("description"),
                        "price", store.money(store.fromEur(p.getDouble("price"), cur), cur)));
            }
            return Reply.json(list);
        }
        JSONObject p = null;
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id").equals(r.get("productId"))) p = products.getJSONObject(i);
        }
        if (p == null) return failed("unknown_product");
        double price = store.fromEur(p.getDouble("price"), cur);
        if (r.has("estimation")) {
            return Reply.json(StubServer.obj("databundle_country", c.getString("name"),
                    "databundle_productid", p.getString("id"), "databundle_tag", "data",
                    "databundle_operator", c.getString("operator"), "databundle_product_name", p.getString("description"),
                    "databundle_product_price", store.money(price, cur), "databundle_product_validity", p.getString("validity"),
                    "databundle_product_description", p.getString("description")));
        }
        if (!r.has("sent")) return Reply.status(400, "");
        if (!store.debit(a, price, "Forfait internet " + number)) return failed("low_credit");
        a.topups.add(0, StubServer.obj("numero", number, "nom_contact", "", "date", Store.now(),
                "prix", store.money(price, cur) + " " + cur, "pays", c.getString("name"),
                "deliveryinfo", p.getString("description") + " " + c.getString("operator")));
        JSONObject ok = StubServer.obj("status", p.optBoolean("delivered_later") ? "submitted" : "success",
                "receipt", store.reference("DB", 10));
        if (p.optBoolean("pin")) ok.put("pin_code", store.reference("", 12));
        return Reply.json(ok);
    }

    // ── Promotions and rates ─────────────────────────────────────────────────

    /** Countries with an offer: one element per offer (countryname, title, terms); ?country= keeps one country. */
    private Reply promotions(Req r) throws Exception {
        JSONObject only = r.has("country") ? store.country(r.get("country")) : null;
        JSONArray out = new JSONArray();
        for (JSONObject c : store.countries.values()) {
            if (r.has("country") && c != only) continue;
            JSONArray promos = c.getJSONArray("promotions");
            for (int i = 0; i < promos.length(); i++) {
                out.put(StubServer.obj("countryname", c.getString("name"),
                        "title", promos.getJSONObject(i).getString("title"),
                        "terms", promos.getJSONObject(i).getString("terms")));
            }
        }
        return Reply.json(out);
    }

    /** The rate of a call to a number (mobile or landline), in the account's currency; "KO" for no valid number. */
    private Reply price(Req r) throws Exception {
        Account a = store.account(r.get("login"), r.get("password"));
        if (a == null) return Reply.status(401, "KO");
        String number = Store.e164(r.get("codePays"));
        JSONObject c = store.countryOfNumber(number);
        if (c == null) return Reply.text("KO");
        String cur = a.currency;
        double perMinute = store.fromEur(c.getDouble(Store.isMobile(number) ? "mobile" : "landline"), cur);
        double pass = c.getDouble("pass");
        return Reply.json(StubServer.obj("price", store.money(perMinute, cur) + " " + cur,
                "sms", store.money(store.fromEur(c.getDouble("sms"), cur), cur) + " " + cur,
                "filename", c.getString("alpha2").toLowerCase(Locale.ROOT) + ".png",
                "remaining_time", String.valueOf(perMinute > 0 ? (int) Math.floor(a.balance / perMinute) : 0),
                "pass_enabled", pass > 0 ? 1 : 0,
                "pass_price", pass > 0 ? store.money(store.fromEur(pass, cur), cur) + " " + cur : "0"));
    }

    /** A country's rates (public: one client sends no credentials); "country_name":"0" for an unknown country. */
    private Reply rates(Req r) throws Exception {
        JSONObject c = store.country(r.get("alphaCode"));
        if (c == null) c = store.country(r.get("country"));
        if (c == null) return Reply.json(StubServer.obj("country_name", "0"));
        String cur = String.valueOf(r.get("currency")).toUpperCase(Locale.ROOT);
        if (!store.rates.containsKey(cur)) cur = "EUR";
        double pass = c.getDouble("pass");
        return Reply.json(StubServer.obj("country_name", c.getString("name"),
                "landline", store.money(store.fromEur(c.getDouble("landline"), cur), cur) + " " + cur,
                "mobile", store.money(store.fromEur(c.getDouble("mobile"), cur), cur) + " " + cur,
                "sms", store.money(store.fromEur(c.getDouble("sms"), cur), cur) + " " + cur,
                "pass", pass > 0 ? store.money(store.fromEur(pass, cur), cur) + " " + cur : "0",
                "airtime_available", has(c, "airtime") ? "1" : "0"));
    }

    // ── eSIM ─────────────────────────────────────────────────────────────────

    private Reply esim(Req r) throws Exception {
        Account a = store.account(r.get("email"), r.get("password"));
        if (a == null) return Reply.status(401, "KO");
        if (r.has("list_countries")) return Reply.json(namesWith("esim"));
        if (r.has("get_products")) {
            JSONObject c = store.country(r.get("country_name"));
            JSONArray plans = new JSONArray();
            JSONArray ps = c == null ? new JSONArray() : c.getJSONArray("esim");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                JSONObject plan = StubServer.obj("product_name", p.getString("name"),
                        "product_description", p.getString("description"), "product_id", p.getString("id"),
                        "country_name", c.getString("name"), "operator", p.getString("operator"),
                        "features", p.getString("features"));
                for (String cur : new String[] {"EUR", "USD", "GBP", "CAD"}) {
                    plan.put("retail_price_" + cur.toLowerCase(Locale.ROOT), store.money(store.fromEur(p.getDouble("price"), cur), cur));
                }
                plans.put(plan);
            }
            return Reply.json(plans);
        }
        if (!r.has("sent")) return Reply.status(400, "");
        JSONObject p = store.product("esim", r.get("productid"));
        if (p == null) return failed("transaction_failed");
        double price = store.fromEur(p.getDouble("price"), a.currency);
        if (!store.debit(a, price, "eSIM " + p.getString("name"))) return failed("low_credit");
        String transaction = store.reference("ES", 10);
        a.esims.add(0, StubServer.obj("id", String.valueOf(a.esims.size() + 1), "date", Store.now(),
                "productname", p.getString("name"), "operator", p.getString("operator"),
                "montant", store.money(price, a.currency) + " " + a.currency, "status", "1",
                "transactionid", transaction, "deliveryinfo", p.getString("description"),
                "pin_info", "LPA:1$smdp.example$" + store.reference("", 20)));
        return Reply.json(StubServer.obj("status", "success", "transaction_id", transaction));
    }

    // ── Electricity ──────────────────────────────────────────────────────────

    private Reply electricity(Req r) throws Exception {
        Account a = store.account(r.get("email"), r.get("password"));
        if (a == null) return Reply.status(401, "KO");
        if (r.has("list_countries")) return Reply.json(namesWith("electricity"));
        if (r.has("get_products")) {
            // The app URL-encodes the name once more than the form does.
            String name = r.get("country_name");
            if (name != null && name.matches(".*(%[0-9A-Fa-f]{2}|\\+).*")) name = URLDecoder.decode(name, StandardCharsets.UTF_8);
            JSONObject c = store.country(name);
            JSONArray products = new JSONArray();
            JSONArray ps = c == null ? new JSONArray() : c.getJSONArray("electricity");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                JSONObject product = StubServer.obj("product_name", p.getString("name"), "product_id", p.getInt("id"));
                for (String cur : new String[] {"EUR", "USD", "GBP", "CAD"}) {
                    product.put("wholesale_price_" + cur.toLowerCase(Locale.ROOT), store.money(store.fromEur(p.getDouble("price"), cur), cur));
                }
                products.put(product);
            }
            return Reply.json(products);
        }
        JSONObject p = store.product("electricity", r.get("productid"));
        if (r.has("sent")) {
            if (p == null) return failed("transaction_failed");
            if (!store.debit(a, store.fromEur(p.getDouble("price"), a.currency), "Électricité " + p.getString("name"))) {
                return failed("low_credit");
            }
            return Reply.json(StubServer.obj("status", "success", "transaction_id", store.reference("EL", 10),
                    "token", store.reference("", 20)));
        }
        if (p == null) return Reply.status(404, "");
        return Reply.json(StubServer.obj("description", p.getString("description"),
                "country", store.countryOfProduct("electricity", p).getString("name"),
                "price", store.money(store.fromEur(p.getDouble("price"), a.currency), a.currency)));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static boolean has(JSONObject country, String list) {
        return country != null && country.optJSONArray(list) != null && country.optJSONArray(list).length() > 0;
    }

    private JSONArray namesWith(String list) {
        List<String> names = new ArrayList<>();
        for (JSONObject c : store.countries.values()) {
            if (has(c, list)) names.add(c.optString("name"));
        }
        Collections.sort(names);
        return new JSONArray(names);
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.').replaceAll("[^0-9.]", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Reply failed(String message) {
        return Reply.json(StubServer.obj("status", "failed", "message", message, "receipt", ""));
    }
}
