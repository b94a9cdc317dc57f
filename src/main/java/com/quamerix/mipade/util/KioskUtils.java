/*
 * Drives a kiosk screen on behalf of a host that implements KioskClientActivity. readData fetches
 * the catalogue plist from the web service, caches it in a local file and refills the host's item
 * list, falling back to the cached file when offline. globalSearch runs a remote search, with a
 * local search-database fallback, and lists hits grouped by magazine in the host's bookmarks list.
 * checkSubscription, authorize and AccountAdapter combine in-app billing subscriptions with
 * server-checked credentials kept in SharedPreferences to build the "Account" menu, and
 * onItemClick acts on its rows. Apart from two lazily created adapters, all UI state lives in the
 * host, and billing calls go through the host's bound service.
 */
package com.quamerix.mipade.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.quamerix.mipade.AppMipade;
import com.quamerix.mipade.Database;
import com.quamerix.mipade.R;
import com.quamerix.mipade.SearchDB;
import com.quamerix.mipade.activity.ActDownload;
import com.quamerix.mipade.activity.ActKiosk;
import com.quamerix.mipade.activity.AuthorizationListener;

import eu.alnerio.android.os.AsyncTaskResult;
import eu.alnerio.android.os.PListReaderAsyncTask;
import eu.alnerio.android.os.PListReaderAsyncTask.PListSpec;
import eu.alnerio.android.os.TextReaderAsyncTask;
import eu.alnerio.android.os.TextReaderAsyncTask.TextSpec;

