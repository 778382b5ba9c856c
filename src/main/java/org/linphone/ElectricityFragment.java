/*
 * Lets the user buy an electricity product in four chained steps, each an AsyncTask that POSTs the
 * stored user, password and currency to the same endpoint. onCreateView starts the country fetch,
 * which fills the searchable country list. Tapping a country fetches that country's products into
 * two dictionaries and offers them in a single-choice dialog. Picking one sets productid and
 * fetches its details into product_json, and confirming those runs SendTransaction, whose status
 * fields drive the result dialog. The tasks share one progress dialog, and each task reads fields
 * that the step before it wrote, so they only make sense in this order.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsatro.RestClient.RequestMethod;
import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.Utils;

public class ElectricityFragment extends Fragment implements View.OnClickListener{
    /**
     * One progress dialog for all four tasks. The first onPreExecute creates it and later ones
     * reuse it, so a message set by an earlier task stays on it for tasks that set none.
     */
    private ProgressDialog progressBar;
    /**
     * Wraps arrayList; its filter drives the search box and its getItem gives the tapped country.
     */
    private ArrayAdapter adapter;
    /**
     * Backing list of country entries, appended to by GetElectricityCountryTask.onPostExecute on
     * the main thread.
     */
    private ArrayList arrayList;
    /**
     * Name of the tapped country; it is sent to the server and used in the product dialog title.
     */
    private String countryselected;

    /**
     * Product id to display label ("name - CUR price"); its values become the choices of the
     * product dialog.
     */
    private final Dictionary<Integer, String> dict_product_list = new Hashtable<Integer, String>();
    /**
     * Reverse of dict_product_list, so a chosen label can be turned back into its product id. If
     * two products share a label, the later one overwrites the earlier and that label maps to the
     * last id.
     */
    private final Dictionary<String, Integer> dict_product_list_inv = new Hashtable<String, Integer>();

    /**
     * Id of the chosen product, as text; read by GetElectricityProductId and SendTransaction.
     */
    private String productid;
    /**
     * Detail response for productid; null unless the last detail request got a 200 with a parsable
     * JSON object.
     */
    private JSONObject product_json;
    /**
     * "failed" or "success" after SendTransaction runs; SendTransaction.onPostExecute reads it to
     * pick the result dialog.
     */
    private String transaction_status = "";
    /**
     * Server message for a failed purchase; matched against known codes to choose the error text.
     */
    private String transaction_status_desc = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.electricity, container, false);
        SearchView searchView = view.findViewById(R.id.electricitySearchField);
        ListView countrylv = view.findViewById(R.id.electricityCountryList);
        TextView backBtn = view.findViewById(R.id.backbtn);

        // On tablets the back button is hidden but keeps its space (INVISIBLE, not GONE) and gets
        // no listener.
        if (getResources().getBoolean(R.bool.isTablet)) {
            backBtn.setVisibility(View.INVISIBLE);
        } else {
            backBtn.setOnClickListener(this);
        }

        // The list must exist before the task starts. onPostExecute fills it later on the main
        // thread, after this method has returned and the adapter below is set.
        arrayList = new ArrayList();
        getCountries();
        adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, arrayList);
        countrylv.setAdapter(adapter);
        // Filters on submit and on each keystroke; returning false leaves SearchView's own
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                    adapter.notifyDataSetChanged();
                }
                return false;
            }

        });
        countrylv.setOnItemClickListener((parent, row, position, id) -> {
            // getItem works on the filtered rows, so position matches what is shown even after a
            // search.
            countryselected = Objects.requireNonNull(adapter.getItem(position)).toString();
            getProductsCountry();
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button is the only view that registers this listener.
        if (id == R.id.backbtn) {
            (getFragmentManager()).popBackStackImmediate();
        }
    }

    /**
     * Starts the country fetch. The adapter and Activity passed in are not kept by the task's
     * constructor.
     */
    private void getCountries() {
        ElectricityListAdapter electricityListAdapter = new ElectricityListAdapter(getActivity().getApplicationContext());
        new GetElectricityCountryTask(electricityListAdapter, getActivity()).execute();
    }

    /**
     * Fetches products for countryselected; the result dialog then triggers getProductById.
     */
    private void getProductsCountry() {
        new GetElectricityProductsCountry().execute(countryselected);
    }

    /**
     * Fetches details for productid; its dialog can then trigger sendTransaction.
     */
    private void getProductById() {
        new GetElectricityProductId().execute(productid);
    }

    /**
     * Buys productid; the task takes no arguments and reads the fields directly.
     */
    private void sendTransaction() {
        new SendTransaction().execute();
    }
    /**
     * Collects countries into its own list field; onPostExecute reads that field, not its
     * parameter.
     */
    public class GetElectricityCountryTask extends AsyncTask<Void, Void, ArrayList> {
        private final ArrayList<Object> countries = new ArrayList<>();

        public GetElectricityCountryTask(ElectricityListAdapter electricityListAdapter, Context context) {
        }

        @Override
        protected ArrayList doInBackground(Void... arg0) {
            String username = Utils.getStringFromPreference(getContext(), Config.USER);
            String password = Utils.getStringFromPreference(getContext(), Config.PWD);

            RestClient client = new RestClient(Config.API_ELECTRICITY);

            client.addParam("email", username);
            client.addParam("password", password);
            client.addParam("currency", Utils.getStringFromPreference(getContext(), Config.DEVISE));
            client.addParam("list_countries", "1");

            try {
                client.execute(RequestMethod.POST);
                int response = client.getResponseCode();
                String result = client.getResponse();
                if (response == 200) {
                    JSONArray lstCountry = new JSONArray(result);
                    for (int i = 0; i < lstCountry.length(); i++) {
                        countries.add(lstCountry.get(i));
                    }
                }
            } catch (Exception ignored) {

            }

            return countries;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar == null) {
                progressBar = new ProgressDialog(getActivity());
            }
            // Sets the processing message that later tasks, which set none, keep showing.
            progressBar.setMessage(getContext().getString(R.string.task_status_processing));
            progressBar.setCanceledOnTouchOutside(false);
            // Shows the dialog only while the context is an Activity that is not finishing, and
            // not twice.
            if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                if (!progressBar.isShowing())
                    progressBar.show();
            }
        }

        @Override
        protected void onPostExecute(ArrayList object) {

            // An empty result shows a no_data toast. Otherwise the entries, which may be any JSON
            // value, are appended and shown by their toString.
            if (countries.size() == 0) {
                Toast.makeText(getContext(), getContext().getString(R.string.no_data), Toast.LENGTH_LONG).show();
            } else {
                arrayList.addAll(countries);
                adapter.notifyDataSetChanged();
            }
            // Dismisses only while the Activity is still live, matching the check in onPreExecute.
            if (getContext() != null) {
                if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }
            }
        }
    };
    /**
     * Loads the products of countryselected into the two dictionaries, then shows them as a
     * single-choice dialog.
     */
    public class GetElectricityProductsCountry extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            String username = Utils.getStringFromPreference(getContext(), Config.USER);
            String password = Utils.getStringFromPreference(getContext(), Config.PWD);

            RestClient client = new RestClient(Config.API_ELECTRICITY);

            client.addParam("email", username);
            client.addParam("password", password);
            client.addParam("currency", Utils.getStringFromPreference(getContext(), Config.DEVISE));
            try {
                // The country name is URL-encoded before being added; UTF-8 is always supported in
                // Java, so the catch is not reached.
                client.addParam("country_name", URLEncoder.encode(strings[0], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            client.addParam("get_products", "1");
            try {
                client.execute(RequestMethod.POST);
                int response = client.getResponseCode();
                String result = client.getResponse();
                // The dictionaries are cleared only on a 200, so after any other status the dialog
                // offers the previous country's products.
                if (response == 200) {
                    JSONArray lstProductsCountry = new JSONArray(result);

                    Enumeration k = dict_product_list.keys();
                    while (k.hasMoreElements()) {
                        dict_product_list.remove(k.nextElement());
                    }
                    k = dict_product_list_inv.keys();
                    while (k.hasMoreElements()) {
                        dict_product_list_inv.remove(k.nextElement());
                    }

                    for (int i = 0; i < lstProductsCountry.length(); i++) {
                        JSONObject jObject = (JSONObject) lstProductsCountry.get(i);
                        String price = null;
                        // The price field matches the stored currency: EUR, CAD, USD or GBP. For
                        // example, product_name "Prepaid 10" with wholesale_price_eur "9.50" in
                        // EUR gives "Prepaid 10 - EUR 9.50". For any other currency, price stays
                        // null and Hashtable.put throws, which the catch turns into an early
                        // return with the maps partly filled.
                        if (Objects.equals(Utils.getStringFromPreference(getContext(), Config.DEVISE), "EUR")) {
                            price = jObject.getString("product_name") + " - " + Utils.getStringFromPreference(getContext(), Config.DEVISE) + " " + jObject.getString("wholesale_price_eur");
                        }
                        if (Objects.equals(Utils.getStringFromPreference(getContext(), Config.DEVISE), "CAD")) {
                            price = jObject.getString("product_name") + " - " + Utils.getStringFromPreference(getContext(), Config.DEVISE) + " " + jObject.getString("wholesale_price_cad");
                        }
                        if (Objects.equals(Utils.getStringFromPreference(getContext(), Config.DEVISE), "USD")) {
                            price = jObject.getString("product_name") + " - " + Utils.getStringFromPreference(getContext(), Config.DEVISE) + " " + jObject.getString("wholesale_price_usd");
                        }
                        if (Objects.equals(Utils.getStringFromPreference(getContext(), Config.DEVISE), "GBP")) {
                            price = jObject.getString("product_name") + " - " + Utils.getStringFromPreference(getContext(), Config.DEVISE) + " " + jObject.getString("wholesale_price_gbp");
                        }
                        // product_id arrives as a string; a non-numeric value throws
                        // NumberFormatException, which the catch handles.
                        dict_product_list.put(Integer.valueOf(jObject.getString("product_id")), price);
                        dict_product_list_inv.put(price, Integer.valueOf(jObject.getString("product_id")));
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar == null) {
                progressBar = new ProgressDialog(getActivity());
            }
            progressBar.setCanceledOnTouchOutside(false);
            if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                if (!progressBar.isShowing())
                    progressBar.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (getContext() != null) {
                if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }
            }

            // The dialog is always built, even with no products, in which case it has only the
            // cancel button.
            ArrayList<String> listValues = new ArrayList<>();
            for (Enumeration k = dict_product_list.elements(); k.hasMoreElements();) {
                listValues.add((String) k.nextElement());
            }
            // The sort is plain string order, so "Prepaid 10 ..." sorts before "Prepaid 9 ...".
            Collections.sort(listValues);
            String[] arr = listValues.toArray(new String[0]);

            new AlertDialog.Builder(getActivity())
                    .setTitle("Electricity : " + countryselected)
                    .setCancelable(false)
                    .setSingleChoiceItems(arr, -1, (dialog, which) -> {
                        // which indexes the sorted arr, so the label is read from arr and mapped
                        // back to its id through the inverse map.
                        if (which >= 0) {
                            productid = String.valueOf(dict_product_list_inv.get(arr[which]));
                            dialog.dismiss();
                            getProductById();
                        }
                    }).setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> {
                        dialog.dismiss();
                    }).show();
        }
    };
    /**
     * Fetches details of one product into product_json; doInBackground reads the productid field,
     * not its argument.
     */
    public class GetElectricityProductId extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            String username = Utils.getStringFromPreference(getContext(), Config.USER);
            String password = Utils.getStringFromPreference(getContext(), Config.PWD);

            RestClient client = new RestClient(Config.API_ELECTRICITY);

            client.addParam("email", username);
            client.addParam("password", password);
            client.addParam("currency", Utils.getStringFromPreference(getContext(), Config.DEVISE));
            client.addParam("get_productid", "1");
            client.addParam("productid", productid);

            // Cleared first so a failed request cannot show an earlier product's details.
            product_json = null;
            try {
                client.execute(RequestMethod.POST);
                int response = client.getResponseCode();
                String result = client.getResponse();
                if (response == 200) {
                    product_json = new JSONObject(result);
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar == null) {
                progressBar = new ProgressDialog(getActivity());
            }
            progressBar.setCanceledOnTouchOutside(false);
            if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                if (!progressBar.isShowing())
                    progressBar.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (getContext() != null) {
                if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }
            }

            // A null product_json covers a non-200 response, a network error and an unparsable
            // body.
            if (product_json == null) {
                Toast.makeText(getContext(), R.string.error_failure, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // The message is built from description, country and price. A missing key throws
                // JSONException, which shows the failure toast instead of the dialog.
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.electricity_description) + " " + product_json.getString("description") + "\n\n" + getString(R.string.electricity_availability) + " " + product_json.getString("country") + "\n\n"
                                + getString(R.string.electricity_price) + " " + Utils.getStringFromPreference(getContext(), Config.DEVISE) + " " + product_json.getString("price") + "\n\n"
                                + getString(R.string.electricity_how_to_use_it) + " " + getString(R.string.electricity_how_to_use_it_text))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.airtime_text14), (dialog, which) -> {
                            dialog.dismiss();
                            // Confirming starts the purchase with the same productid that was just
                            // shown.
                            sendTransaction();
                        }).setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            } catch (JSONException e) {
                Toast.makeText(getContext(), R.string.error_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Submits the purchase of productid and records the outcome in transaction_status and
     * transaction_status_desc.
     */
    public class SendTransaction extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            String username = Utils.getStringFromPreference(getContext(), Config.USER);
            String password = Utils.getStringFromPreference(getContext(), Config.PWD);

            RestClient client = new RestClient(Config.API_ELECTRICITY);

            client.addParam("email", username);
            client.addParam("password", password);
            client.addParam("currency", Utils.getStringFromPreference(getContext(), Config.DEVISE));
            client.addParam("sent", "1");
            client.addParam("productid", productid);

            transaction_status = "failed";  // until the server confirms this purchase
            transaction_status_desc = "";
            try {
                client.execute(RequestMethod.POST);
                int response = client.getResponseCode();
                String result = client.getResponse();
                if (response == 200) {
                    JSONObject info = new JSONObject(result);
                    // A status of "failed" in any letter case keeps the failure and stores the
                    // server message. Any other status counts as success. A non-200 or exception
                    // leaves the preset "failed" with an empty message, which shows the generic
                    // error.
                    if (info.getString("status").equalsIgnoreCase("failed")) {
                        transaction_status = "failed";
                        transaction_status_desc = info.getString("message");
                    } else {
                        transaction_status = "success";
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar == null) {
                progressBar = new ProgressDialog(getActivity());
            }
            // Sets the processing message again, since this task can run after tasks that left the
            // shared dialog's message as it was.
            progressBar.setMessage(getContext().getString(R.string.task_status_processing));
            progressBar.setCanceledOnTouchOutside(false);
            if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                if (!progressBar.isShowing())
                    progressBar.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (getContext() != null) {
                if (getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }
            }

            // Known server codes low_credit and too_much_attempt, in any case, get their own text;
            // any other message falls back to error_failure.
            if (Objects.equals(transaction_status, "failed")) {
                String error = getString(R.string.error_failure);

                if (transaction_status_desc.equalsIgnoreCase("low_credit")) {
                    error = getString(R.string.electricity_transaction_failed_1);
                }
                if (transaction_status_desc.equalsIgnoreCase("too_much_attempt")) {
                    error = getString(R.string.electricity_transaction_failed_2);
                }

                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.electricity_transaction_title_ko))
                        .setMessage(error)
                        .setNegativeButton(R.string.ok, null).setNegativeButton(getActivity().getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            }
            // Checked separately rather than with else; with the two possible values, exactly one
            // dialog appears.
            if (Objects.equals(transaction_status, "success")) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.electricity_transaction_title_ok))
                        .setMessage(getString(R.string.electricity_transaction_ok))
                        .setNegativeButton(R.string.ok, null).setNegativeButton(getActivity().getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            }
        }
    };
    /**
     * Adapter that reports zero rows and returns no item, id or view, so a list using it would
     * show nothing.
     */
    static class ElectricityListAdapter extends BaseAdapter {
        public ElectricityListAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

}
