/*
 * Sends Volley requests for the app, choosing between a dummy queue and one shared Volley queue
 * according to the environment selected in the static configuration. Serial requests go through
 * addRequest, which configures each request (configuration, tag, retry policy, certificate hook,
 * logging) and keeps a pending list behind the live queue. Parallel requests get queues of their
 * own that are tracked, so cancelRequest can reach them by tag. selectEnvironment must run before
 * any request is added, since it sets the queue, the environment URL and the certified object that
 * the add methods use; the constructor calls it first.
 */
package com.tm.datamanager.webservicesmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.certifieds.NoCertified;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;
import com.tm.datamanager.webservicesmanager.requests.DummyRequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class WebServicesManager implements RequestQueue.RequestFinishedListener {

    /**
     * Queue that serial requests go to; selectEnvironment replaces it, so after a switch to or
     * from DUMMY new requests land in the matching kind of queue.
     */
    private RequestQueue requestQueue;
    /**
     * Requests waiting behind the live queue; onRequestFinished drains them one at a time in
     * insertion order.
     */
    private LinkedList<Request> queue = new LinkedList<>();
    /**
     * Single Volley queue shared by every manager instance in the process; it is created lazily in
     * generateRequestQueue and reused afterwards.
     */
    static RequestQueue requestQueueInstance;
    /**
     * Static, so each constructor call overwrites the configuration seen by all instances and by
     * every request they configure.
     */
    public static WebServicesConfiguration configuration;
    private Context context;
    private BaseCertified certified;
    /**
     * Platform default HTTPS socket factory, captured by setCertified the first time a certified
     * object other than NoCertified is installed.
     */
    SSLSocketFactory defaultSslSocketFactory;

    /**
     * Order matters: dummy responses are installed first, then selectEnvironment reads the stored
     * index and sets the dummy flag, environment and certified object. That way the next line
     * builds the right kind of queue, and the add methods never find certified null.
     */
    public WebServicesManager(Context context, WebServicesConfiguration configuration, HashMap<String, String> dummyResponses) {
        this.context = context;
        this.configuration = configuration;
        if(dummyResponses != null){
            DummyResponses.DUMMY_RESPONSES = dummyResponses;
        }
        selectEnvironment(DataManager.getPreferencesManagerInstance().getIntValue("ENVIRONMENT"));
        requestQueue = generateRequestQueue() ;
        if(configuration.isSHOW_REQUEST_LOGS_FILE()){
            // Truncates the shared log file once per manager, so each session's file log starts
            // empty; CustomRequest.writeLogInFile appends to the same path.
            generateLogFile();
        }
        if(configuration.isSAVECOOKIES()){
            // Installs a process-wide default CookieHandler that accepts every cookie, so cookies
            // set by responses are kept and sent back by HttpURLConnection-based stacks.
            CookieHandler.setDefault( new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    public void showLog(Context context){
        new LogDialog(context,configuration.bufferLog).show();
    }

    private void generateLogFile() {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() +"/"+configuration.getFILE_LOG());
        FileWriter pw = null;
        try {
            // append=false opens the file for overwriting, so writing an empty string and closing
            // leaves it empty; an IOException is printed and otherwise ignored.
            pw = new FileWriter(log,false);
            pw.append("");
            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dummy mode returns a fresh DummyRequestQueue on every call. Otherwise the static Volley
     * queue is created on first use with the application context and then reused, so in non-dummy
     * mode addParallelRequest gets the same queue as addRequest.
     */
    private RequestQueue generateRequestQueue(){
        if(configuration.isDUMMY()){
            return new DummyRequestQueue(context);
        }else{
            if(requestQueueInstance == null) {
                requestQueueInstance = Volley.newRequestQueue(context.getApplicationContext());
            }
            return requestQueueInstance;
        }
    }

    @Override
    public void onRequestFinished(Request request) {
        if (queue.size() != 0){
            requestQueue.add(queue.removeFirst());
        }
    }

    /**
     * Requests flagged for dummy responses skip tagging, retry policy and the pending list and go
     * straight to a new DummyRequestQueue. Any other request goes to the live queue at once when
     * nothing is pending; otherwise it is appended so it cannot overtake earlier pending requests.
     */
    public void addRequest(Request request, String tag) {

        // The configuration is set before useDummyResponse and getUrl are read, because
        // CustomRequest.getUrl builds its URL from the configuration when no environment was
        // given.
        if(request instanceof CustomRequest){((CustomRequest) request).setConfiguration(configuration);}
        if(request instanceof CustomRequest && ((CustomRequest)request).useDummyResponse()){
            new DummyRequestQueue(context).add(request);
        }else{
            request.setTag(tag);
            configureRetryPolicy(request);
            // For HTTPS URLs the current certified object's allowAllSSL runs before the request is
            // queued; with NoCertified this puts back the saved default socket factory.
            if(request.getUrl().contains("https://")){certified.allowAllSSL();}
            if(request instanceof CustomRequest){((CustomRequest)request).printRequest();}
            if (queue.size() == 0){
                requestQueue.add(request);
            }else{
                queue.addLast(request);
            }
        }

    }

    /**
     * Queues created for parallel work, kept so cancelRequest can cancel them by tag; each one is
     * removed by its own finish listener.
     */
    private ArrayList<RequestQueue> parallelRequestQueues = new ArrayList<>();

    public void addParallelRequest(Request request, String tag) {
        if(request instanceof CustomRequest){((CustomRequest) request).setConfiguration(configuration);}
        final RequestQueue requestQueue = generateRequestQueue();
        request.setTag(tag);
        configureRetryPolicy(request);
        if(request.getUrl().contains("https://")){certified.allowAllSSL();}
        if(request instanceof CustomRequest){((CustomRequest)request).printRequest();}
        requestQueue.add(request);
        // the shared queue is cancelled through this.requestQueue; only a queue of its own is kept apart
        if(requestQueue != this.requestQueue){
            requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
                @Override
                public void onRequestFinished(Request request) {
                    parallelRequestQueues.remove(requestQueue);
                }
            });
            parallelRequestQueues.add(requestQueue);
        }
    }

    /**
     * Gives each request in the list its own queue: a new Volley queue, or a DummyRequestQueue in
     * dummy mode. When that queue's request finishes, the queue is stopped, its cache cleared and
     * its tracking dropped, and requestList.finishRequest is called once for that request.
     */
    public void addParallelRequestList(final CustomRequestParallelList requestList, String tag) {
        for (final CustomRequest request: requestList){
            request.setConfiguration(configuration);
            final RequestQueue parallelrequestQueue = configuration.isDUMMY() ? new DummyRequestQueue(context) : Volley.newRequestQueue(context.getApplicationContext());
            request.setTag(tag);
            configureRetryPolicy(request);
            request.printRequest();
            if(request.getUrl().contains("https://")){certified.allowAllSSL();}
            parallelrequestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
                @Override
                public void onRequestFinished(Request request) {
                    parallelrequestQueue.stop();
                    if(parallelrequestQueue.getCache()!= null){
                        parallelrequestQueue.getCache().clear();
                    }
                    parallelRequestQueues.remove(parallelrequestQueue);
                    requestList.finishRequest();
                }
            });
            // Tracked before the request is submitted, so the queue is already in the list when
            // its finish listener removes it or cancelRequest looks for it.
            parallelRequestQueues.add(parallelrequestQueue);
            parallelrequestQueue.add(request);
        }
    }

    private void configureRetryPolicy(Request request) {
        // Uses Volley's DefaultRetryPolicy with an initial timeout in ms, a number of retries and
        // a backoff multiplier; for example 10000, 1 and 1.0 give a first try of 10000 ms and one
        // retry allowed 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(configuration.getTIMEOUT(), configuration.getATTEMPTS(), configuration.getBACKOFFMULTIPLIER()));
    }

    /**
     * Cancels the tag on the serial queue and on every tracked parallel queue, then removes the
     * first pending request with that tag from the waiting list.
     */
    public void cancelRequest(String tag) {
        this.requestQueue.cancelAll(tag);
        for(RequestQueue requestQueue: parallelRequestQueues){
            requestQueue.cancelAll(tag);
        }
        for(Request request : queue){
            if(request.getTag().equals(tag)){
                queue.remove(request);
                // Stopping right after the removal is needed, because continuing the for-each over
                // the LinkedList after remove would throw ConcurrentModificationException; later
                // pending requests with the same tag stay queued.
                break;
            }
        }
    }

    /**
     * Builds the choice list with DUMMY first, followed by the configured names. For example,
     * names {DEV, PRO} give [DUMMY, DEV, PRO], and tapping PRO (which=2) calls
     * selectEnvironment(1). With no names, only DUMMY is offered.
     */
    public void configureEnvironment(final Context context, final OnEnvironmentSelectedListener onEnvironmentSelectedListener){
        String environments []= new String[]{"DUMMY"};
        if(configuration.getENVIRONMENTS_NAMES() != null){
            environments= new String[configuration.getENVIRONMENTS_NAMES().length+1];
            environments[0] = "DUMMY";
            for (int i =0; i < configuration.getENVIRONMENTS_NAMES().length; i++){
                environments[i+1] = configuration.getENVIRONMENTS_NAMES()[i];
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ENVIRONMENTS");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                android.R.layout.select_dialog_singlechoice, environments);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // the first entry is DUMMY, so list positions are shifted by one
                selectEnvironment(which-1);
                if(onEnvironmentSelectedListener!=null){onEnvironmentSelectedListener.onEnvironmentSelected(configuration.getEnvironmentName());}
                Toast.makeText(context,configuration.getEnvironment(),Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }

    /**
     * Index -1 selects DUMMY: the dummy flag goes on, the environment URL is empty and the name is
     * DUMMY. Indexes past the end of ENVIRONMENTS fall back to 0, so a stored 5 with three
     * environments selects the first one. ENVIRONMENTS_NAMES needs an entry at every index of
     * ENVIRONMENTS. The clamped index is persisted, and the configured certified object, or a
     * NoCertified, is installed.
     */
    public void selectEnvironment(int i) {
        configuration.setDUMMY(i==-1);
        // Rebuilt right after the dummy flag changes, so the queue kind matches the new mode.
        requestQueue = generateRequestQueue();
        i = (i>=configuration.getENVIRONMENTS().length)? 0:i;
        configuration.setEnvironment(i==-1? "":configuration.getENVIRONMENTS()[i]);
        configuration.setEnvironmentName(i==-1? "DUMMY":configuration.getENVIRONMENTS_NAMES()[i]);
        DataManager.getPreferencesManagerInstance().setValue(i,"ENVIRONMENT");
        setCertified(configuration.getCertified() != null? configuration.getCertified() : new NoCertified());
    }

    public interface OnEnvironmentSelectedListener{
        public void onEnvironmentSelected(String environmentName);
    }

    /**
     * The platform default factory is saved the first time an object other than NoCertified
     * arrives, and kept from then on. A NoCertified receives that saved factory so its allowAllSSL
     * can restore it; if a NoCertified comes before any other kind, it receives null and its
     * allowAllSSL does nothing.
     */
    public void setCertified(BaseCertified certified){
        if(!(certified instanceof NoCertified) && defaultSslSocketFactory == null)
        defaultSslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        if(certified instanceof NoCertified){((NoCertified)certified).setDefaultSslSocketFactory(defaultSslSocketFactory);}
        this.certified = certified;
    }

    public WebServicesConfiguration getConfiguration(){
        return configuration;
    }
}