import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KioskUtils {

    /**
     * Bundle keys read from in-app billing responses; a RESPONSE_CODE of 0 is the only value the
     * code treats as success.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Keys of three parallel lists in a getPurchases bundle; getOwnedItems reads entry i of each
     * list as belonging to the same purchase.
     */
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String TAG = KioskUtils.class.getName();
    /**
     * Marker ids stored in SubscriptionItem.id for the fixed account rows; onItemClick compares a
     * clicked row's id with these before treating it as a billing SKU.
     */
    public static final String ID_LOGIN = "ID_LOGIN";
    public static final String ID_FORGET_PASSWORD = "ID_FORGET_PASSWORD";
    public static final String ID_NUMERIC_OFFERS = "ID_NUMERIC_OFFERS";

    public static final String ID_ONLINE_SUBSCRIPTION = "ID_ONLINE_SUBSCRIPTION";

    public static final String ID_LOGOUT = "ID_LOGOUT";

    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";



    /**
     * The host object is cast to Context, Activity and AdapterView.OnItemClickListener elsewhere
     * in this class, so the instance passed in must be all of these as well as a
     * KioskClientActivity.
     */
    private KioskClientActivity provider = null;
    private PathUtils pathUtils = null;
    /**
     * Both adapters are created on first use and then reused; their init methods clear the
     * previous rows before refilling.
     */
    private SearchAdapter adp_search = null;
    private AccountAdapter adp_account = null;

    /**
     * Plain cast of the host; a ClassCastException here means the provider is not a Context.
     */
    public Context getContext() {
        return (Context) provider;
    }

    public Activity getActivity() {
        return (Activity) provider;
    }

    public KioskUtils(KioskClientActivity provider, PathUtils pathUtils) {

        this.provider = provider;
        this.pathUtils = pathUtils;
    }

    /**
     * Row kinds stored in SubscriptionItem.type and returned by AccountAdapter.getItemViewType;
     * the values 0 and 1 stay inside the range of 2 that getViewTypeCount declares.
     */
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_ITEM = 1;

    /**
     * Starts an asynchronous catalogue download whose result is handled in
     * KioskReader.onPostExecute; only the offline case, signalled by ConnectException, is handled
     * right here.
     */
    public void readData() {

        /* ##################################
         * Lecture des informations (en lignes)
         * ################################## */
        if (provider.getPbarLoading() != null)
            provider.getPbarLoading().setVisibility(View.VISIBLE);

        KioskReader reader = new KioskReader();

        PListSpec spec = new PListSpec();
        // The leading "&" relies on the base web-service URL already carrying a query string.
        spec.url = AppMipade.getWebServiceURL(getContext()) + "&action=getKiosk";

        // Without a catalogue id the request carries no catalogue filter at all.
        if (provider.getCatalogueId() != null)
            spec.url += "&id_catalogue=" + provider.getCatalogueId();

        try {
            // When the device is offline, executeOnline throws ConnectException before any
            // download starts, and the catch below falls back to the cached kiosk file.
            reader.executeOnline(getContext(), spec);
        } catch (ConnectException e1) {

            try {
                // The cached file is the copy KioskReader wrote after the last successful
                // download; the progress bar is hidden before initKiosk so the host sees a
                // finished state.
                if (new File(pathUtils.getKioskFilename()).exists()) {
                    NSArray array = (NSArray) PropertyListParser.parse(new File(pathUtils.getKioskFilename()));
                    if (provider.getPbarLoading() != null)
                        provider.getPbarLoading().setVisibility(View.GONE);

                    initKiosk(array);
                } else
                    new AlertUtils(getActivity()).alertNoInternet(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                readData();
                            else
                                getActivity().finish();
                        }
                    });
            } catch (Exception e2) {
                Log.e(ActKiosk.class.getName(), e2.getMessage(), e2);
                if (provider.getPbarLoading() != null)
                    provider.getPbarLoading().setVisibility(View.GONE);
                new AlertUtils(getActivity()).alertNoInternet();
            }
        }
    }

    /**
     * Contract the hosting screen fulfils; KioskUtils reaches every view, the item list, the
     * language and the billing service only through these methods.
     */
    public interface KioskClientActivity {

        ListView getLstAccount();

        ProgressBar getPbarLoading();

        String getMagazinePath(String mag);

        void alert(int idTitle, int idMessage);

        void hideSummaries();

        void hideBookmarks();

        String getCatalogueId();

        IInAppBillingService getService();

        ServiceConnection getServiceConn();

        /**
         * Liste des magazines
         */
        ArrayList<NSDictionary> getAllItems();

        void hideKeyboard(View view);

        ListView getLstBookmarks();

        SearchView getTxtSearch();

        File getExternalFilesDir(String s);

        /**
         * Called by initKiosk once the item list has been refilled, including when it ends up
         * empty.
         */
        void initKioskFinished();

        String getLang();

        void enableSubMenus(boolean b);

        View getLblAllChecked();

        View getLblDownloadedChecked();
    }

    /**
     * Replaces the host's item list with the dictionaries of the given array, then notifies the
     * host. Each element is handled in its own try block, so an element that is not a dictionary
     * or has a bad date is logged and left out, while the rest still load.
     */
    private void initKiosk(NSArray array) {
        provider.getAllItems().clear();
        /* ##################################
         * Chargement des informations
         * ################################## */
        for (NSObject obj : array.getArray()) {
            try {

                // The resource must read exactly "true"; any other text disables the month filter.
                boolean isMonthFilterEnabled = getContext().getString(R.string.kMonthFilter).equals("true") ? true : false;
                NSDictionary dict = (NSDictionary) obj;

                if (isMonthFilterEnabled) {

                    String date = dict.getString("date_publication"); // convert string to date
                    // parse throws ParseException for text not in yyyy-MM-dd form, and that
                    // happens before add, so such an item is skipped rather than added without a
                    // month.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(format.parse(date));

                    // Calendar.MONTH counts from zero, so a March publication stores "2"; the key
                    // is added to the shared dictionary itself.
                    dict.put("month", calendar.get(Calendar.MONTH) + "");
                }

                provider.getAllItems().add(dict);
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            }
        }

        provider.initKioskFinished();
    }

    /**
     * Handles the finished catalogue download: on success it caches and loads the fresh array, on
     * error it loads the previous cache instead.
     */
    private class KioskReader extends PListReaderAsyncTask {

        @Override
        protected void onPostExecute(AsyncTaskResult<PListSpec[]> taskResult) {

            if (provider.getPbarLoading() != null)
                provider.getPbarLoading().setVisibility(View.GONE);

            // A download error falls back to the last cached copy, as the offline path in readData
            // does; if that copy is missing or unreadable, only the no-internet alert is shown.
            if (taskResult.isError()) {
                // The kiosk saved on the last visit, as when offline
                try {
                    initKiosk((NSArray) PropertyListParser.parse(new File(pathUtils.getKioskFilename())));
                } catch (Exception e) {
                    new AlertUtils(getActivity()).alertNoInternet();
                }
                return;
            } else {

                try {

                    /* ##################################
                     * Récupération de l'array des résultats
                     * ################################## */
                    NSArray array = (NSArray) taskResult.getResult()[0].plist;

                    // Enregistrement de l'array dans un fichier local
                    String data = array.toString();
                    // Creates the kiosk directory first, since FileWriter cannot create missing
                    // parent directories.
                    new File(pathUtils.getKioskPath()).mkdirs();

                    // The cache is written before initKiosk, so an I/O error here is only logged
                    // and leaves the item list as it was; try-with-resources closes the writer
                    // either way.
                    try (FileWriter writer = new FileWriter(pathUtils.getKioskFilename())) {
                        writer.write(data);
                        writer.flush();
                    }

                    /* ##################################
                     * Chargement des informations
                     * ################################## */
                    initKiosk(array);

                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                }
            }
        }
    }

    /* ##################################
     * Recherche
     * ################################## */
    public void globalSearch(final String query) {
        globalSearch(query, true);
    }

    /**
     * @param query
     * @param fallbackAutomatically
     */
    public void globalSearch(final String query, final boolean fallbackAutomatically) {

        if (provider.getPbarLoading() != null)
            provider.getPbarLoading().setVisibility(View.VISIBLE);
        if (provider.getLblAllChecked() != null)
            provider.getLblAllChecked().setVisibility(View.INVISIBLE);

        if (provider.getLblDownloadedChecked() != null)
            provider.getLblDownloadedChecked().setVisibility(View.INVISIBLE);

        provider.enableSubMenus(false);

        RemoteResearcher reader = new RemoteResearcher();
        PListSpec spec = new PListSpec();
        // Keywords are URL-encoded so that spaces and symbols in the query survive as one
        // parameter.
        spec.url = AppMipade.getWebServiceURL(getContext())
                + "&action=search"
                + "&id_catalogue=" + provider.getCatalogueId()
                + "&keywords=" + URLEncoder.encode(query);

        try {
            reader.executeOnline(getContext(), spec);
        } catch (ConnectException e1) {
            if (provider.getPbarLoading() != null)
                provider.getPbarLoading().setVisibility(View.GONE);
            // Only a ConnectException reaches this fallback; a server-side failure later is
            // handled by RemoteResearcher and does not trigger a local search.
            if (fallbackAutomatically) {
                localSearch(query);
            }
        }

    }

    /* ##################################
     * Recherche locale
     * ################################## */

    /**
     * Recherche des livres sur le support local
     *
     * @param query
     */
    private void localSearch(final String query) {

        ArrayList<NSDictionary> result = new ArrayList<>();
        String search;
        String input = "";

        // Construction de la chaîne de recherche
        String[] split = query.split("\\s+");
        for (String word : split) {
            input += "+" + word + "*";
        }
        // Choisi d'abord la version à rechercher (avec ou non la bd pour le texte)
        String sv = getContext().getString(R.string.kSearchV2);
        if (sv != null && "true".equals(sv))
            result = SearchDB.query(Database.open(getContext()), null, input.trim(), true);
        else {
            search = provider.getExternalFilesDir(null).getAbsolutePath() + "/" + getContext().getString(R.string.kClient) + "/search.db";
            result = SearchDB.query(search, null, input.trim(), true);
        }

        // Keeps hits in the order SearchDB returned them, which SearchAdapter.init relies on to
        // group rows under magazine headers; each hit costs one scan of the kiosk list.
        ArrayList<NSDictionary> shownResult = new ArrayList<>();

        for (NSDictionary d : result) {

            String idMagazine = d.getString("id_magazine");

            for (NSDictionary item : provider.getAllItems()) {
                if (idMagazine.equals(item.getString("id_magazine"))) {
                    shownResult.add(d);
                    break;
                }
            }
        }

        showSearchResult(shownResult);
    }

    /**
     * Affichage des résultats de recherche
     *
     * @param result
     */
    private void showSearchResult(final ArrayList<NSDictionary> result) {
        provider.hideSummaries();
        provider.hideBookmarks();

        if (result == null || result.size() == 0) {
            provider.alert(R.string.alert_empty_search_result_title,
                    R.string.alert_empty_search_result_message);
            return;
        }

        // Caché le clavier après la recherche dans la liste des livres
        provider.hideKeyboard(provider.getTxtSearch());


        if (adp_search == null)
            adp_search = new SearchAdapter(getContext());

        // init clears the previous rows, so reusing the adapter never mixes two searches.
        adp_search.init(result);
        provider.getLstBookmarks().setAdapter(adp_search);
        provider.getLstBookmarks().setVisibility(View.VISIBLE);
        // Taps on results go to the host, which the cast requires to implement
        // OnItemClickListener.
        provider.getLstBookmarks().setOnItemClickListener((AdapterView.OnItemClickListener) provider);
    }

    /**
     * Adaptateur pour les résultats de recherche
     */
    public class SearchAdapter extends ArrayAdapter<SearchAdapter.Item> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        private LayoutInflater inflater;

        public SearchAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        private void init(ArrayList<NSDictionary> result) {
            clear();

            String currentIdMagazine = null;

            for (int i = 0; i < result.size(); i++) {
                NSDictionary dict = result.get(i);

                String idMagazine = dict.getString("id_magazine");

                // The first comparison is against null, so the first hit always gets a header.
                if (!idMagazine.equals(currentIdMagazine)) {

                    currentIdMagazine = idMagazine;
                    Item header = new Item();
                    header.type = TYPE_HEADER;
                    // Ajout de la langue dans le header quand elle est présente.
                    if (dict.getString("language").isEmpty())
                        header.title = String.format("%s - %s", dict.getString("title"), dict.getString("year"));
                    else
                        header.title = String.format("%s - %s - %s", dict.getString("title"), dict.getString("year"), dict.getString("language"));

                    // A hit with an empty title takes its header from the kiosk item with the same
                    // id_magazine, using its title, year and language_legend; with no matching
                    // item the header keeps the text formatted above.
                    if (dict.getString("title").isEmpty()) {
                        for (NSDictionary obj : provider.getAllItems()) {

                            idMagazine = dict.getString("id_magazine");
                            if (obj.getString("id_magazine").equals(idMagazine)) {
                                header.title = String.format("%s - %s - %s", obj.getString("title"), obj.getString("year"), obj.getString("language_legend"));
                                break;
                            }
                        }
                    }
                    add(header);
                }

                Item hit = new Item();
                hit.type = TYPE_ITEM;
                hit.dict = dict;
                add(hit);
            }
        }

        /**
         * Row model: a header row uses only title, and a hit row uses only dict.
         */
        public class Item {
            public int type;

            public String title;
            public NSDictionary dict;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Returning the row kind makes ListView recycle a convertView only among rows of the same
         * kind, which the casts of the recycled view and its tag in getHeaderView and getItemView
         * depend on.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            View view = null;

            if (type == TYPE_HEADER)
                view = getHeaderView(position, convertView, parent);
            else
                view = getItemView(position, convertView, parent);

            return view;
        }

        private View getHeaderView(int position, View convertView, ViewGroup parent) {

            TitleViewHolder holder;

            // The row_title layout's root must be a TextView, because the recycled view is cast
            // straight to one.
            TextView lbl_title = (TextView) convertView;

            if (lbl_title == null) {
                holder = new TitleViewHolder();
                lbl_title = (TextView) inflater.inflate(R.layout.row_title, parent, false);
                holder.lbl_title = lbl_title;
                lbl_title.setTag(holder);
            } else
                holder = (TitleViewHolder) lbl_title.getTag();

            Item item = getItem(position);
            holder.lbl_title.setText(item.title);

            return lbl_title;
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {

            ItemViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_pdf_summary, parent, false);

                holder = new ItemViewHolder();

                holder.img_thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
                holder.lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
                holder.lbl_info = (TextView) convertView.findViewById(R.id.lbl_info);

                convertView.setTag(holder);
            } else
                holder = (ItemViewHolder) convertView.getTag();

            Item item = getItem(position);
            NSDictionary dict = item.dict;

            // Snippets are rendered as HTML, so markup from the search source appears as
            // formatting.
            holder.lbl_title.setText(Html.fromHtml(dict.getString("snippet")));
            // Pages are stored zero-based and shown one-based; a remote hit reported as page 5 is
            // stored as "4" by RemoteResearcher and shown as 5 here. A non-numeric page throws
            // NumberFormatException while binding.
            holder.lbl_info.setText(String.format(getContext().getString(R.string.label_page), (Integer.parseInt(dict
                    .getString("page")) + 1)));

            // Loads the thumbnail file summary_<page>.png from the magazine's folder; decodeFile
            // returns null when the file is missing, which clears the image so a recycled row
            // never keeps an old thumbnail.
            holder.img_thumb.setImageBitmap(BitmapFactory.decodeFile(provider.getMagazinePath(dict.getString("id_magazine"))
                    + "/summary_" + dict.getString("page") + ".png"));

            // Colours are set on every bind, not only when the row is inflated, so recycled rows
            // look the same.
            holder.lbl_title.setTextColor(Color.BLACK);
            holder.lbl_info.setTextColor(Color.BLACK);

            convertView.setBackgroundColor(Color.WHITE);

            return convertView;
        }

        private class ItemViewHolder {
            public ImageView img_thumb;
            public TextView lbl_title;
            public TextView lbl_info;
        }

        private class TitleViewHolder {
            public TextView lbl_title;
        }
    }

    /**
     * Handles the remote search response. On a failed request it only hides the progress bar and
     * shows nothing, with no local fallback. Otherwise each hit's page is made zero-based and hits
     * are kept only when their language matches the host's, ignoring case.
     */
    private class RemoteResearcher extends PListReaderAsyncTask {
        @Override
        protected void onPostExecute(AsyncTaskResult<PListSpec[]> taskResult) {
            if (provider.getPbarLoading() != null)
                provider.getPbarLoading().setVisibility(View.GONE);

            if (taskResult.isError()) {
                return;
            } else {
                try {
                    /* ##################################
                     * Récupération de l'array des résultats
                     * ################################## */
                    NSArray array = (NSArray) taskResult.getResult()[0].plist;

                    /* ##################################
                     * Chargement des informations
                     * ################################## */
                    ArrayList<NSDictionary> result = new ArrayList<>();
                    for (NSObject obj : array.getArray()) {

                        NSDictionary dict = (NSDictionary) obj;

                        String idMagazine = dict.getString("id_magazine");
                        String language = dict.getString("language");

                        // The server's page number is shifted down by one in the dictionary
                        // itself; a non-numeric page throws, and the catch below drops the whole
                        // result set.
                        int p = Integer.parseInt(dict.getString("page")) - 1;
                        dict.put("page", String.valueOf(p));

                        // Ne garder que les résultats correspondant à la langue choisie
                        if (language.toLowerCase().equals(provider.getLang().toLowerCase()))
                            result.add(dict);

                    }
                    showSearchResult(result);

                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                }
            }
        }
    }

    /* ##################################
     * Affichage du menu Compte
     * ################################## */
    public void openAccountMenu() {
        // With shouldLogin returning false, no login dialog is shown: stored credentials are
        // checked if present, and otherwise the menu opens in the logged-out form.
        checkSubscription(provider.getCatalogueId(), new AuthorizationListener() {
            @Override
            public void authorized() {
                showAccount(true);
            }

            @Override
            public void unauthorized() {
                showAccount(false);
            }

            @Override
            public boolean shouldLogin() {
                return false;
            }

        });
    }

    /**
     * Acts as a toggle: if the account list is already visible, it is hidden and the logged flag
     * is ignored. Otherwise the adapter is rebuilt for the given state and shown, with taps sent
     * to the host.
     */
    public void showAccount(boolean logged) {

        if (provider.getLstAccount().getVisibility() == View.VISIBLE) {
            hideAccount();
            return;
        }

        provider.hideSummaries();

        if (adp_account == null)
            adp_account = new AccountAdapter(getContext());
        adp_account.init(logged);

        provider.getLstAccount().setAdapter(adp_account);
        provider.getLstAccount().setVisibility(View.VISIBLE);
        provider.getLstAccount().setOnItemClickListener((AdapterView.OnItemClickListener) provider);
    }

    public void hideAccount() {
        provider.getLstAccount().setVisibility(View.GONE);

        // Detaching the adapter drops the rows until the next showAccount rebuilds them.
        provider.getLstAccount().setAdapter(null);
    }

    /* ##################################
     * Gestion d'abonnements
     * ################################## */
    public void doInAppBinding() {
        // The explicit package makes the intent explicit, which the platform requires for
        // bindService; the connection result reaches the host's ServiceConnection.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        getContext().bindService(intent, provider.getServiceConn(), Context.BIND_AUTO_CREATE);
    }

    public void doInAppUnbinding() {
        // Unbinds only when the host reports a connected service.
        if (provider.getService() != null) {
            getContext().unbindService(provider.getServiceConn());
        }
    }

    /**
     * Vérification de l'abonnement.
     *
     * @param catalogue_id
     * @param listener
     */
    public void checkSubscription(String catalogue_id, AuthorizationListener listener) {

        // Vérification avec Google
        if (hasValidSubscription()) {
            listener.authorized();
            return;
        }

        // Vérification avec le serveur Mipade
        String username = null;
        String password = null;

        SharedPreferences preferences = getContext().getSharedPreferences(getContext().getApplicationContext().getPackageName(), 0) ;

        // An empty catalogue id is treated like null, so both use the global "username" and
        // "password" keys.
        if (catalogue_id != null && !"".equals(catalogue_id) ) {
            username = preferences.getString("username_" + catalogue_id, null);
            password = preferences.getString("password_" + catalogue_id, null);
        }else{
            username = preferences.getString("username", null);
            password = preferences.getString("password", null);
        }
        // Both values must be present; a stored username without a password counts as not logged
        // in.
        if (username == null || password == null) {// Demande des information d'ouverture de session
            if (listener.shouldLogin())
                getCredentials(catalogue_id, listener);
            else
                listener.unauthorized();
        } else { // Utilisation des crédentiels enregistrés
            authorize(username, password, catalogue_id, listener);
        }
    }

    /**
     * Récupération des nom d'utilisateur et mot de passe de l'utilisateur pour vérification de son abonnement
     *
     * @param catalog_id
     * @param listener
     */
    public void getCredentials(final String catalog_id, final AuthorizationListener listener) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.dlg_login, null);

        /**
         * Optionnel: Ajout d'un message optionnel au dessus des champs : nom d'utilisateur et mdp.
         */
        String lblLogin = getContext().getString(R.string.label_login_help);
        // The help text is optional: the literal value "empty" keeps the label hidden.
        if (lblLogin != null && !"empty".equals(lblLogin)) {

            TextView txtLblLogin = (TextView) view.findViewById(R.id.lbl_login_help);
            txtLblLogin.setVisibility(View.VISIBLE);

            String language = Locale.getDefault().getLanguage();
            String email = "contact@journal-a.example";
            // A non-empty catalogue id must be numeric, or Integer.parseInt throws out of this
            // method before the dialog appears.
            int id = catalog_id == null || catalog_id.isEmpty() ? 0 : Integer.parseInt(catalog_id);

            // The ${email} placeholder is replaced only for French and German device languages; in
            // any other language the text is shown unchanged.
            if (lblLogin.contains("${email}") && language.equals("fr")) {

                if (id == 132 || id == 130 || id == 131 || id == 153 || id == 154 || id == 155)
                    email = "contact@journal-a.example";

                lblLogin = lblLogin.replace("${email}", email);

            } else if (lblLogin.contains("${email}") && language.equals("de")) {

                // German picks the contact address by catalogue id, and ids not listed keep the
                // default set above.
                if (id == 132)
                    email = "contact@journal-a.example";
                else if (id == 130 || id == 131)
                    email = "contact@journal-b.example";
                else if (id == 153 || id == 154 || id == 155 || id == 156)
                    email = "editor@agency-c.example";
                lblLogin = lblLogin.replace("${email}", email);
            }

            txtLblLogin.setText(lblLogin);
        }

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AddBookmarkDialog))
                .setView(view)
                .setTitle(R.string.label_login)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Fields are read when OK is pressed, from the inflated dialog view
                        // captured by the listener.
                        EditText txt_username = (EditText) view.findViewById(R.id.txt_username);
                        EditText txt_password = (EditText) view.findViewById(R.id.txt_password);
                        String user, pass;

                        try {
                            user = txt_username.getText().toString();
                            pass = txt_password.getText().toString();

                            authorize(user, pass, catalog_id, listener);
                        } catch (NullPointerException e) {
                            Log.e(ActDownload.class.getName(), ">>> getText(): " + e, e);
                            listener.unauthorized();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();

        dialog.getWindow().setLayout(200, 150);
        dialog.show();
    }

    /**
     * Vérification de l'abonnement via PLay Store.
     */
    public boolean hasValidSubscription() {

        boolean valid = false;

        try {

            List<SubscriptionItem> result = new ArrayList<SubscriptionItem>();

            getOwnedItems(result);

            if (!result.isEmpty())
                valid = true;

        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
        }

        return valid;
    }

    /**
     * Fills items with one row per subscription the billing service reports as owned, using API
     * version 3 and type "subs". A response code other than 0 adds nothing, and JSON or remote
     * errors are passed to the caller.
     */
    public void getOwnedItems(List<SubscriptionItem> items) throws JSONException, RemoteException {

        Bundle ownedItems = provider.getService().getPurchases(3, getContext().getPackageName(), "subs", null);
        int response = ownedItems.getInt(RESPONSE_CODE);

        if (response == 0) {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);

            // Reads entry i of the three parallel lists as one purchase, so the lists must have
            // the same length.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);

                JSONObject json = new JSONObject(purchaseData);
                // A purchaseTime of 0 or missing means no end date is computed, and convertedDate
                // stays null.
                long purchaseTime = json.optLong("purchaseTime", 0);
                Date date = (purchaseTime != 0 ? new Date(purchaseTime) : null);

                /**
                 * Ajout des dates de souscription
                 */
                GregorianCalendar.getInstance();
                String convertedDate = null;
                if (date != null) { //the purchase was made ?

                    // The shown end date is the purchase time plus the period tied to the SKU: a
                    // monthly SKU adds one month and a yearly SKU one year, while an unknown SKU
                    // adds nothing and shows the purchase time itself.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    //Subscription weekly
                    if (sku.equals(getContext().getString(R.string.weekly_abo)))
                        cal.add(Calendar.DAY_OF_MONTH, 7);

                        //Subscription monthly
                    else if (sku.equals(getContext().getString(R.string.monthly_abo)))
                        cal.add(Calendar.MONTH, 1);

                        //Subscription Quarter
                    else if (sku.equals(getContext().getString(R.string.quarter_abo)))
                        cal.add(Calendar.MONTH, 3);

                        //Subscription Half
                    else if (sku.equals(getContext().getString(R.string.half_abo)))
                        cal.add(Calendar.MONTH, 6);

                        //Subscription Yearly
                    else if (sku.equals(getContext().getString(R.string.yearly_abo)))
                        cal.add(Calendar.YEAR, 1);

                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
                    convertedDate = sdf.format(cal.getTime());
                }

                json.getString("purchaseState");
                // getString throws JSONException when the key is missing, which aborts the whole
                // lookup.
                String purchaseToken = json.getString("purchaseToken");

                // A null price is what onItemClick and the row layout treat as an owned
                // subscription, with no price shown.
                SubscriptionItem item = new SubscriptionItem();
                item.id = sku;
                item.type = TYPE_ITEM;
                item.price = null;
                item.title = (getContext().getString(R.string.subscription_active_until) + " " + convertedDate);

                items.add(item);

                if (purchaseToken != null) {
                    Bundle result = provider.getService().getPurchases(3, getContext().getPackageName(), "subs", purchaseToken);
                    response = result.getInt(RESPONSE_CODE);
                }
            }
        }
    }

    /**
     * @param username
     * @param password
     * @param catalog_id
     * @param listener
     */
    public void authorize(String username, String password, String catalog_id, AuthorizationListener listener) {

        final ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(getContext(), R.style.AddBookmarkDialog));
        dialog.setMessage(getContext().getString(R.string.label_login_checking));
        dialog.show();

        TextSpec spec = new TextSpec();
        // Username and password are URL-encoded as query parameters; the service and action names
        // come from the kAuthService and kAuthAction resources.
        spec.url = AppMipade.getWebServiceURL(getContext().getString(R.string.kAuthService), getContext()) + "&action="+ getContext().getString(R.string.kAuthAction)+"&user="
                + URLEncoder.encode(username)
                + "&pass="
                + URLEncoder.encode(password);

        // As in checkSubscription, a null or empty catalogue id uses the global keys, so
        // credentials are saved and read under the same names.
        if (catalog_id != null && !"".equals(catalog_id) )
            spec.url += "&id_catalogue="+catalog_id;

        TextReaderAsyncTask checkTask = new TextReaderAsyncTask() {

            @Override
            protected void onPostExecute(AsyncTaskResult<TextSpec[]> taskResult) {

                dialog.dismiss();

                if (taskResult.isError()) {

                    Exception e = taskResult.getError();
                    Log.d(TAG, "" + e.getMessage());

                    new AlertUtils(getActivity()).alert(R.string.alert_login_title, R.string.alert_login_error);
                    return;
                }

                String result = taskResult.getResult()[0].text;

                // Only the exact text "1" authorizes; surrounding whitespace or any other value is
                // a refusal.
                if ("1".equals(result)) {

                    if (catalog_id != null && !"".equals(catalog_id) ) {

                        // Enregistrement des crédentiels
                        getContext()
                                .getSharedPreferences(getContext().getApplicationContext().getPackageName(), 0)
                                .edit()
                                .putString("username_" + catalog_id, username)
                                .putString("password_" + catalog_id, password)
                                .commit();

                    }else{ // Enregistrement des crédentiels

                        getContext()
                                .getSharedPreferences(getContext().getApplicationContext().getPackageName(), 0)
                                .edit()
                                .putString("username", username)
                                .putString("password", password)
                                .commit();
                    }

                    listener.authorized();
                } else {

                    // The listener hears of the refusal before the retry alert and before the
                    // stored credentials are removed.
                    listener.unauthorized();

                    if (listener.shouldLogin()) {

                        new AlertUtils(getActivity()).alert(R.string.alert_login_title, R.string.alert_login_invalid, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing the alert's button reopens the login dialog for the
                                // same catalogue and listener, which can repeat until valid
                                // credentials are entered.
                                getCredentials(catalog_id, listener);
                            }
                        });
                    }

                    if (catalog_id != null && !"".equals(catalog_id) ){
                        // Suppression des crédentiels dans les préférences
                        getContext()
                                .getSharedPreferences(getContext().getApplicationContext().getPackageName(), 0)
                                .edit()
                                .remove("username_" + catalog_id)
                                .remove("password_" + catalog_id)
                                .commit();
                    }else{

                        // Suppression des crédentiels dans les préférences
                        getContext()
                                .getSharedPreferences(getContext().getApplicationContext().getPackageName(), 0)
                                .edit()
                                .remove("username")
                                .remove("password")
                                .commit();
                    }
                }
            }
        };

        // Returns at once; callers learn the outcome only through the listener, on completion of
        // the task.
        checkTask.execute(spec);
    }

    /**
     * To remove from SharedPreferences the user credentials
     */
    public void removeUserCredentialsFromSharedPreferences() {

        String packageName = getContext().getApplicationContext().getPackageName();
        SharedPreferences preferences = getContext().getSharedPreferences(packageName, 0);
        String catalogId = provider.getCatalogueId();

        preferences.edit()
                .remove("username")
                .remove("password")
                .remove("username_" + catalogId)
                .remove("password_" + catalogId)
                .commit();
    }

    /**
     * Row model of the account list: type picks header or item layout, id is either a marker
     * constant or a billing SKU, and title is the text shown.
     */
    public class SubscriptionItem {
        public String id;
        public Integer type;
        public String title;

        /**
         * A price marks a purchasable SKU; onItemClick starts a purchase only for rows that have
         * one.
         */
        public String price; // null en cas d'abonnement valide, prix sinon
    }

    /**
     * Adaptateur d'affichage pour "Compte"
     */
    public class AccountAdapter extends ArrayAdapter<SubscriptionItem> {

        private LayoutInflater inflater;

        public AccountAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rebuilds the account rows. The subscription section appears when logged out, or when
         * logged in with an owned subscription: without one, it lists login, online-offers and
         * forgot-password links as configured, plus purchasable SKUs when in-app billing is
         * enabled; with one, it shows the first owned subscription. Support rows follow when their
         * strings are non-empty, and a logout row when logged. For example, logged in with nothing
         * owned shows only support rows and logout.
         */
        public void init(boolean logged) {
            clear();

            boolean inAppPurchaseEnabled = Boolean.parseBoolean(getContext().getString(R.string.kInAppEnabled)) ;

            List<SubscriptionItem> ownedItems = new ArrayList<SubscriptionItem>();
            Bundle skuDetails = new Bundle();

            try {

                // A billing failure here is only logged and leaves ownedItems empty, so the menu
                // falls back to the offers section.
                getOwnedItems(ownedItems);

            } catch (Exception e) {
                Log.e("ActKiosk.getProducts", e.getMessage(), e);
            }

            // ownedItems is never null here, so the test reduces to: not logged, or owning at
            // least one subscription.
            if (logged == false || (logged == true && (ownedItems != null && !ownedItems.isEmpty()))) {

                // The five configured SKU ids, sent to getSkuDetails to fetch titles and localized
                // prices.
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(getContext().getString(R.string.weekly_abo));
                skuList.add(getContext().getString(R.string.monthly_abo));
                skuList.add(getContext().getString(R.string.quarter_abo));
                skuList.add(getContext().getString(R.string.half_abo));
                skuList.add(getContext().getString(R.string.yearly_abo));

                skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

                if (ownedItems == null || ownedItems.isEmpty()) {

                    SubscriptionItem header = new SubscriptionItem();
                    header.type = TYPE_HEADER;
                    header.title = getContext().getString(R.string.header_numeric_abo);
                    add(header);


                    boolean isKioskNoLoginEnabled = Boolean.parseBoolean(getContext().getString(R.string.kNoLogin)) ;

                    // The login link is left out only when kNoLogin reads "true".
                    if(isKioskNoLoginEnabled == false){

                        SubscriptionItem loginItem = new SubscriptionItem();
                        loginItem.type = TYPE_ITEM;
                        loginItem.id = ID_LOGIN;
                        loginItem.title = getContext().getString(R.string.label_login_link);
                        add(loginItem);
                    }

                    String kOnlineSubscriptionURL = getContext().getString(R.string.kOnlineSubscriptionURL);
                    // Each link row is added only when its URL resource is non-empty, since
                    // onItemClick opens that URL.
                    if (kOnlineSubscriptionURL != null && !"".equals(kOnlineSubscriptionURL) ) {
                        //Label: (kOnlineSubscriptionURL)
                        SubscriptionItem NumericOffers = new SubscriptionItem();
                        NumericOffers.type = TYPE_ITEM;
                        NumericOffers.id = ID_NUMERIC_OFFERS;
                        NumericOffers.title = getContext().getString(R.string.label_numeric_offers);
                        add(NumericOffers);
                    }

                    String kForgotPassURL = getContext().getString(R.string.kForgotPasswordURL);
                    if (kForgotPassURL != null && !"".equals(kForgotPassURL) ) {
                        //Label: Lien 'Mot de passe oublié ?'
                        SubscriptionItem ForgetPass = new SubscriptionItem();
                        ForgetPass.type = TYPE_ITEM;
                        ForgetPass.id = ID_FORGET_PASSWORD;
                        ForgetPass.title = getContext().getString(R.string.label_forget_password);
                        add(ForgetPass);
                    }

                }

                if (ownedItems.isEmpty()) {

                    if(inAppPurchaseEnabled) {

                        try {

                            // getSkuDetails returns a new bundle that replaces the request bundle;
                            // DETAILS_LIST holds one JSON string per known SKU.
                            skuDetails = provider.getService().getSkuDetails(3, getContext().getPackageName(), "subs", skuDetails);
                            int response = skuDetails.getInt("RESPONSE_CODE");
                            if (response == 0) {

                                ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");

                                // The purchase header is added only when at least one product came
                                // back.
                                if (!details.isEmpty()) {
                                    SubscriptionItem header = new SubscriptionItem();
                                    header.type = TYPE_HEADER;
                                    header.title = getContext().getString(R.string.header_inapp_purchase);
                                    add(header);
                                }

                                for (String item : details) {

                                    // productId, title and price are required; a missing field
                                    // throws and stops the remaining products, which the catch
                                    // below logs.
                                    JSONObject product = new JSONObject(item);

                                    String sku = product.getString("productId");
                                    String title = product.getString("title");
                                    String price = product.getString("price");

                                    SubscriptionItem product1 = new SubscriptionItem();
                                    product1.id = sku;
                                    product1.type = TYPE_ITEM;
                                    product1.title = title;
                                    product1.price = price;

                                    add(product1);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("ActKiosk.getProducts", e.getMessage(), e);
                        }
                    }
                } else {
                    SubscriptionItem header = new SubscriptionItem();
                    header.type = TYPE_HEADER;
                    header.title = getContext().getString(R.string.header_inapp_purchase);
                    add(header);

                    // Only the first owned subscription is listed, even when several are reported.
                    SubscriptionItem item = ownedItems.get(0);
                    add(item);
                }
            }

            SubscriptionItem txtSupport = new SubscriptionItem();
            txtSupport.type = TYPE_HEADER;
            txtSupport.title = getContext().getString(R.string.header_abo_support);
            // Support rows are optional per build: an empty string resource leaves that row out.
            if (!txtSupport.title.isEmpty())
                add(txtSupport);

            SubscriptionItem mail = new SubscriptionItem();
            mail.type = TYPE_ITEM;
            mail.title = getContext().getString(R.string.abo_contact_email);
            if (!mail.title.isEmpty())
                add(mail);

            SubscriptionItem tel = new SubscriptionItem();
            tel.type = TYPE_ITEM;
            tel.title = getContext().getString(R.string.abo_contact_phone);
            if (!tel.title.isEmpty())
                add(tel);

            SubscriptionItem help = new SubscriptionItem();
            help.type = TYPE_ITEM;
            help.title = getContext().getString(R.string.support_help_label);
            if (!help.title.isEmpty())
                add(help);

            // The logout row exists only in the logged-in form of the menu.
            if (logged) {
                SubscriptionItem logout = new SubscriptionItem();
                logout.type = TYPE_ITEM;
                logout.id = ID_LOGOUT;
                logout.title = getContext().getString(R.string.label_logout);
                if (!logout.title.isEmpty())
                    add(logout);
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // As in SearchAdapter, returning the row type keeps recycling within header views or
            // item views, which the casts in the view methods need.
            return getItem(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            View view = null;

            if (type == TYPE_HEADER) {
                view = getHeaderView(position, convertView, parent);
            } else
                view = getItemView(position, convertView, parent);

            return view;
        }

        private View getHeaderView(int position, View convertView, ViewGroup parent) {

            TitleViewHolder holder;

            // The row_title layout's root must be a TextView for this cast.
            TextView lblHeader = (TextView) convertView;

            if (lblHeader == null) {
                holder = new TitleViewHolder();
                lblHeader = (TextView) inflater.inflate(R.layout.row_title, parent, false);
                holder.lbl_title = lblHeader;
                lblHeader.setTag(holder);
            } else
                holder = (TitleViewHolder) lblHeader.getTag();

            SubscriptionItem item = getItem(position);
            holder.lbl_title.setText(item.title);

            return lblHeader;
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {

            AccountViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_account, parent, false);

                holder = new AccountViewHolder();
                holder.lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
                holder.lbl_price = (TextView) convertView.findViewById(R.id.lbl_price);

                convertView.setTag(holder);
            } else
                holder = (AccountViewHolder) convertView.getTag();

            SubscriptionItem item = getItem(position);

            holder.lbl_title.setText(item.title);

            // Visibility is set both ways because rows are recycled: a row that showed a price
            // before must hide it when bound to an item without one.
            if (item.price != null) {
                holder.lbl_price.setVisibility(View.VISIBLE);
                holder.lbl_price.setText(item.price);
                holder.lbl_price.setTextColor(Color.BLACK);
            } else {
                holder.lbl_price.setVisibility(View.GONE);
            }

            holder.lbl_title.setTextColor(Color.BLACK);

            convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));

            return convertView;
        }

        private class AccountViewHolder {
            public TextView lbl_title;
            public TextView lbl_price;
        }

        private class TitleViewHolder {
            public TextView lbl_title;
        }
    }

    /**
     * Gestion des "items" lorsqu'ils sont clickés
     *
     * @param adapter
     * @param position
     */
    public void onItemClick(final ArrayAdapter<?> adapter, final int position) {

        /* ##################################
         * Menu "Compte"
         * ################################## */
        if (adapter instanceof AccountAdapter) {

            try {

                SubscriptionItem item = (SubscriptionItem) adapter.getItem(position);

                String id = item.id;

                if (id.equals(ID_LOGIN)) {

                    // Unlike openAccountMenu, shouldLogin returns true here, so missing or refused
                    // credentials bring up the login dialog.
                    checkSubscription(provider.getCatalogueId(), new AuthorizationListener() {
                        @Override
                        public void authorized() {
                            showAccount(true);
                        }

                        @Override
                        public void unauthorized() {
                            showAccount(false);
                        }

                        @Override
                        public boolean shouldLogin() {
                            return true;
                        }
                    });

                } else if (id.equals(ID_FORGET_PASSWORD)) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.kForgotPasswordURL)));
                    getContext().startActivity(browser);

                } else if (id.equals(ID_NUMERIC_OFFERS)) {
                    //ID_ONLINE_SUBSCRIPTION
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.kOnlineSubscriptionURL)));
                    getContext().startActivity(browser);

                } else if (id.equals(ID_LOGOUT)) {

                    // Clears the stored credentials and closes the menu; the next openAccountMenu
                    // rebuilds it logged out unless a billing subscription is owned.
                    removeUserCredentialsFromSharedPreferences();

                    hideAccount();

                } else {

                    /* ##################################
                     * In-App Purchases Payment
                     * ################################## */
                    if (item.price == null) { //if the price isn't set then it's considered as subscribed

                        new AlertUtils(getActivity()).alert("Active subscription", item.title);
                    } else {

                        IInAppBillingService inAppBillinService = provider.getService();
                        String packageName = getContext().getPackageName();
                        String itemType = "subs";
                        // Opaque payload string passed unchanged to getBuyIntent.
                        String developerPayload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
                        // Requests a purchase intent for this SKU as a subscription with API
                        // version 3; a non-zero response code is shown in an alert instead.
                        Bundle buyIntentBundle = inAppBillinService.getBuyIntent(3, packageName, id, itemType, developerPayload);
                        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                        if (responseCode == 0) {

                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // The billing result comes back to the host activity's
                            // onActivityResult with request code 1001; the three zero values are
                            // the flag mask, flag values and extra flags.
                            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                    Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
                                    Integer.valueOf(0).intValue());
                        } else {

                            new AlertUtils(getActivity()).alert("Purchasing", "RESPONSE_CODE = " + responseCode);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ActKiosk.getProducts", e.getMessage(), e);
            }

        }
    }
}
