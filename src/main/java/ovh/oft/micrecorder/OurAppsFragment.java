/*
 * Shows a grid of apps listed by a server, or a no-internet layout when the device is offline or
 * the server ping fails. When online, onCreateView wires a button that opens the contact screen
 * through MainActivity and starts LoadAppsTask. The task posts a request in the background, turns
 * each entry of the reply's apps array into a map of localized names, package name and icon
 * address, and fills appList. Its onPostExecute closes the progress dialog, and populateAppsList
 * builds the adapter and grid from that list. Tapping an app pings the server when connected and
 * opens the app's store page.
 */
package ovh.oft.micrecorder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ovh.oft.micrecorder.libs.CrashLogger;
import ovh.oft.micrecorder.libs.NetworkChecker;
import ovh.oft.micrecorder.libs.PlayStoreLauncher;
import ovh.oft.micrecorder.libs.ScreenHelper;
import ovh.oft.micrecorder.libs.ServerClient;
import ovh.oft.micrecorder.recordings.OurAppsAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OurAppsFragment.OurAppsListener} interface
 * to handle interaction events.
 */
public class OurAppsFragment extends Fragment {

    private OurAppsFragment.OurAppsListener listener;

    private View rootView;
    /**
     * Held as a field so onPostExecute can dismiss the dialog that onPreExecute opened.
     */
    private Dialog progressDialog;
    private JSONObject appsJson;

    private FloatingActionButton ideaButton;

    /**
     * Created in onCreateView; the same ServerClient serves both the ping and the app list
     * request.
     */
    private NetworkChecker connectivity;
    private ServerClient client;
    /**
     * Filled on the worker thread by LoadAppsTask and read by populateAppsList only from
     * onPostExecute, after the background work has finished.
     */
    private ArrayList<HashMap<String, String>> appList;
    private RecyclerView appsList;

    public OurAppsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OurAppsFragment.OurAppsListener) {
            listener = (OurAppsFragment.OurAppsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            getActivity().setTitle(getString(R.string.our_apps_title));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.our_apps_title));
        }
        catch(Exception e){
            new CrashLogger().logMessage("OurAppsFrag onCreateView Exception");
            new CrashLogger().logException(e);
        }

        connectivity = new NetworkChecker(getContext());
        client = new ServerClient(getContext());

        // The ping runs only when connected; if either check fails, the no-internet layout becomes
        // the whole screen and none of the list views below are looked up or loaded.
        if (!connectivity.isConnected() || !client.ping("our-apps")) {
            rootView = inflater.inflate(R.layout.alert_no_internet, container, false);
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_our_apps, container, false);

            ideaButton = rootView.findViewById(R.id.idea_btn);
            ideaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    // The host is cast to MainActivity; any other host raises an exception that is
                    // logged, and the tap does nothing.
                    try {
                        ((MainActivity) getActivity()).showContactFragment();
                    }
                    catch (Exception e) {
                        new CrashLogger().logMessage("OurAppsFrag onCreateView onClick Exception");
                        new CrashLogger().logException(e);
                    }

                }
            });

            // Created fresh for each view, so recreating the view doesn't append a second copy of
            // the apps.
            appList = new ArrayList<>();

            appsList = rootView.findViewById(R.id.ourAppsRV);
            appsList.setVisibility(View.VISIBLE);

            new LoadAppsTask().execute();
        }

        return rootView;
    }

    /**
     * Builds the adapter over appList and sets a grid layout; any failure is logged instead of
     * ending the screen.
     */
    private void populateAppsList() {
        try {
            appsList.invalidate();

            OurAppsAdapter adapter = new OurAppsAdapter(getContext(), appList, new OurAppsAdapter.OnAppClickListener() {
                @Override
                public void onAppClick(HashMap<String, String> item) {
                    // The ping is sent only when connected, but the store page opens either way;
                    // its label joins "our-apps > " with the package name, e.g. "our-apps > a.b".
                    NetworkChecker connectivity = new NetworkChecker(getContext());
                    if (connectivity.isConnected()) {
                        ServerClient client = new ServerClient(getContext());
                        client.pingAsync("our-apps > " + item.get("appPackageName"));
                    }
                    new PlayStoreLauncher().openStorePage(getContext(), item.get("appPackageName"));
                }
            });

            int column_count = new ScreenHelper().getColumnCount(getContext(), 360);

            appsList.setLayoutManager(new GridLayoutManager(getContext(), column_count));
            appsList.setAdapter(adapter);
        }
        catch(Exception e){
            new CrashLogger().logMessage("OurAppsFrag populateAppsList Exception");
            new CrashLogger().logException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OurAppsListener {
    }

    /**
     * Loads the list once per view: onPreExecute and onPostExecute run on the main thread and
     * doInBackground on a worker thread, which is why appList is filled in the background and
     * shown afterwards.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The reply must parse as a JSON object with an "apps" array; anything else throws
                // here and the list stays empty.
                appsJson = new JSONObject(client.postWithAppInfo("https://apps.example/ourapps/mic"));

                for (int i = 0; i < appsJson.getJSONArray("apps").length(); i++) {
                    JSONObject ourApp = appsJson.getJSONArray("apps").getJSONObject(i);

                    HashMap<String, String> app = new HashMap<>();

                    String lang;
                    String langCode;

                    // Eighteen language codes are tried for each app; for every one present as
                    // name_<code>, the name is stored under "name" plus the upper-cased code, so
                    // name_de becomes nameDE. Codes without a name get no key.
                    String supportedLang = "ar,de,en,es,fa,fr,hi,in,it,ja,ko,pl,pt,ru,th,tr,vi,zh";
                    String[] supportedLangArray = supportedLang.split(",");

                    for (int q = 0; q < supportedLangArray.length; q++) {
                        lang = supportedLangArray[q];
                        langCode = lang.toUpperCase();

                        if (ourApp.has("name_" + lang)) {
                            app.put("name" + langCode, ourApp.getString("name_" + lang));
                        }
                    }

                    // package_name and icon_url are required: if either is missing, getString
                    // throws and the loop stops, so apps parsed before this one stay in the list
                    // while later ones are dropped.
                    app.put("appPackageName", ourApp.getString("package_name"));
                    app.put("iconUrl", ourApp.getString("icon_url"));

                    appList.add(app);
                }
            } catch (Exception e) {
                new CrashLogger().logMessage("OurAppsFrag GetAppsList Exception");
                new CrashLogger().logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                populateAppsList();
            }
            catch(Exception e){
                new CrashLogger().logMessage("OurAppsFrag GetAppsList onPostExecute Exception");
                new CrashLogger().logException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String pw = getText(R.string.please_wait).toString();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(pw);
            // Not cancelable, so the dialog stays until the load finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
