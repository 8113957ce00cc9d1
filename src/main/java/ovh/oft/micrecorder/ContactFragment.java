/*
 * Shows a contact form whose name, mail and message fields are checked on the main thread and,
 * when all pass, posted to a server by a background task. A tap on the send button reads the three
 * fields, hides the keyboard and shows the first failing check through the error text; otherwise
 * it hands a map of the fields to SendContactTask. That task shows a progress dialog, posts the
 * map and reads the reply status. It then shows either the success text and clears the fields, or
 * the problem text. Opening the view also checks connectivity and pings the server, showing the
 * no-internet error at once if either fails.
 */
package ovh.oft.micrecorder;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

import ovh.oft.micrecorder.libs.CrashLogger;
import ovh.oft.micrecorder.libs.NetworkChecker;
import ovh.oft.micrecorder.libs.ResponseChecker;
import ovh.oft.micrecorder.libs.ServerClient;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ContactFragment.ContactFragmentListener} interface
 * to handle interaction events.
 */
public class ContactFragment extends Fragment {

    private ContactFragmentListener listener;

    /**
     * Kept so the click handler and the task can look up views after onCreateView has returned.
     */
    private View rootView;
    private ProgressDialog progressDialog;
    private TextView sendButton;
    /**
     * Assigned only inside the send click handler, and SendContactTask reads them in
     * onPostExecute; they are never null there because the task is only started after all three
     * are assigned.
     */
    private EditText nameEdit;
    private EditText mailEdit;
    private EditText messageEdit;
    private TextView successText;
    private TextView errorText;

    /**
     * Error and success texts share one place: showing one hides the other, and the padding is set
     * each time the text becomes visible.
     */
    private void showError(String text) {
        successText.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setPadding(30, 15, 30, 15);
        errorText.setText(text);
    }

    private void showSuccess(String text) {
        errorText.setVisibility(View.GONE);
        successText.setVisibility(View.VISIBLE);
        successText.setPadding(30, 15, 30, 15);
        successText.setText(text);
    }

    public ContactFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactFragment.ContactFragmentListener) {
            listener = (ContactFragmentListener) context;
        } else {
            // Attaching to a host without the listener interface fails here, before any view is
            // created.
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
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        // A failing title update, such as a host that isn't an AppCompatActivity or has no support
        // action bar, is logged and the form still builds.
        try {
            getActivity().setTitle(getString(R.string.contact));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.contact));
        }
        catch(Exception e){
            new CrashLogger().logException(e);
        }
        successText = rootView.findViewById(R.id.contactSentSuccess);
        errorText = rootView.findViewById(R.id.contactSendPB);
        sendButton = rootView.findViewById(R.id.contact_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit fields are read fresh on every tap, so each send uses the current text.
                nameEdit = rootView.findViewById(R.id.contact_name);
                String name = nameEdit.getText().toString();

                mailEdit = rootView.findViewById(R.id.contact_mail);
                String mail = mailEdit.getText().toString();

                messageEdit = rootView.findViewById(R.id.contact_message);
                String message = messageEdit.getText().toString();

                // Both messages are cleared first so a stale result doesn't stay visible while the
                // new checks run or the task is pending.
                errorText.setVisibility(View.GONE);
                successText.setVisibility(View.GONE);

                // The keyboard is hidden only when a view in the activity has focus.
                if(getActivity().getCurrentFocus() != null){
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }

                // Checks run in this order and only the first failure is shown; for example, an
                // empty name with a bad address shows only the name message. Text isn't trimmed,
                // so a name of only spaces passes.
                if (!new NetworkChecker(getContext()).isConnected()) {
                    showError(getActivity().getResources().getString(R.string.no_internet_message));
                }
                else if (name.equals("")) {
                    showError(getActivity().getResources().getString(R.string.contact_send_name_empty));
                }
                else if (mail.equals("") || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                    showError(getActivity().getResources().getString(R.string.contact_send_mail_format));
                }
                else if (message.equals("")) {
                    showError(getActivity().getResources().getString(R.string.contact_send_message_empty));
                }
                else {
                    // The keys name, mail and message become the posted fields.
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("name", name);
                    data.put("mail", mail);
                    data.put("message", message);

                    // setData has to come before execute, since doInBackground reads the map.
                    SendContactTask s = new SendContactTask();
                    s.setData(data);
                    s.execute();
                }
            }
        });

        final NetworkChecker connectivity = new NetworkChecker(getContext());
        final ServerClient client = new ServerClient(getContext());

        // The ping runs only when the device is connected. If either check fails, the error
        // shows.
        if (!connectivity.isConnected() || !client.ping("contact-open")) {
            showError(getActivity().getResources().getString(R.string.no_internet_message));
        }

        return rootView;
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
    public interface ContactFragmentListener {
    }

    /**
     * Runs one send: dialog on the main thread before, post and status check on a worker thread,
     * result on the main thread after. A fresh task is made per tap because an AsyncTask can be
     * executed only once.
     */
    private class SendContactTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays false unless the reply status is exactly "ok"; any other status leads to the
         * problem message.
         */
        private boolean success = false;
        private HashMap<String, String> data;

        @Override
        protected Void doInBackground(Void... voids) {
            String url = "https://apps.example/contact/mic";
            ServerClient client = new ServerClient(getContext());
            String jsonStr = client.postData(url, data);

            // The raw reply is reduced to a status string, which is compared below.
            String responseCheck = new ResponseChecker().getStatus(jsonStr);

            if (responseCheck.equals("ok")) {
                success = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog may already be closed, since it is cancelable; closing it doesn't stop
            // the task, so the result is still shown here.
            if(progressDialog!=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            if (success)
            {
                // The views' resources, as the fragment may have detached while the request was
                // running.
                showSuccess(rootView.getResources().getString(R.string.contact_send_success));
                // Clearing the fields only after a success keeps the user's text for a retry when
                // sending fails.
                nameEdit.setText("");
                mailEdit.setText("");
                messageEdit.setText("");
            }
            else
                showError(rootView.getResources().getString(R.string.contact_send_problem));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String pw = getText(R.string.please_wait).toString();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(pw);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        /**
         * Must be called before execute; the map is kept by reference, not copied.
         */
        public void setData(HashMap<String, String> hashMap) {
            data = hashMap;
        }
    }
}
