/*
 * Holds the settings the web services layer reads for its requests: logging switches and the log
 * file name, cookie saving, Volley retry values, the parallel environment arrays with the
 * currently selected pair, an optional trust manager, the default error text and the response
 * charset. checkError is the hook an app overrides to turn an otherwise successful body into an
 * error. Log entries also collect in memory in bufferLog, in the format addToBufferLog builds.
 */
package com.tm.datamanager.webservicesmanager.configurations;

import com.android.volley.DefaultRetryPolicy;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.error.WebServicesError;

import java.util.ArrayList;

public class WebServicesConfiguration {

    /**
     * When on, requests and responses go to logcat under the tag DATAMANAGER and into bufferLog;
     * with it on, the tests see three buffer entries after one network request and one dummy
     * request.
     */
    private boolean SHOW_REQUEST_LOGS = false;
    /**
     * Writes entries to FILE_LOG on external storage; the test expects earlier file contents to be
     * gone afterwards.
     */
    private boolean SHOW_REQUEST_LOGS_FILE = false;
    /**
     * When true, cookies from Set-Cookie headers are sent back on later requests.
     */
    private boolean SAVECOOKIES = false;
    private boolean DUMMY = false;
    private String FILE_LOG = "datamanager_log.txt";
    /**
     * Defaults come from Volley's DefaultRetryPolicy; a test sets TIMEOUT to 200 and ATTEMPTS to 0
     * so a one-second request fails on its first try.
     */
    private int TIMEOUT = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    private int ATTEMPTS = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    private float BACKOFFMULTIPLIER = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
    /**
     * Read by the same index: ENVIRONMENTS[i] is the base URL and ENVIRONMENTS_NAMES[i] its
     * display name.
     */
    private String[] ENVIRONMENTS;
    private String[] ENVIRONMENTS_NAMES;
    /**
     * The pair currently selected; the tests read these after building a manager to see which
     * index was restored.
     */
    private String environment;
    private String environmentName;
    /**
     * When null, the tests expect the platform's default HTTPS socket factory to be back in place.
     */
    private BaseCertified certified;
    /**
     * Message used for server errors and for dummy lookups that find no canned body.
     */
    private String DEFAULT_REQUEST_ERROR_MESSAGE = "Error en la petición";
    /**
     * Charset name for response bytes; in DummyRequestQueue, null encodes canned bodies with the
     * platform default charset.
     */
    private String responseCodification;
    public ArrayList<String> bufferLog = new ArrayList<>();

    /**
     * Punto en el que la app reconoce un error dentro del cuerpo de una respuesta
     *
     * @param body
     * @return el error, o null si la respuesta es correcta
     */
    public WebServicesError checkError(String body) {
        // Returning null accepts the body, so the base version treats every body as a success;
        // WebServicesManagerTest overrides it to fail bodies starting with GET /refused.
        return null;
    }

    public void addToBufferLog(String text, String type, String url) {
        // Type and URL form the first line and the text follows, e.g. type REQUEST and URL /logged
        // give "REQUEST: /logged" then a newline and the text.
        bufferLog.add(type + ": " + url + "\n" + text);
    }

    public boolean isSHOW_REQUEST_LOGS() {
        return SHOW_REQUEST_LOGS;
    }

    public void setSHOW_REQUEST_LOGS(boolean SHOW_REQUEST_LOGS) {
        this.SHOW_REQUEST_LOGS = SHOW_REQUEST_LOGS;
    }

    public boolean isSHOW_REQUEST_LOGS_FILE() {
        return SHOW_REQUEST_LOGS_FILE;
    }

    public void setSHOW_REQUEST_LOGS_FILE(boolean SHOW_REQUEST_LOGS_FILE) {
        this.SHOW_REQUEST_LOGS_FILE = SHOW_REQUEST_LOGS_FILE;
    }

    public boolean isSAVECOOKIES() {
        return SAVECOOKIES;
    }

    public void setSAVECOOKIES(boolean SAVECOOKIES) {
        this.SAVECOOKIES = SAVECOOKIES;
    }

    public boolean isDUMMY() {
        return DUMMY;
    }

    public void setDUMMY(boolean DUMMY) {
        this.DUMMY = DUMMY;
    }

    public String getFILE_LOG() {
        return FILE_LOG;
    }

    public void setFILE_LOG(String FILE_LOG) {
        this.FILE_LOG = FILE_LOG;
    }

    public int getTIMEOUT() {
        return TIMEOUT;
    }

    public void setTIMEOUT(int TIMEOUT) {
        this.TIMEOUT = TIMEOUT;
    }

    public int getATTEMPTS() {
        return ATTEMPTS;
    }

    public void setATTEMPTS(int ATTEMPTS) {
        this.ATTEMPTS = ATTEMPTS;
    }

    public float getBACKOFFMULTIPLIER() {
        return BACKOFFMULTIPLIER;
    }

    public void setBACKOFFMULTIPLIER(float BACKOFFMULTIPLIER) {
        this.BACKOFFMULTIPLIER = BACKOFFMULTIPLIER;
    }

    public String[] getENVIRONMENTS() {
        return ENVIRONMENTS;
    }

    public void setENVIRONMENTS(String[] ENVIRONMENTS) {
        this.ENVIRONMENTS = ENVIRONMENTS;
    }

    public String[] getENVIRONMENTS_NAMES() {
        return ENVIRONMENTS_NAMES;
    }

    public void setENVIRONMENTS_NAMES(String[] ENVIRONMENTS_NAMES) {
        this.ENVIRONMENTS_NAMES = ENVIRONMENTS_NAMES;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public BaseCertified getCertified() {
        return certified;
    }

    public void setCertified(BaseCertified certified) {
        this.certified = certified;
    }

    public String getDEFAULT_REQUEST_ERROR_MESSAGE() {
        return DEFAULT_REQUEST_ERROR_MESSAGE;
    }

    public void setDEFAULT_REQUEST_ERROR_MESSAGE(String DEFAULT_REQUEST_ERROR_MESSAGE) {
        this.DEFAULT_REQUEST_ERROR_MESSAGE = DEFAULT_REQUEST_ERROR_MESSAGE;
    }

    public String getResponseCodification() {
        return responseCodification;
    }

    public void setResponseCodification(String responseCodification) {
        this.responseCodification = responseCodification;
    }
}
