/*
 * Part of the stand-in for the AfriCallShop server (see StubServer): the state it keeps in memory, read from
 * data.json beside this file: currency rates, a handful of countries with their rates and products, and the
 * accounts with their balances and histories. Every answer of the stub is computed from this state.
 */
package org.linphone.stub;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    /** One account of the server. Histories are kept newest first, SMS in the order sent. */
    static final class Account {
        int id;
        String email, password, firstname = "", lastname = "", city = "", zipcode = "", country = "";
        String phone, callerId, currency = "EUR", idFacebook, idGoogle;
        boolean validated, blocked;
        double balance;
        String pendingPhone, phoneCode, pendingCallerId, callerIdCode, resetCode;
        int points;
        String pointsExpiry = "";
        final List<JSONObject> calls = new ArrayList<>();
        final List<JSONObject> topups = new ArrayList<>();
        final List<JSONObject> esims = new ArrayList<>();
        final List<JSONObject> sms = new ArrayList<>();
        final List<JSONObject> loyaltyLog = new ArrayList<>();

        /** The account's password, or for an account made through Facebook or Google, its social id. */
        boolean passwordMatches(String pw) {
            return pw != null && (pw.equals(password) || pw.equals(idFacebook) || pw.equals(idGoogle));
        }

        /** The names a client may know this account by: its e-mail, then its social ids. */
        List<String> logins() {
            List<String> names = new ArrayList<>();
            for (String n : new String[] {email, idFacebook, idGoogle}) {
                if (n != null && !n.isEmpty()) names.add(n);
            }
            return names;
        }
    }

    private static final PhoneNumberUtil PHONES = PhoneNumberUtil.getInstance();
    private final SecureRandom random = new SecureRandom();

    final Map<String, Double> rates = new LinkedHashMap<>();
    final List<String> accountCurrencies = new ArrayList<>();
    final Map<String, JSONObject> countries = new LinkedHashMap<>();   // by ISO alpha-2
    final List<Account> accounts = new ArrayList<>();
    final Map<String, String> outbox = new HashMap<>();                // address → last code sent to it
    final Map<String, Account> creditTokens = new HashMap<>();
    private int nextId;

    /** Told each time an account's balance changes (the socket.io side pushes it). */
    Consumer<Account> balanceListener = a -> { };

    // ── Loading ──────────────────────────────────────────────────────────────

    /** Replaces the whole state with the one of data.json. */
    void load() throws IOException, JSONException {
        JSONObject data;
        try (InputStream in = Store.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("data.json not found beside " + Store.class.getName());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            data = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        }
        rates.clear();
        accountCurrencies.clear();
        countries.clear();
        accounts.clear();
        outbox.clear();
        creditTokens.clear();
        JSONObject r = data.getJSONObject("rates");
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String cur = it.next();
            rates.put(cur, r.getDouble(cur));
        }
        JSONArray cur = data.getJSONArray("account_currencies");
        for (int i = 0; i < cur.length(); i++) accountCurrencies.add(cur.getString(i));
        JSONArray cs = data.getJSONArray("countries");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            countries.put(c.getString("alpha2"), c);
        }
        JSONArray as = data.getJSONArray("accounts");
        nextId = 1;
        for (int i = 0; i < as.length(); i++) {
            JSONObject j = as.getJSONObject(i);
            Account a = new Account();
            a.id = j.getInt("id");
            a.email = j.getString("email");
            a.password = j.getString("password");
            a.validated = j.optBoolean("validated", true);
            a.blocked = j.optBoolean("blocked", false);
            a.firstname = j.optString("firstname", "");
            a.lastname = j.optString("lastname", "");
            a.city = j.optString("city", "");
            a.zipcode = j.optString("zipcode", "");
            a.country = j.optString("country", "");
            a.phone = e164(j.optString("phone", null));
            a.callerId = e164(j.optString("callerid", null));
            a.currency = j.optString("currency", "EUR");
            a.balance = j.optDouble("balance", 0);
            JSONArray calls = j.optJSONArray("calls");
            for (int k = 0; calls != null && k < calls.length(); k++) a.calls.add(calls.getJSONObject(k));
            accounts.add(a);
            nextId = Math.max(nextId, a.id + 1);
        }
    }

    Account newAccount(String email, String password, String country) {
        Account a = new Account();
        a.id = nextId++;
        a.email = email;
        a.password = password;
        a.country = country == null ? "" : country;
        a.currency = "GB".equalsIgnoreCase(country) ? "GBP" : "US".equalsIgnoreCase(country) ? "USD"
                : "CA".equalsIgnoreCase(country) ? "CAD" : "EUR";
        accounts.add(a);
        return a;
    }

    // ── Look-ups ─────────────────────────────────────────────────────────────

    /** The account known by this login: its e-mail (any case), a social id, or its validated phone number. */
    Account find(String login) {
        if (login == null || login.trim().isEmpty()) return null;
        String l = login.trim();
        String phone = l.matches("[+0-9 ()-]+") ? e164(l) : null;
        for (Account a : accounts) {
            if (l.equalsIgnoreCase(a.email) || l.equals(a.idFacebook) || l.equals(a.idGoogle)
                    || (phone != null && phone.equals(a.phone))) {
                return a;
            }
        }
        return null;
    }

    /**
     * The validated account known by this login. The password, when the request has one (not null), must match:
     * some clients (caller id, currency, call and SMS deletion) send only the login.
     */
    Account account(String login, String password) {
        Account a = find(login);
        if (a == null || !a.validated || a.blocked) return null;
        return password == null || a.passwordMatches(password) ? a : null;
    }

    Account findById(String id) {
        for (Account a : accounts) {
            if (String.valueOf(a.id).equals(id)) return a;
        }
        return null;
    }

    /** Another account than {@code self} that has this number as its phone or caller id. */
    Account numberOwner(String number, Account self) {
        for (Account a : accounts) {
            if (a != self && (number.equals(a.phone) || number.equals(a.callerId))) return a;
        }
        return null;
    }

    /** The country of a phone number among those the server serves, null for another country or no number. */
    JSONObject countryOfNumber(String number) {
        String n = e164(number);
        return n == null ? null : countries.get(PHONES.getRegionCodeForNumber(parse(n)));
    }

    /** A country by ISO alpha-2, ISO alpha-3 or name (any case). */
    JSONObject country(String key) {
        if (key == null) return null;
        for (JSONObject c : countries.values()) {
            if (key.equalsIgnoreCase(c.optString("alpha2")) || key.equalsIgnoreCase(c.optString("iso3"))
                    || key.trim().equalsIgnoreCase(c.optString("name"))) {
                return c;
            }
        }
        return null;
    }

    /** A product of the given list ("data", "esim", "electricity") of any country, by its id. */
    JSONObject product(String list, String id) {
        for (JSONObject c : countries.values()) {
            JSONArray ps = c.optJSONArray(list);
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject p = ps.optJSONObject(i);
                if (p != null && p.optString("id").equals(id)) return p;
            }
        }
        return null;
    }

    JSONObject countryOfProduct(String list, JSONObject product) {
        for (JSONObject c : countries.values()) {
            JSONArray ps = c.optJSONArray(list);
            for (int i = 0; ps != null && i < ps.length(); i++) {
                if (ps.optJSONObject(i) == product) return c;
            }
        }
        return null;
    }

    // ── Money ────────────────────────────────────────────────────────────────

    /** An amount of EUR in another currency, rounded to that currency's unit. */
    double fromEur(double eur, String currency) {
        return round(eur * rate(currency), currency);
    }

    double convert(double amount, String from, String to) {
        return round(amount / rate(from) * rate(to), to);
    }

    double rate(String currency) {
        Double r = rates.get(currency == null ? "" : currency.toUpperCase(Locale.ROOT));
        if (r == null) throw new IllegalArgumentException("unknown currency " + currency);
        return r;
    }

    /** Currencies worth much less than a euro count in whole units. */
    String money(double amount, String currency) {
        return String.format(Locale.ROOT, rate(currency) >= 100 ? "%.0f" : "%.2f", amount);
    }

    private double round(double amount, String currency) {
        double unit = rate(currency) >= 100 ? 1 : 100;
        return Math.round(amount * unit) / unit;
    }

    /**
     * Takes a purchase from the balance. Refused (false) when it exceeds the balance. Earns one loyalty point per
     * whole euro spent, logged with the reason, and tells the balance listener.
     */
    boolean debit(Account a, double amount, String reason) {
        if (amount <= 0 || amount > a.balance + 1e-9) return false;
        a.balance = round(a.balance - amount, a.currency);
        int earned = (int) Math.floor(convert(amount, a.currency, "EUR") + 1e-9);
        if (earned > 0) {
            a.points += earned;
            a.pointsExpiry = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                    .format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
            a.loyaltyLog.add(0, StubServer.obj("Datetime", now(), "pointsupdate", earned,
                    "reasonfr", reason + " : " + money(amount, a.currency) + " " + a.currency));
        }
        balanceListener.accept(a);
        return true;
    }

    void credit(Account a, double amount) {
        a.balance = round(a.balance + amount, a.currency);
        balanceListener.accept(a);
    }

    // ── Codes, numbers, dates ────────────────────────────────────────────────

    /** "Sends" a code: prints it and keeps it in the outbox under the address (phone numbers in E.164). */
    String send(String address, String what) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        String to = address.contains("@") ? address.trim().toLowerCase(Locale.ROOT) : e164(address);
        outbox.put(to, code);
        System.out.println("[stub server] " + what + " code for " + to + ": " + code);
        return code;
    }

    String reference(String prefix, int digits) {
        StringBuilder s = new StringBuilder(prefix);
        for (int i = 0; i < digits; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** A phone number in E.164 ("+…"), from "+…", "00…" or bare international digits; null when not valid. */
    static String e164(String raw) {
        if (raw == null) return null;
        String s = raw.replaceAll("^sip:|@.*$", "").replaceAll("[\\s\\-().]", "");
        if (s.startsWith("00")) s = "+" + s.substring(2);
        if (!s.startsWith("+")) s = "+" + s;
        Phonenumber.PhoneNumber n = parse(s);
        return n != null && PHONES.isValidNumber(n) ? PHONES.format(n, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
    }

    static boolean isMobile(String e164) {
        PhoneNumberUtil.PhoneNumberType t = PHONES.getNumberType(parse(e164));
        return t == PhoneNumberUtil.PhoneNumberType.MOBILE || t == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
    }

    private static Phonenumber.PhoneNumber parse(String s) {
        try {
            return PHONES.parse(s, null);
        } catch (Exception e) {
            return null;
        }
    }
}
